/*
 * Keeps overlays as lists of double rows and converts them to and from a JSON array: an ident
 * string, version 1001, a name, then one entry per overlay. Each entry holds the entry name
 * followed by one numeric array per row. toJson and toDecayJson assemble the array through
 * writeOverlay and then pass it back through readProtocol or readDecayProtocol, so the matching
 * lists are rebuilt from what was written. The read methods pick a target list by entry name and
 * fill it through readOverlay, skipping names they do not handle. getText renders the notes and
 * decay overlays side by side using AppSettings.
 */
package app.tuner.ui;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.MathUtil;

/**
 * An internal class to store the data that is loaded as overlays, or saved
 * as a text protocol.
 */
public class OverlayProtocol {
	public ArrayList<double[]> notesOverlay;
	public ArrayList<double[]> detuneOverlay;
	public ArrayList<double[]> decayOverlay;
	public ArrayList<double[]> inharmOverlay;
	public ArrayList<double[]> stretchOverlay;
	public ArrayList<double[]> ratioOverlay;
	public ArrayList<double[]> overlayCache;
	
	/**
	 * Written to and read from index 2 of the protocol array, right after the ident and version.
	 */
	public String tempName = "";
			
    public OverlayProtocol()
    {
        // everything off
        notesOverlay = new ArrayList<double[]>(0);
        detuneOverlay = new ArrayList<double[]>(0);
        decayOverlay = new ArrayList<double[]>(0);
        inharmOverlay = new ArrayList<double[]>(0);
        stretchOverlay = new ArrayList<double[]>(0);
        ratioOverlay = new ArrayList<double[]>(0);
        
        tempName = "";
    }
    
    @SuppressWarnings("unused")
	public OverlayProtocol(OverlayProtocol protocol)
    {
        // copy all overlays
        notesOverlay = new ArrayList<double[]>(protocol.notesOverlay);
        detuneOverlay = new ArrayList<double[]>(protocol.detuneOverlay);
        decayOverlay = new ArrayList<double[]>(protocol.decayOverlay);
        inharmOverlay = new ArrayList<double[]>(protocol.inharmOverlay);
        stretchOverlay = new ArrayList<double[]>(protocol.stretchOverlay);
        ratioOverlay = new ArrayList<double[]>(protocol.ratioOverlay);
        
        tempName = protocol.tempName;
    }
    
    /**
     * Appends one entry such as ["notesBg",[1.0,2.0],[3.0]] for the overlay {{1.0,2.0},{3.0}}; an
     * empty overlay gives just ["notesBg"].
     */
    public final boolean writeOverlay(JSONArray protocol, ArrayList<double[]> overlay, String entryName)
    {
    	boolean success = true;
    	
        // assemble an entry for this overlay
        JSONArray entry = null;

		try {
			entry = new JSONArray();
			
			entry.put(entryName);
				
			for (int i=0;i<overlay.size();i++)
			{			
				JSONArray line = new JSONArray();
				
				for (int j=0; j < overlay.get(i).length; j++)
					line.put(overlay.get(i)[j]);
				
				entry.put(line);
			}
			
			// The entry is only appended after all its rows are built, so a JSONException while
			// building leaves protocol without a partial entry.
			protocol.put(entry);
		} catch (JSONException e) {
			// org.json rejects non-finite doubles such as NaN when they are put, which ends up
			// here.
			success = false;
		}
		
		return success;        
    }

    public boolean readProtocol(JSONArray protocol) {
    	boolean success = true;
    	
		try {

			// GAH aware ident
			if (!protocol.getString(0).equals("GAHTProtocolOverlay"))
	            return false;
	        
	        // protocol version
	        if (protocol.getInt(1) != 1001)
	            return false;
	        
	        // just get a name
	        tempName = protocol.getString(2);
	        
	        // Entries start at index 3. If a later entry throws, lists filled by earlier entries
	        // keep their new contents, even though false is returned.
	        for (int i=3; i<protocol.length(); i++)
	        {
	        	JSONArray entry = protocol.getJSONArray(i);
	        	
	        	ArrayList<double[]> dst = null;
	        	
	        	switch (entry.getString(0))
	        	{
	        		// the background overlay info
	        	case "notesBg": 
	        		dst = notesOverlay;
	        		break;
	        	case "detuneBg": 
	        		dst = detuneOverlay;
	        		break;
	        	case "inharmBg":
	        		dst = inharmOverlay;
	        		break;
	        		
	        	// other entries are not read
	        	case "f0Bg":
	        	case "fRef":
	        	case "fStretch":
	        	case "tempName":
	        	case "tempCt":
	        	case "tempRoot":
	        	case "tempRatio":
	        	// The listed names fall through to default, whose continue skips to the next
	        	// protocol entry and leaves dst unused.
	        	default: continue;
	        	}
	        	
	        	// each row
	        	readOverlay(dst, entry);
	        }
		} catch (JSONException e) {
			success = false;
		}
		
		return success; 
    }
    
    /**
     * Same layout as readProtocol, but it expects the decay ident and handles only the notes and
     * decay entries.
     */
    public boolean readDecayProtocol(JSONArray protocol)
    {
    	boolean success = true;
    	
		try {
        	// GAH aware ident
        	if (!protocol.getString(0).equals("GAHTProtocolOverlayDecay"))
                return false;
            
            // protocol version
            if (protocol.getInt(1) != 1001)
                return false;
            
            // just get a name
            tempName = protocol.getString(2);
            
            for (int i=3; i<protocol.length(); i++)
            {
            	JSONArray entry = protocol.getJSONArray(i);
            	
            	ArrayList<double[]> dst = null;
            	
            	switch (entry.getString(0))
            	{
            		// the background overlay info
            	case "notesBg": 
            		dst = notesOverlay;
            		break;
            	case "decayBg":
            		dst = decayOverlay;
            		break;
            		
            	default: continue;
            	}
            	
            	// each row
            	readOverlay(dst, entry);
            }
		} catch (JSONException e) {
			success = false;
		}
		
		return success; 
    }
    
    public final void readOverlay(ArrayList<double[]> dst, JSONArray entry)
    {
        // assemble a single overlay from contents
        dst.clear();
        
		try {
			// Index 0 of the entry is its name, so row j is read from entry index j + 1.
			for (int j=0;j<(entry.length() - 1);j++)
			{
				// a row that is not an array ends the reading
				JSONArray line = entry.getJSONArray(j + 1);
				
				double[] freqs = new double[line.length()];
				
				try {
					for (int k=0; k < line.length(); k++)
						freqs[k] = line.getDouble(k);
				} catch (JSONException e) { freqs = new double[0]; }
				
				dst.add(freqs);
			}
		} catch (JSONException e) { }        
    }
    
	public JSONArray toJson() {
		JSONArray protocol = new JSONArray();
	
		protocol.put("GAHTProtocolOverlay");
		protocol.put(1001);
		protocol.put(tempName);
		
		// record the result in the notes overlay
		boolean success = true;
	    
		// Because && short-circuits, the first failed write skips the remaining ones.
		success = success && writeOverlay(protocol, notesOverlay, "notesBg");
		success = success && writeOverlay(protocol, detuneOverlay, "detuneBg");
        success = success && writeOverlay(protocol, inharmOverlay, "inharmBg");
        
	    if (success)
	    {	
	    	// read the written data back in
			readProtocol(protocol);
	    }
	    else
	    {
	    	// On failure the caller gets an empty array rather than a partly written protocol.
	    	protocol = new JSONArray();
	    }	
	    
		return protocol;
	}
	
	public JSONArray toDecayJson() {
		JSONArray protocol = new JSONArray();
	
		protocol.put("GAHTProtocolOverlayDecay");
		protocol.put(1001);
		protocol.put(tempName);
		
		// record the result in the notes overlay
		boolean success = true;
	    
		success = success && writeOverlay(protocol, notesOverlay, "notesBg");
		success = success && writeOverlay(protocol, decayOverlay, "decayBg");
        
	    if (success)
	    {	
	    	// read the written data back in
			readDecayProtocol(protocol);
	    }
	    else
	    {
	    	protocol = new JSONArray();
	    }	
	    
		return protocol;
	}
	
	public String getText()
	{
		String result = "";
		
		// return a "decent" formatted string of the overlays
		if (notesOverlay.size() == 0 || notesOverlay.get(0).length == 0)
			return result;

		result += "";
		
		result += "Decay Overlay:\n";
		
		// The header shows the number of harmonics from AppSettings, and the unit label is chosen
		// by AppSettings.decayInDb.
		result += "(" + AppSettings.nHarmsDecayProtocol + " Harmonics, " + (AppSettings.decayInDb ? "s" : "dB/s") + ")\n";
		result += MathUtil.formatTable(notesOverlay, decayOverlay, AppSettings.nHarmsDecayProtocol);

		return result; 
	}
}

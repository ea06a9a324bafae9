package lib.common.content.res;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/** The views' name for ContextCompat: getColor is ContextCompat.getColor; ResolveColor is the same. */
public class ColorResources extends ContextCompat {
	public static int ResolveColor(Context context, int id) {
		return getColor(context, id);
	}
}

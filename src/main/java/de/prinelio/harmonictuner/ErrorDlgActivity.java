/*
 * Shows an error screen with the code passed in the launching intent's "errcodestr" extra, plus
 * two buttons. Quit only closes the screen, while submit opens a web page whose query carries the
 * URL-encoded code, then closes.
 */
package de.prinelio.harmonictuner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.text.StringUtil;

import de.prinelio.harmonictuner.free.R;

import java.net.URLEncoder;

public class ErrorDlgActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar();
		String errCode = "";
		String refUrl = "";
		
		final String url = "http://app.example/error.html?ref=app";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If the key is absent, errCode becomes null; encoding below then throws and is
			// caught, and the label shows "null".
			errCode = extras.getString("errcodestr");
		}

		setContentView(R.layout.dialog_error);

		try {
			// For example, code "E 1" encodes to "E+1", giving "...?ref=app&error=E+1".
			refUrl = "&error=" + URLEncoder.encode(errCode, "utf-8");
		} catch (Exception e) {
			// keep the url without error code
		}

		final String finalUrl = StringUtil.concat(url, refUrl);

		Button quit = (Button) findViewById(R.id.buttonQuit);
		Button submit = (Button) findViewById(R.id.buttonSubmit);

		TextView errCodeTextView = (TextView) findViewById(R.id.txtErrCode);

		errCodeTextView.setText("Error Code:\n" + errCode);

		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ErrorDlgActivity.this.finish();
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent i = new Intent(Intent.ACTION_VIEW, Uri
						.parse(finalUrl));
				startActivity(i);

				// Closing after the browser starts means the user won't come back to this screen.
				ErrorDlgActivity.this.finish();

			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}

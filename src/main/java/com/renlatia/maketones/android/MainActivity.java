/*
 * Launches the app. onCreate lays out the main screen, sets up Services, records the install,
 * fills the banner layout with an ad when needed and opens PitchPageActivity for a result. When
 * that result returns, onActivityResult shows any alert the pitch page left in
 * Mobile17Application. As the delegate of a Session call, the activity only logs the outcome.
 */
package com.renlatia.maketones.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.renlatia.maketones.android.api.APICredentialsDelegate;
import com.renlatia.maketones.android.api.APIDelegate;
import com.renlatia.maketones.android.model.Session;
import com.renlatia.maketones.android.services.Services;

/**
 * The launcher: sets up the services, shows the ad banner and opens the pitch page.
 */
public class MainActivity extends Activity implements APICredentialsDelegate,
		APIDelegate<Session> {

	/**
	 * The same tag the API task and the models log under, so one filter shows all of their lines.
	 */
	private static String TAG = "mobile17_debug";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Services.initServices(this);
		Services.trackInstall(this);
		Services.generateAdIfIsNecessary(this,
				(LinearLayout) findViewById(R.id.main_banner));

		startActivityForResult(new Intent(this, PitchPageActivity.class),
				Constants.PITCH_PAGE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != Constants.PITCH_PAGE_REQUEST_CODE)
			return;
		// The pitch page leaves its message in the application; it is shown once.
		Mobile17Application application = (Mobile17Application) getApplication();
		int alert = application.getIabAlert();
		if (alert != 0) {
			// Reset to 0 before the dialog is built, so a later pitch-page result finds nothing
			// left to show.
			application.setIabAlert(0);
			new AlertDialog.Builder(this).setMessage(alert)
					.setNeutralButton("OK", null).show();
		}
	}

	@Override
	public void onResults(Session session) {
		Log.d(TAG, "Session: success " + session.getSuccess() + ", paired "
				+ session.getPaired());
	}

	@Override
	public void onError(Throwable e) {
		Log.d(TAG, "Session failed: " + e);
	}
}

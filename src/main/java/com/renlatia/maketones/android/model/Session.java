/*
 * Parses the server's session reply into a success flag, a pairing flag and two ad weights. It
 * copies both weights and any soundcloudSku onto the application object, so other code can read
 * them without holding this Session. A reply wrapped in DeviceAPI is unwrapped first, and after
 * that every key is optional.
 */
package com.renlatia.maketones.android.model;

import android.util.Log;

import com.renlatia.maketones.android.Mobile17Application;
import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements JSONResponse {
	private boolean success = false;

	private boolean paired = false;

	private int appWallWeight = 0;

	private int interstitialWeight = 0;

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "Session received: " + jsonObj);
		// A non-null DeviceAPI member replaces jsonObj, so every lookup below reads the inner
		// object; a reply without it is read at top level.
		if (!jsonObj.isNull("DeviceAPI")) {
			jsonObj = jsonObj.getJSONObject("DeviceAPI");
		}
		// The flag is set only when the value's string form is exactly "true", so "1" or "TRUE"
		// leave it false. fromJSON never sets success back to false, so a reused Session keeps an
		// earlier true.
		if (!jsonObj.isNull("session")
				&& jsonObj.optString("session").equals("true")) {
			this.setSuccess(true);
		}
		if (!jsonObj.isNull("paired")
				&& jsonObj.optString("paired").equals("true")) {
			this.setPaired(true);
		}
		if (!jsonObj.isNull("appWallWeight")) {
			// optInt yields 0 when the value is not numeric, so "abc" gives weight 0, and that 0
			// is also pushed to the application.
			this.setAppWallWeight(jsonObj.optInt("appWallWeight"));
			((Mobile17Application) Mobile17Application.getAppContext())
					.setAppWallWeight(this.getAppWallWeight());
			Log.d("mobile17_debug",
					"Session appWallWeight = " + this.getAppWallWeight());
		}
		if (!jsonObj.isNull("interstitialWeight")) {
			this.setInterstitialWeight(jsonObj.optInt("interstitialWeight"));
			((Mobile17Application) Mobile17Application.getAppContext())
					.setInterstitialWeight(this.getInterstitialWeight());
			Log.d("mobile17_debug", "Session interstitialWeight = "
					+ this.getInterstitialWeight());
		}

		// The sku is not kept on this object. It goes only to the application, the same place
		// SoundcloudSku.fromJSON writes it.
		if (!jsonObj.isNull("soundcloudSku")) {
			((Mobile17Application) Mobile17Application.getAppContext())
					.setSoundcloudSku(jsonObj.optString("soundcloudSku"));
		
			Log.d("mobile17_IAB", "Session soundcloudSku = "
					+ jsonObj.optString("soundcloudSku"));
		}

	}

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getAppWallWeight() {
		return appWallWeight;
	}

	public void setAppWallWeight(int appWallWeight) {
		this.appWallWeight = appWallWeight;
	}

	public int getInterstitialWeight() {
		return interstitialWeight;
	}

	public void setInterstitialWeight(int interstitialWeight) {
		this.interstitialWeight = interstitialWeight;
	}

	public boolean getPaired() {
		return paired;
	}

	public void setPaired(boolean paired) {
		this.paired = paired;
	}
}

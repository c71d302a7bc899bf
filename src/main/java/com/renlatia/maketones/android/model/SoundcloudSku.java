/*
 * Reads an sku from a reply, either nested at DeviceAPI.getSku or at top level. It keeps the sku
 * and also stores it on the application as the SoundCloud sku.
 */
package com.renlatia.maketones.android.model;

import android.util.Log;

import com.renlatia.maketones.android.Mobile17Application;
import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundcloudSku implements JSONResponse {
	private String sku;

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		// Unwrapping happens only when both levels are objects; if getSku is missing, the whole
		// top-level reply is searched for sku.
		if (jsonObj.optJSONObject("DeviceAPI") != null
				&& jsonObj.optJSONObject("DeviceAPI").optJSONObject("getSku") != null)
			jsonObj = jsonObj.optJSONObject("DeviceAPI")
					.optJSONObject("getSku");
		Log.d("mobile17_debug", "SoundcloudSku received: " + jsonObj);
		if (!jsonObj.isNull("sku")) {
			this.setSku(jsonObj.optString("sku"));
			((Mobile17Application) Mobile17Application.getAppContext())
					.setSoundcloudSku(this.getSku());
			Log.d("mobile17_IAB", "Session sku = " + this.getSku());
		}

	}

	public String getSku() {
		return sku;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

}

/*
 * Logs the reply and keeps nothing; any JSON object is accepted, so reaching onResults depends
 * only on a 200 status and a body that parses as a JSON object.
 */
package com.renlatia.maketones.android.model;

import android.util.Log;

import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the save calls. It carries nothing for the delegate: reaching onResults means the
 * server took the save.
 */
public class EmptyResponse implements JSONResponse {

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "EmptyResponse received: " + jsonObj);
	}

}

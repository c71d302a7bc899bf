/*
 * Collects the tracks array of the reply into a list of raw JSONObjects, unwrapping a DeviceAPI
 * object first when one is present.
 */
package com.renlatia.maketones.android.model;

import android.util.Log;

import com.renlatia.maketones.android.api.JSONResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "tracks" array of the reply, each item a JSONObject (id, title, user) kept as sent.
 * A missing or null array leaves the list empty.
 */
public class SoundcloudTrackList implements JSONResponse {
	private List<JSONObject> tracks = new ArrayList<JSONObject>();

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "SoundcloudTrackList received: " + jsonObj);
		// A missing or null DeviceAPI leaves the top-level object in use, so replies with or
		// without the wrapper both parse.
		if (!jsonObj.isNull("DeviceAPI")) {
			jsonObj = jsonObj.getJSONObject("DeviceAPI");
		}
		if (!jsonObj.isNull("tracks")) {
			JSONArray array = jsonObj.getJSONArray("tracks");
			for (int i = 0; i < array.length(); i++) {
				tracks.add(array.getJSONObject(i));
			}
		}
	}

	/**
	 * Returns the list itself, not a copy, so a caller's changes show in this object.
	 */
	public List<JSONObject> getTracks() {
		return tracks;
	}

}

/*
 * Collects the songs array of the reply into a list of raw JSONObjects, unwrapping a DeviceAPI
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
 * Reads the "songs" array of the reply, each item a JSONObject (queryId, title, artist,
 * soundcloudId, edits) kept as sent. A missing or null array leaves the list empty.
 */
public class SongList implements JSONResponse {
	private List<JSONObject> songs = new ArrayList<JSONObject>();

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "SongList received: " + jsonObj);
		if (!jsonObj.isNull("DeviceAPI")) {
			jsonObj = jsonObj.getJSONObject("DeviceAPI");
		}
		// isNull covers both a missing key and a JSON null, and either leaves the list empty; a
		// value that is not an array throws and ends the call in onError.
		if (!jsonObj.isNull("songs")) {
			JSONArray array = jsonObj.getJSONArray("songs");
			for (int i = 0; i < array.length(); i++) {
				// Items keep the array's order; a non-object element throws and fails the whole
				// reply.
				songs.add(array.getJSONObject(i));
			}
		}
	}

	public List<JSONObject> getSongs() {
		return songs;
	}

}

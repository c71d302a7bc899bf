/*
 * Collects the edits array of the reply into a list of raw JSONObjects, unwrapping a DeviceAPI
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
 * Reads the "edits" array of the reply, each item a JSONObject (start, end, range,
 * count) kept as sent. A missing or null array leaves the list empty.
 */
public class PopularEditList implements JSONResponse {
	/**
	 * fromJSON appends to this list, so a second call on one instance adds to the first;
	 * APIGetAsyncTask makes a new instance for every call.
	 */
	private List<JSONObject> edits = new ArrayList<JSONObject>();

	@Override
	public void fromJSON(JSONObject jsonObj) throws JSONException {
		Log.d("mobile17_debug", "PopularEditList received: " + jsonObj);
		if (!jsonObj.isNull("DeviceAPI")) {
			jsonObj = jsonObj.getJSONObject("DeviceAPI");
		}
		if (!jsonObj.isNull("edits")) {
			JSONArray array = jsonObj.getJSONArray("edits");
			for (int i = 0; i < array.length(); i++) {
				// getJSONObject throws if an element is not an object, which fails the whole reply
				// instead of skipping that item.
				edits.add(array.getJSONObject(i));
			}
		}
	}

	public List<JSONObject> getEdits() {
		return edits;
	}

}

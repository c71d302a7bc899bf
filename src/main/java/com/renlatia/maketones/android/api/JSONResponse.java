/*
 * APIGetAsyncTask makes each model with newInstance, so every implementation needs a public
 * no-argument constructor.
 */
package com.renlatia.maketones.android.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A model that fills itself from the JSON reply of an API call. */
public interface JSONResponse {

    public void fromJSON(JSONObject jsonObj) throws JSONException;
}

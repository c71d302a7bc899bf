// Stand-in for Motility's banner view: a solid placeholder that shows the requested ad types and
// keywords.
package com.syromex.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import com.syromex.sdk.AdvertisementType;

import java.util.List;
import java.util.Map;

public class MotilityView extends TextView {

	public MotilityView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setText("Motility ad");
	}

	public void requestAd(List<String> keywords, List<AdvertisementType> adTypes,
			Map<String, String> parameters) {
		StringBuilder types = new StringBuilder();
		for (AdvertisementType type : adTypes)
			types.append(' ').append(type.getIdentifier());
		Log.d("MotilityView", "requestAd" + types + ", keywords " + keywords
				+ ", parameters " + parameters);
		setText("Motility ad:" + types + (keywords != null ? " " + keywords : ""));
	}
}

// Stand-in for TapForTap's AdView: a solid placeholder banner.
package com.tapfortap;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
		setText("TapForTap ad");
		Log.d("TapForTap", "AdView");
	}
}

// Stand-in for the app's media player seek test (it plays audio on the device): answers from the
// stored preference.
package com.renlatia.maketones.android.utils.audio;

import android.content.SharedPreferences;
import android.util.Log;

public class SeekTest {

	public static final String PREF_CAN_SEEK = "CanSeekAccurately";

	public static boolean CanSeekAccurately(SharedPreferences prefs) {
		boolean canSeek = prefs.getBoolean(PREF_CAN_SEEK, false);
		Log.d("SeekTest", "CanSeekAccurately: " + canSeek);
		return canSeek;
	}
}

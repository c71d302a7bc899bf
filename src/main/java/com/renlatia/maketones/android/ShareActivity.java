package com.renlatia.maketones.android;

import android.app.Activity;

/**
 * Where the pitch page hands on when it was opened with PITCH_PAGE_TRANSFER_PARAM
 * "ShareActivity"; it gets the same data and extras.
 */
public class ShareActivity extends Activity {
}

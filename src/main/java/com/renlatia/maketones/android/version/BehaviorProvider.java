/*
 * The settings a build's behavior provider supplies: the trial parameter, whether an upgrade
 * button shows, whether ads are hidden, and the context it is given.
 */
package com.renlatia.maketones.android.version;

import android.content.Context;

/**
 * What differs between the builds; the class is named by the string resource
 * defaultBehaviorProvider.
 */
public interface BehaviorProvider {

	/** Sent with every API request as "trial". */
	String getTrialParameter();

	boolean showUpgradeButton();

	/** A paid build hides the ad banners. */
	boolean isPaidApp();

	void setContext(Context context);
}

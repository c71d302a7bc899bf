/*
 * Behavior provider that supplies trial parameter "1", which initializeAPI hands to the API
 * client, and turns the upgrade button on.
 */
package com.renlatia.maketones.android.version.impl;

import com.renlatia.maketones.android.version.AbstractBehaviorProvider;

public class FreeBehaviorProviderImpl extends AbstractBehaviorProvider {

	@Override
	public String getTrialParameter() {
		return "1";
	}

	@Override
	public boolean showUpgradeButton() {
		return true;
	}

}

/*
 * Base for the build-specific behavior providers: keeps the context passed to setContext and
 * answers not paid unless a subclass overrides isPaidApp.
 */
package com.renlatia.maketones.android.version;

import android.content.Context;

/**
 * Shared part of the providers: keeps the context and is not paid unless a build says so.
 */
public abstract class AbstractBehaviorProvider implements BehaviorProvider {

	protected Context context;

	@Override
	public boolean isPaidApp() {
		return false;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}
}

/*
 * Constant holder for the publisher app identifier parameter name; the private constructor
 * prevents instances.
 */
package com.syromex.sdk;

public final class IntentParameter {

    public static final String PUBLISHER_APP_ID = "motilityNetworkAppIdentifier";

    private IntentParameter() {
    }
    
    
}

package com.welrenex.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welrenex.android.sdk.exception.APIException;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EligibilityChecker class is responsible for communicating with the
 * server to see if the device is eligible to use the SDK.
 *
 */
public final class EligibilityChecker {
    /**
     * Names for eligibility status codes, with -1 marking a failed check. Keys are autoboxed
     * Integers in a raw Map.
     */
    private final static Map statusNames;

    static {
        statusNames = new HashMap();
        statusNames.put(1, "Active");
        statusNames.put(2, "Ineligible");
        statusNames.put(3, "Unregistered");
        statusNames.put(4, "Eligible");
        statusNames.put(5, "Skipped");
        statusNames.put(-1, "Failed");
    }

    public EligibilityChecker() {
    }

    /**
     * Contacts the server to see if this device is eligible, stores the
     * response and forwards it to the OCService.
     *
     * @param context The Application context to use.
     * @return The eligibility status reported by the server.
     */
    static int checkEligibility(Context context) throws APIException, JSONException {
        // Throws APIException on a non-200 status, and JSONException if the body has no integer
        // eligibilityStatus. In either case nothing is stored and no intent is sent.
        HttpHelper httpHelper = new HttpHelper(context);

        new UrlBuilder(context);

        int eligibility;

        String url = UrlBuilder.getEligibilityCheckUrl();

        ServerResponse serverResponse = httpHelper.get(url);

        if (serverResponse.getStatusCode() != HttpStatus.SC_OK) {
            throw new APIException("checkEligibility() returned a status other than 200: "
                    + serverResponse.getStatusCode());
        }

        eligibility = serverResponse.getBody().getInt("eligibilityStatus");

        // Stored with commit before the service is started, so the ids and terms version are
        // already in preferences when it handles the response.
        storeEligibilityResponse(serverResponse, eligibility, context);

        String body = serverResponse.getBody().toString();

        Intent responseIntent = new Intent(context, OCService.class);
        responseIntent.setAction("SEND_ELIGIBILITY_RESPONSE");
        responseIntent.putExtra("eligibility", eligibility);
        responseIntent.putExtra("body", body);

        context.startService(responseIntent);

        return eligibility;
    }

    /**
     * Returns null for any status not in the table.
     */
    static String getStatusName(int status) {
        return (String)statusNames.get(status);
    }


    /**
     * Stores the device, test and track ids and the terms version from the
     * eligibility response.
     *
     * @param serverResponse    The eligibility server response
     * @param eligibility       Eligibility status as reported by the server
     * @param context           Application context
     */
    private static void storeEligibilityResponse(ServerResponse serverResponse, int eligibility,
                                                 Context context) {
        // Each key is optional and parsed separately. A bad value is reported and skipped without
        // stopping the others, and each put is committed at once.
        JSONObject body = serverResponse.getBody();
        SharedPreferences prefs = context.getSharedPreferences("ANCHO_SDK_PREFS", 0);
        SharedPreferences.Editor editor = prefs.edit();

        if (body.has("deviceId")) {
            try {
                editor.putInt("deviceId", body.getInt("deviceId")).commit();
            } catch (JSONException je) {
                je.printStackTrace();
                WelrenexSDK.reportError(context, je);
            }
        }

        if (body.has("testId")) {
            try {
                editor.putInt("testId", body.getInt("testId")).commit();
            } catch (JSONException je) {
                je.printStackTrace();
                WelrenexSDK.reportError(context, je);
            }
        }

        if (body.has("trackId")) {
            try {
                editor.putInt("trackId", body.getInt("trackId")).commit();
            } catch (JSONException je) {
                je.printStackTrace();
                WelrenexSDK.reportError(context, je);
            }
        }

        if (body.has("userExperience")) {
            try {
                JSONObject userExperienceObj = body.getJSONObject("userExperience");

                if (userExperienceObj.has("terms")) {
                    editor.putString("termsVersion",
                            userExperienceObj.getString("terms")).commit();
                }
            } catch (JSONException je) {
                je.printStackTrace();
                WelrenexSDK.reportError(context, je);
            }
        }

        // For Eligible, reports the test and track ids, using 999 when either was never stored.
        // For example, testId 7 and trackId 12 give {"WelrenexSDK" : { "7":"12" } }.
        if (eligibility == 4) {
            int testId = prefs.getInt("testId", 999);
            int trackId = prefs.getInt("trackId", 999);

            String msg = String.format(
                    "{\"WelrenexSDK\" : { \"%s\":\"%s\" } }",
                    testId, trackId);

            SdkRegistry.getInstance(context).getReporter().report(msg);
        }
    }
}

/*
 * Registers a device with the server and acts on an eligibility status code. It logs an activation
 * step, starts or cancels a repeating alarm broadcast to OCBroadcastReceiver and, for Eligible,
 * opens the terms activity. The instance methods use the context given to the one-argument
 * constructor. The two static alarm methods build matching PendingIntents so that cancelAlarm can
 * remove what startAlarm set.
 */
package com.welrenex.android.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.welrenex.android.sdk.exception.APIException;

import java.util.UUID;

import org.apache.http.HttpStatus;

class EligibilityManager {
    private Context context;


    EligibilityManager() {

    }

    EligibilityManager(Context context) {
        this.context = context;
    }


    /**
     * Sends a PUT to the registration URL, using the test id as a decimal string token. A success
     * returns the status code, so the only value ever returned is 200. Any other status throws an
     * APIException naming the URL.
     */
    int requestStatusCode(int testId, String funnelId) throws APIException, java.io.IOException {
        String token = String.valueOf(testId);

        HttpHelper httpHelper = new HttpHelper(context);
        // The UrlBuilder instance is created only for its construction with the context before the
        // static URL call, and it is not kept.
        new UrlBuilder(context);

        String url = UrlBuilder.getRegistrationUrl(funnelId, token);

        ServerResponse serverResponse = httpHelper.put(url);

        if (serverResponse.getStatusCode() == HttpStatus.SC_OK) {
            return serverResponse.getStatusCode();
        } else {
            throw new APIException(url
                    + " returned a status other than 200");
        }
    }


    /**
     * The codes follow EligibilityChecker's status names: 1 Active, 2 Ineligible, 3 Unregistered,
     * 4 Eligible, 5 Skipped. Each call makes a fresh random funnel id, which is shared by the
     * logged step and the terms activity.
     */
    void handleStatus(int statusCode, String applicationId, String deviceId) {
        String funnelId = UUID.randomUUID().toString();

        SharedPreferences preferences = context.getSharedPreferences("ANCHO_SDK_PREFS", 0);

        // Only code 1 (Active) starts the alarm and every other code cancels it. Any unlisted
        // code, such as -1, falls to default and is logged as Failed.
        switch(statusCode){
            case 2:
                cancelAlarm(context);
                EventLogger.logUserActivationStep(context, funnelId,
                        "INELIGIBLE", "Ineligible");
                break;

            case 4:
                EventLogger.logUserActivationStep(context, funnelId,
                        "ELIGIBLE", "Eligible");

                cancelAlarm(context);

                // Only proceed when the web view cache database can be opened
                boolean activeInitiated = false;
                SQLiteDatabase cacheDb = null;

                // The database is opened only as a probe and closed at once in finally. If
                // openOrCreateDatabase throws, the exception leaves handleStatus after the
                // finally, and no activity is started.
                try {
                    cacheDb = context.openOrCreateDatabase("webviewCache.db",
                            Context.MODE_PRIVATE, null);

                    if (cacheDb != null) {
                        activeInitiated = true;
                    }
                } finally {
                    if (cacheDb != null) {
                        cacheDb.close();
                    }
                }

                if (activeInitiated) {
                    // Create the container object
                    ActivationInfo activationInfo = new ActivationInfo(deviceId, applicationId, "Active");

                    // Falls back to "Default" when no terms version was stored from an eligibility
                    // response.
                    String termsVersion = preferences.getString("termsVersion", "Default");

                    Intent intent = new Intent(context, TermsAndConditionsActivity.class);
                    intent.putExtra("applicationId", activationInfo.getApplicationId());
                    intent.putExtra("deviceId", activationInfo.getDeviceId());
                    intent.putExtra("status", activationInfo.getStatus());
                    intent.putExtra("funnelId", funnelId);
                    intent.putExtra("termsVersion", termsVersion);
                    // The context may not be an Activity, and starting an activity from a
                    // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                break;

            case 1:
                startAlarm(context, false);
                break;

            case 3:
                EventLogger.logUserActivationStep(context, funnelId, "INELIGIBLE",
                        "Unregistered");

                cancelAlarm(context);
                break;

            case 5:
                cancelAlarm(context);
                EventLogger.logUserActivationStep(context, funnelId,
                        "INELIGIBLE", "Skipped");
                break;

            default:
                cancelAlarm(context);
                EventLogger.logUserActivationStep(context, funnelId,
                        "FAILED", "Failed");
                break;

        }
    }


    /**
     * Schedules an RTC repeating alarm that first fires now, then every checkfrequency
     * milliseconds from AppConfig; for example, 3600000 repeats hourly. A missing or non-numeric
     * property makes Integer.valueOf throw. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
     * with request code 1, so the latest boot extra is the one delivered.
     */
    static void startAlarm(Context context, boolean boot) {

        Intent intent = new Intent(context, OCBroadcastReceiver.class);
        intent.setAction("SET_BROADCAST_REPEATING");

        // The boot extra is added only when true, so the receiver sees it absent on other starts.
        if (boot)
            intent.putExtra("boot", true);


        PendingIntent pi = PendingIntent.getBroadcast(
                context , 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_ACTION);

        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Integer checkFrequency = Integer.valueOf(AppConfig.getProperty("checkfrequency"));

        alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), checkFrequency, pi);
    }

    /**
     * Rebuilds the intent with the same receiver, action and request code as startAlarm so that
     * AlarmManager can match the alarm. Intent matching ignores extras, so an alarm started with
     * the boot extra is cancelled too.
     */
    static void cancelAlarm(Context context)
    {
        Intent intent = new Intent(context, OCBroadcastReceiver.class);
        intent.setAction("SET_BROADCAST_REPEATING");

        // Note flags must match the flags in startAlarm() for a successful cancel
        PendingIntent pi = PendingIntent.getBroadcast(
                context , 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | Intent.FILL_IN_ACTION);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        alarmMgr.cancel(pi); //cancel the alarm of the pending intent
    }
}

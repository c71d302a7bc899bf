package com.welrenex.android.sdk;

import android.os.AsyncTask;

import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpStatus;

/**
 * Sends log event URLs with GET in the background, one at a time. An error on one URL does not
 * stop the rest. A URL whose send fails (an error or a status other than 200) is saved back to
 * the owner's queue; once each send ends, the owner's file holds the URLs not yet sent.
 */
final class EventLogTask extends AsyncTask {

    private EventLogger owner;

    EventLogTask(EventLogger owner) {
        this.owner = owner;
    }


    @Override
    protected final Object doInBackground(Object[] urls) {
        // execute(url) on the raw AsyncTask passes an Object[], which a plain (URL[]) cast rejects
        return sendLogEvents(Arrays.copyOf(urls, urls.length, URL[].class));
    }


    private Void sendLogEvents(URL... logUrls) {
        for (int i = 0; i < logUrls.length; i++) {
            URL logUrl = logUrls[i];
            try {
                HttpHelper httpHelper = new HttpHelper(this.owner.context);
                ServerResponse serverResponse = httpHelper.get(logUrl.toString());
                int statusCode = serverResponse.getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    this.owner.saveFailedLogEvents(logUrl);
                } else {
                    EventLogger.removePendingUrl(this.owner, logUrl);
                    this.owner.savePendingUrls();
                }
            } catch (Exception e) {
                // HttpHelper rethrows I/O errors undeclared: any failure keeps the URL
                e.printStackTrace();
                this.owner.saveFailedLogEvents(logUrl);
            }
        }

        return null;
    }

}

package com.welrenex.android.sdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

/**
 * Sends log event URLs with GET in the background, one at a time. An error on one URL does not
 * stop the rest.
 */
final class EventLogTask extends AsyncTask {

    private EventLogger owner;

    EventLogTask(EventLogger owner) {
        this.owner = owner;
    }


    @Override
    protected final Object doInBackground(Object[] urls) {
        return sendLogEvents((URL[]) urls);
    }


    private Void sendLogEvents(URL... logUrls) {
        for (int i = 0; i < logUrls.length; i++) {
            URL logUrl = logUrls[i];
            try {
                HttpHelper httpHelper = new HttpHelper(this.owner.context);
                StringBuilder s = new StringBuilder();
                s.append("Examplesoft Log Event: ").append(logUrl.toString());
                ServerResponse serverResponse = httpHelper.get(logUrl.toString());
                int statusCode = serverResponse.getStatusCode();

                StringBuilder m = new StringBuilder();
                m.append("Examplesoft Log Event Response: ").append(statusCode);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                this.owner.saveFailedLogEvents(logUrl);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.owner.saveFailedLogEvents(logUrl);
        }

        return null;
    }

}

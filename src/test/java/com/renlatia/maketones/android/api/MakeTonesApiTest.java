/*
 * Runs each MakeTonesAPI call over HTTP against ApiServer, using the object Services holds after
 * MainActivity launches. Reply records whichever callback fires, and its await polls, idling the
 * main looper, until one has fired or the wait times out. The tag, unique to each test instance,
 * goes into song titles so that searches see only this test's songs. ApiServer keeps its data
 * across tests, and restore resets only the weights and the SKU. The last test builds
 * AsyncMakeTonesAPI and APIGetAsyncTask directly to check that refusals and network errors reach
 * onError.
 */
package com.renlatia.maketones.android.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.renlatia.maketones.android.Constants;
import com.renlatia.maketones.android.MainActivity;
import com.renlatia.maketones.android.Mobile17Application;
import com.renlatia.maketones.android.api.impl.APIGetAsyncTask;
import com.renlatia.maketones.android.api.impl.AsyncMakeTonesAPI;
import com.renlatia.maketones.android.model.*;
import com.renlatia.maketones.android.services.Services;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.ApiServer;

/** The API jobs, each through Services.getMakeTonesAPI() as the launcher sets it up. */
@RunWith(RobolectricTestRunner.class)
public class MakeTonesApiTest {

    /**
     * Holds the result or the error of one call. While both are null the call is still pending.
     */
    static class Reply<T> implements APIDelegate<T> {
        T result;
        Throwable error;

        public void onResults(T result) { this.result = result; }

        public void onError(Throwable ex) { error = ex; }

        Reply<T> await() throws InterruptedException {
            // Up to 500 rounds of 20 ms, about 10 seconds. Each round idles the main looper so
            // that a callback posted there is delivered. It also returns on timeout, leaving the
            // check to the caller.
            for (int i = 0; i < 500 && result == null && error == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            return this;
        }

        /**
         * Throws AssertionError with the call's exception as cause if onError fired. If the wait
         * timed out, it fails at assertNotNull instead.
         */
        T ok() throws InterruptedException {
            await();
            if (error != null) throw new AssertionError(error);
            assertNotNull(result);
            return result;
        }
    }

    /**
     * nanoTime makes the tag differ between tests, so songs left by earlier tests cannot match
     * this test's searches.
     */
    private final String tag = "t" + System.nanoTime();
    private Activity activity;
    private MakeTonesAPI api;

    @Before
    public void launch() throws Exception {
        ApiServer.start();
        Context app = Mobile17Application.getAppContext();
        // The device id has to be set before launch, because launch builds the API client.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("udid-1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        api = Services.getMakeTonesAPI();
    }

    @After
    public void restore() {
        // Puts back the values tests change on the shared ApiServer.
        ApiServer.setWeights(0, 0);
        ApiServer.setSoundcloudSku(Constants.SKU_SOUNDCLOUD);
    }

    @Test
    public void sessionGivesWeightsAndPushesSku() throws Exception {
        // The session reply carries the weights, and also pushes the SKU into the app, where
        // getSoundcloudSku then returns "subs".
        ApiServer.setWeights(30, 70);
        ApiServer.setSoundcloudSku("subs");
        Reply<Session> reply = new Reply<Session>();
        api.setSession(reply);
        Session session = reply.ok();
        assertTrue(session.getSuccess());
        assertEquals(30, session.getAppWallWeight());
        assertEquals(70, session.getInterstitialWeight());
        Mobile17Application app = (Mobile17Application) Mobile17Application.getAppContext();
        assertEquals("subs", app.getSoundcloudSku());
        assertEquals(70, app.getInterstitialWeight());
    }

    @Test
    public void soundcloudSkuIsRead() throws Exception {
        ApiServer.setSoundcloudSku("free");
        Reply<SoundcloudSku> reply = new Reply<SoundcloudSku>();
        api.getSoundcloudSku(reply);
        assertEquals("free", reply.ok().getSku());
    }

    @Test
    public void top25IsOrderedBySavesAndSearchFilters() throws Exception {
        String alpha = ApiServer.addSong(tag + " Alpha", "Ann " + tag, 0);
        String beta = ApiServer.addSong(tag + " Beta", "Bob " + tag, 0);
        Reply<EmptyResponse> saved = new Reply<EmptyResponse>();
        // One saved ringtone makes beta rank above alpha. Both songs must appear, since an indexOf
        // of -1 fails the condition.
        api.saveRingtoneForExistingSong(saved, beta, "beta cut", 1, 31, 30, 0);
        saved.ok();

        Reply<SongList> top = new Reply<SongList>();
        api.newListOfSongsTop25(top);
        List<String> ids = queryIds(top.ok().getSongs());
        assertTrue(ids.indexOf(beta) >= 0 && ids.indexOf(beta) < ids.indexOf(alpha));

        Reply<SongList> search = new Reply<SongList>();
        // The lower-case "ann" matches the artist "Ann " + tag, so matching ignores case. Only
        // alpha comes back.
        api.newListOfSongs(search, tag + " al", "ann");
        assertEquals(java.util.Arrays.asList(alpha), queryIds(search.ok().getSongs()));
    }

    private static List<String> queryIds(List<JSONObject> songs) {
        List<String> ids = new java.util.ArrayList<String>();
        // optString gives an empty string for a song without a queryId, so such songs still add an
        // entry.
        for (JSONObject song : songs) ids.add(song.optString("queryId"));
        return ids;
    }

    @Test
    public void soundcloudMatchesAndPopularEdits() throws Exception {
        // The id falls in 1..1000000 when nanoTime is positive. The +1 keeps it from being 0, the
        // value the tests without a track pass.
        int trackId = (int) (System.nanoTime() % 1000000) + 1;
        String queryId = ApiServer.addSong(tag + " Track", "DJ", trackId);
        // The first and third cuts are equal, so popular edits merge them into one entry with
        // count 2. That entry, start 10, comes before the start-0 cut.
        double[][] cuts = {{10, 40, 30}, {0, 30, 30}, {10, 40, 30}};
        for (double[] cut : cuts) {
            Reply<EmptyResponse> saved = new Reply<EmptyResponse>();
            api.saveRingtoneForExistingSong(saved, queryId, "cut", cut[0], cut[1], cut[2], trackId);
            saved.ok();
        }
        Reply<PopularEditList> edits = new Reply<PopularEditList>();
        api.getPopularEdits(edits, tag + " Track", trackId);
        List<JSONObject> list = edits.ok().getEdits();
        assertEquals(2, list.size());
        assertEquals(10, list.get(0).getDouble("start"), 0);
        assertEquals(2, list.get(0).getInt("count"));

        Reply<SoundcloudTrackList> tracks = new Reply<SoundcloudTrackList>();
        // The tag in upper case still finds the track, so matching ignores case.
        api.getSoundcloudMatches(tracks, tag.toUpperCase(), 0);
        List<JSONObject> found = tracks.ok().getTracks();
        assertEquals(1, found.size());
        assertEquals(trackId, found.get(0).getInt("id"));
    }

    @Test
    public void newSongSaveIsSeenInLaterReplies() throws Exception {
        Reply<EmptyResponse> saved = new Reply<EmptyResponse>();
        // Saving for a new song creates the song with one edit, and a later lower-case lookup of
        // popular edits finds its cut starting at 5.
        api.saveRingtoneForNewSong(saved, tag + " New", "Neo", 5, 35, 30);
        saved.ok();
        Reply<SongList> songs = new Reply<SongList>();
        api.newListOfSongs(songs, tag + " New", "Neo");
        List<JSONObject> list = songs.ok().getSongs();
        assertEquals(1, list.size());
        assertEquals(1, list.get(0).getInt("edits"));
        Reply<PopularEditList> edits = new Reply<PopularEditList>();
        api.getPopularEdits(edits, tag + " new", 0);
        assertEquals(5, edits.ok().getEdits().get(0).getDouble("start"), 0);
    }

    @Test
    public void purchaseIsKeptAndPairsTheDevice() throws Exception {
        Reply<InAppPurchase> saved = new Reply<InAppPurchase>();
        // The server echoes the order id. The next session call reports the device as paired.
        api.saveInAppPurchase(saved, "order-" + tag, "soundcloud", "{}", "sig", "pitch-on-download");
        assertEquals("order-" + tag, saved.ok().getOrderId());
        Reply<Session> session = new Reply<Session>();
        api.setSession(session);
        assertTrue(session.ok().getPaired());
    }

    @Test
    public void wrongPasswordNoServerOrUnknownPathGoToOnError() throws Exception {
        Reply<SoundcloudSku> refused = new Reply<SoundcloudSku>();
        // The wrong password makes the server refuse the call, which ends in onError with no
        // result.
        new AsyncMakeTonesAPI(activity, "maketones", "wrong", (APICredentialsDelegate) activity, "u", "1")
                .getSoundcloudSku(refused);
        assertNotNull(refused.await().error);
        assertNull(refused.result);
        // One URL has no listener on its port and the other asks for a path the server does not
        // serve. The URL is the assert message, so a failure names it.
        for (String path : new String[] {"http://localhost:1/api/session", "http://localhost:18089/none"}) {
            Reply<Session> failed = new Reply<Session>();
            new APIGetAsyncTask<Session>("maketones", "maketones-secret", path, failed, null,
                    Session.class, "u", "1").execute();
            assertNotNull(path, failed.await().error);
            assertNull(failed.result);
        }
    }
}

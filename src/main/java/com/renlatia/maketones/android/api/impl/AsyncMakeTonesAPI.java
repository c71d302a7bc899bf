/*
 * Implements the MakeTones API by turning each call into a fresh APIGetAsyncTask and starting it
 * with execute(), so no task object is ever reused. The constructor builds every request URL once
 * from string resources and stores the credentials, device id and trial value, which no method
 * changes afterwards. Each call passes the same leading arguments (user, password, URL, result
 * delegate, credentials delegate, response class), then its own parameters, then udid and trial.
 * The Context is read only during construction and is not kept.
 */
package com.renlatia.maketones.android.api.impl;

import android.content.Context;
import android.util.Log;

import com.renlatia.maketones.android.R;
import com.renlatia.maketones.android.api.APICredentialsDelegate;
import com.renlatia.maketones.android.api.APIDelegate;
import com.renlatia.maketones.android.api.MakeTonesAPI;
import com.renlatia.maketones.android.model.EmptyResponse;
import com.renlatia.maketones.android.model.InAppPurchase;
import com.renlatia.maketones.android.model.PopularEditList;
import com.renlatia.maketones.android.model.Session;
import com.renlatia.maketones.android.model.SongList;
import com.renlatia.maketones.android.model.SoundcloudSku;
import com.renlatia.maketones.android.model.SoundcloudTrackList;

public class AsyncMakeTonesAPI implements MakeTonesAPI {

    /**
     * Sent with every request as the first two task arguments.
     */
    private String user;
    private String password;
    private String sessionPath;
    private String queryPath;
    private String soundcloudSearchPath;
    private String popularEditsPath;
    private String top25Path;
    private String assetsPath;
    private String savePath;
    private String saveInAppPurchasePath;
    private String getSoundcloudSkuPath;
    /**
     * Device id and trial value always go last in each task's argument list, after the
     * method-specific parameters.
     */
    private String udid;
    private String trial;
    /**
     * Handed to every task next to the result delegate; this class never calls it itself.
     */
    private APICredentialsDelegate apiCredentialsDelegate;
    private String createSongPath;
    /**
     * Base prefix joined to each path resource except assetsPath.
     */
    private String endPoint;

    public AsyncMakeTonesAPI(Context context, String user, String password,
                             APICredentialsDelegate apiCredentialsDelegate, String udid, String trial) {
        this.user = user;
        this.password = password;
        this.udid = udid;
        this.trial = trial;
        this.apiCredentialsDelegate = apiCredentialsDelegate;
        // Plain string concatenation adds no separator, so the endpoint and path resources
        // together must supply exactly one slash between them; two slashes or none would pass
        // straight into the URL.
        endPoint = context.getString(R.string.endPoint);
        sessionPath    = endPoint + context.getString(R.string.sessionPath);
        queryPath      = endPoint + context.getString(R.string.queryPath);
        soundcloudSearchPath  = endPoint + context.getString(R.string.soundcloudSearchPath);
        top25Path      = endPoint + context.getString(R.string.top25Path);
        // Unlike the other paths, kept as the raw resource without the endpoint prefix.
        assetsPath = context.getString(R.string.assetsPath);
        popularEditsPath = endPoint + context.getString(R.string.popularEditsPath);
        savePath = endPoint + context.getString(R.string.savePath);
        createSongPath = endPoint + context.getString(R.string.createSongPath);
        saveInAppPurchasePath = endPoint + context.getString(R.string.saveInAppPurchasePath);
        getSoundcloudSkuPath = endPoint + context.getString(R.string.getSoundcloudSkuPath);
    }

    @Override
    public void setSession(APIDelegate<Session> apiDelegate) {
        Log.d("mobile17_debug","Session setting...");
        // Carries only the shared arguments: no per-call parameters sit between the response class
        // and udid.
        new APIGetAsyncTask<Session>(user, password ,sessionPath ,apiDelegate,
                                    apiCredentialsDelegate, Session.class,
                                    udid, trial).execute();
    }

    @Override
    public void newListOfSongs(APIDelegate<SongList> apiDelegate,
            String search_title, String search_artist) {
        // Title then artist, both Strings, so swapping them would still compile and only their
        // order distinguishes them.
        new APIGetAsyncTask<SongList>(
                user,
                password,
                queryPath,
                apiDelegate,
                apiCredentialsDelegate,
                SongList.class,
                search_title,
                search_artist,
                udid,
                trial).execute();
    }

    @Override
    public void getSoundcloudMatches(APIDelegate<SoundcloudTrackList> apiDelegate,
            String track, int soundcloudId) {
            // A String then an int after the class token, the same shape getPopularEdits uses with
            // a different URL and response class.
            new APIGetAsyncTask<SoundcloudTrackList>(
                    user,
                    password,
                    soundcloudSearchPath,
                    apiDelegate,
                    apiCredentialsDelegate,
                    SoundcloudTrackList.class,
                    track,
                    soundcloudId,
                    udid,
                    trial).execute();
    }

    @Override
    public void newListOfSongsTop25(APIDelegate<SongList> apiDelegate) {
        new APIGetAsyncTask<SongList>(
                user,
                password,
                top25Path,
                apiDelegate,
                apiCredentialsDelegate,
                SongList.class,
                udid,
                trial).execute();
    }

    @Override
    public void getPopularEdits(APIDelegate<PopularEditList> apiDelegate,
                String name, int soundcloudId) {

        new APIGetAsyncTask<PopularEditList>(
                user,
                password,
                popularEditsPath,
                apiDelegate,
                apiCredentialsDelegate,
                PopularEditList.class,
                name,
                soundcloudId,
                udid,
                trial).execute();
    }

    @Override
    public void saveRingtoneForExistingSong(APIDelegate<EmptyResponse> apiDelegate,
                String queryId, String name, double start, double end, double range, int soundcloudId) {

        // Start, end and range go as doubles in that order, after queryId and name and before
        // soundcloudId; mixing up the three doubles would compile silently because they share a
        // type.
        new APIGetAsyncTask<EmptyResponse>(
                user,
                password,
                savePath,
                apiDelegate,
                apiCredentialsDelegate,
                EmptyResponse.class,
                queryId,
                name,
                start,
                end,
                range,
                soundcloudId,
                udid,
                trial).execute();
    }

    @Override
    public void saveRingtoneForNewSong(APIDelegate<EmptyResponse> apiDelegate,
                String title, String artist, double start, double end, double range) {

        // Same timing triple as saveRingtoneForExistingSong, but the song is named by title and
        // artist with no query id or SoundCloud id, and the request goes to createSongPath instead
        // of savePath.
        new APIGetAsyncTask<EmptyResponse>(
                user,
                password,
                createSongPath,
                apiDelegate,
                apiCredentialsDelegate,
                EmptyResponse.class,
                title,
                artist,
                start,
                end,
                range,
                udid,
                trial).execute();
    }

    @Override
    public void saveInAppPurchase(APIDelegate<InAppPurchase> apiDelegate,
                                  String orderId, String productId, String receipt, String signature, String subid) {
        // The purchase strings keep the interface's order; since all are Strings, only their
        // position tells the task which is which.
        new APIGetAsyncTask<InAppPurchase>(
                user,
                password,
                saveInAppPurchasePath,
                apiDelegate,
                apiCredentialsDelegate,
                InAppPurchase.class,
                orderId,
                productId,
                receipt,
                signature,
                subid,
                udid,
                trial).execute();
    }

    @Override
    public void getSoundcloudSku(APIDelegate<SoundcloudSku> apiDelegate) {
        // Like setSession and newListOfSongsTop25 it sends no per-call parameters; only the URL
        // and response class differ.
        new APIGetAsyncTask<SoundcloudSku>(
                user,
                password,
                getSoundcloudSkuPath,
                apiDelegate,
                apiCredentialsDelegate,
                SoundcloudSku.class,
                udid,
                trial).execute();
    }
}

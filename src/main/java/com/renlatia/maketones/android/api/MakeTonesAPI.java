/*
 * Declares the client's server operations: starting a session, song searches and a top-25 list,
 * SoundCloud matches and popular edits, saving a ringtone for an existing or a new song, recording
 * an in-app purchase and fetching a SoundCloud SKU. Every method returns void and takes an
 * APIDelegate typed to its response model, so results come back through that delegate rather than
 * as a return value.
 */
package com.renlatia.maketones.android.api;

import com.renlatia.maketones.android.model.EmptyResponse;
import com.renlatia.maketones.android.model.InAppPurchase;
import com.renlatia.maketones.android.model.PopularEditList;
import com.renlatia.maketones.android.model.Session;
import com.renlatia.maketones.android.model.SongList;
import com.renlatia.maketones.android.model.SoundcloudSku;
import com.renlatia.maketones.android.model.SoundcloudTrackList;

public interface MakeTonesAPI {

    public void setSession(APIDelegate<Session> apiDelegate);

    public void newListOfSongsTop25(APIDelegate<SongList> apiDelegate);

    public void newListOfSongs(APIDelegate<SongList> apiDelegate,
            String search_title, String search_artist);

    public void getSoundcloudMatches(APIDelegate<SoundcloudTrackList> apiDelegate,
            String track, int soundcloudId);

    public void getPopularEdits(APIDelegate<PopularEditList> apiDelegate,
            String search_title, int songid);

    public void saveRingtoneForExistingSong(
            APIDelegate<EmptyResponse> apiDelegate, String queryId,
            String name, double start, double end, double range, int soundcloudId);

    public void saveRingtoneForNewSong(APIDelegate<EmptyResponse> apiDelegate,
            String title, String artist, double start, double end, double range);

    /**
     * All five purchase values are Strings, so only their position tells them apart and callers
     * must keep this order.
     */
    public void saveInAppPurchase(APIDelegate<InAppPurchase> apiDelegate, String orderId, String productId,
            String receipt, String signature, String subid);

    public void getSoundcloudSku(APIDelegate<SoundcloudSku> apiDelegate);
}

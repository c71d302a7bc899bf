/*
 * Background service that runs every start intent, and its own metadata fetch, on one
 * single-thread executor, so work happens serially, in start order and off the main thread.
 * handleIntent sends each action by name to a handler. Results go back as Messages with a numeric
 * what to every Messenger in clients. The static fields outlive any one service instance, so
 * metadata is fetched once per process and clients persist when the service is recreated.
 */
package com.welrenex.android.sdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's service. It acts on the actions WelrenexSDK, EligibilityChecker, EligibilityManager
 * and OCBroadcastReceiver start it with, one at a time off the main thread, and replies to the
 * bound clients (WelrenexSDK's MessageHandler).
 */
public class OCService extends Service {
	/** The hosting app's metadata (category, status, packageName), fetched once per process. */
	static Bundle metadata;

	/** The bound clients' Messengers, added and removed by IncomingMessageHandler. */
	static final List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>());

	/** Runs the actions in the order they were started. */
	static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private Messenger messenger;

	@Override
	public void onCreate() {
		super.onCreate();
		new UrlBuilder(this);
		// IncomingMessageHandler gets this service and receives the messages sent to the binder
		// that onBind returns.
		messenger = new Messenger(new IncomingMessageHandler(this));

		// Queued on the same executor as the actions, so a start command that arrives right after
		// creation runs after this fetch attempt has finished.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				fetchMetadata();
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// Work is posted rather than run here because onStartCommand is called on the main thread.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					handleIntent(intent);
				} catch (Exception e) {
					e.printStackTrace();
					WelrenexSDK.reportError(OCService.this, e);
				}
				// stopSelf with this startId stops the service only if no later start has arrived,
				// so queued actions still run; it is reached even after an exception.
				stopSelf(startId);
			}
		});
		// START_NOT_STICKY: the system does not recreate the service for these one-off actions if
		// the process is killed.
		return START_NOT_STICKY;
	}

	private void handleIntent(Intent intent) {
		// A null intent or an unknown action matches no branch and does nothing.
		String action = intent == null ? null : intent.getAction();

		if ("LOG_APP_INSTALL".equals(action)) {
			EventLogger.logSdkInstall(this);
		} else if ("LOG_APP_LAUNCH".equals(action)) {
			EventLogger.logSdkLaunch(this);
		} else if ("ELIGIBILITY_CHECK".equals(action)) {
			checkEligibility();
		} else if ("SEND_ELIGIBILITY_RESPONSE".equals(action)) {
			sendEligibilityResponse(intent.getIntExtra("eligibility", -1), intent.getStringExtra("body"));
		} else if ("REGISTRATION".equals(action)) {
			// A missing status extra becomes -1, the same value register maps a failed
			// registration to.
			register(intent.getIntExtra("status", -1));
		} else if ("PREFETCH_APP_WALL".equals(action)) {
			prefetchAppWall();
		} else if ("PREFETCH_EXIT_AD".equals(action)) {
			Bundle reply = new Bundle();
			// fetchInterstitial writes a reason into reply on failure. A failed prefetch therefore
			// replies what 7 with success false and that reason, and a successful one replies with
			// the metadata bundle.
			Bundle data = fetchInterstitial(reply);
			reply.putBoolean("success", data != null);
			if (data != null) {
				reply.putBundle("metadata", data);
			}
			sendToClients(7, reply);
		} else if ("AD_WALL".equals(action)) {
			showAppWall(intent);
		} else if ("EXIT_AD".equals(action)) {
			showInterstitial(intent);
		}
	}

	private void fetchMetadata() {
		// The field is static, so only the first successful fetch in a process counts; a failed
		// fetch leaves it null, and the next onCreate tries again.
		if (metadata != null) {
			return;
		}
		try {
			metadata = AppConfig.fetchAppInfo(this);
		} catch (Exception e) {
			e.printStackTrace();
			WelrenexSDK.reportError(this, e);
		}
	}

	/**
	 * EligibilityChecker stores the reply and starts SEND_ELIGIBILITY_RESPONSE; a failed check
	 * replies status -1 with its reason.
	 */
	private void checkEligibility() {
		try {
			EligibilityChecker.checkEligibility(this);
		} catch (Exception e) {
			e.printStackTrace();
			WelrenexSDK.reportError(this, e);

			Bundle reply = new Bundle();
			reply.putInt("response", -1);
			// Falls back to toString when the exception has no message, so the reason is never
			// null.
			reply.putString("reason", e.getMessage() != null ? e.getMessage() : e.toString());
			sendToClients(3, reply);
		}
	}

	private void sendEligibilityResponse(int eligibility, String body) {
		Bundle reply = new Bundle();
		reply.putInt("response", eligibility);
		reply.putString("eligibility_body", body);
		try {
			// Only the optional reason field is taken from the body; a body that does not parse
			// still replies with the raw text and no reason.
			JSONObject json = new JSONObject(body);
			if (json.has("reason")) {
				reply.putString("reason", json.getString("reason"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendToClients(3, reply);
	}

	/**
	 * An Active device is registered with the server first; a failed registration is handled as
	 * Failed.
	 */
	private void register(int status) {
		SharedPreferences prefs = getSharedPreferences("ANCHO_SDK_PREFS", 0);
		EligibilityManager manager = new EligibilityManager(this);

		// Only status 1 triggers the server call; any other status goes straight to handleStatus.
		if (status == 1) {
			try {
				// testId falls back to 999 when it is unset, and each call passes a new random
				// UUID as the second argument.
				manager.requestStatusCode(prefs.getInt("testId", 999), UUID.randomUUID().toString());
			} catch (Exception e) {
				e.printStackTrace();
				WelrenexSDK.reportError(this, e);
				status = -1;
			}
		}

		// deviceId is stored as an int: a stored 42 becomes "42", and a missing key becomes
		// "NotAvailable" rather than the default 0.
		String deviceId = prefs.contains("deviceId") ? String.valueOf(prefs.getInt("deviceId", 0)) : "NotAvailable";
		manager.handleStatus(status, AppConfig.getAppId(this), deviceId);
	}

	private void prefetchAppWall() {
		Bundle reply = new Bundle();
		try {
			ServerResponse response = new HttpHelper(this).get(UrlBuilder.getAppWallPlacementUrl());
			JSONObject body = response.getBody();
			// Success needs status 200 and both url and expires in the body; any exception replies
			// success false.
			boolean success = response.getStatusCode() == HttpStatus.SC_OK
					&& body.has("url") && body.has("expires");
			reply.putBoolean("success", success);
			if (success) {
				reply.putString("url", body.getString("url"));
				reply.putString("expires", expiry(body.getString("expires")));
			}
		} catch (Exception e) {
			e.printStackTrace();
			WelrenexSDK.reportError(this, e);
			reply.putBoolean("success", false);
		}
		sendToClients(8, reply);
	}

	/**
	 * The server's expiry (an HTTP date) in MessageHandler's format, which it parses in English;
	 * one that does not parse is passed on as it is.
	 */
	private static String expiry(String httpDate) {
		String format = "EEE, d MMM yyyy HH:mm:ss z";
		try {
			// Parsing and then formatting with the same pattern rewrites the date into exactly
			// this form; for example, a zero-padded day comes out unpadded.
			return new SimpleDateFormat(format, Locale.US).format(new SimpleDateFormat(format, Locale.US).parse(httpDate));
		} catch (ParseException e) {
			return httpDate;
		}
	}

	/**
	 * Fetches an interstitial placement and logs its delivery step. Returns its metadata (url,
	 * destinationUrl, expires and the ad's funnel and campaign fields), or null with the reason
	 * put in reply.
	 */
	private Bundle fetchInterstitial(Bundle reply) {
		try {
			ServerResponse response = new HttpHelper(this).get(UrlBuilder.getInterstitialPlacementUrl());
			// A non-200 status returns null before the body is read and puts the status in the
			// reason, for example "interstitial placement returned 404".
			if (response.getStatusCode() != HttpStatus.SC_OK) {
				reply.putString("reason", "interstitial placement returned " + response.getStatusCode());
				return null;
			}
			JSONObject body = response.getBody();
			// getJSONObject and getString throw on a missing field, which lands in the catch, so
			// ad, url, destinationUrl, expires and funnelId are all required.
			AdInfo adInfo = new AdInfo(body.getJSONObject("ad"));

			Bundle data = new Bundle();
			data.putString("url", body.getString("url"));
			data.putString("destinationUrl", body.getString("destinationUrl"));
			data.putString("expires", expiry(body.getString("expires")));
			data.putString("funnelId", body.getString("funnelId"));
			data.putString("adId", String.valueOf(adInfo.getId()));
			data.putString("campaignId", String.valueOf(adInfo.getCampaignId()));
			data.putString("campaignType", adInfo.getType());
			data.putString("campaignName", adInfo.getCampaignName());
			data.putString("advertiserId", String.valueOf(adInfo.getAdvertiserId()));
			data.putString("advertiserName", adInfo.getAdvertiserName());
			data.putString("campaignTypeId", String.valueOf(adInfo.getTypeId()));

			// adCount and adSequence are optional and default to "1". The delivery step is logged
			// before the metadata is returned, so a prefetch logs it once, at fetch time.
			EventLogger.logAdDeliveryStep(data.getString("funnelId"), "AD_DELIVERY",
					body.optString("adCount", "1"), body.optString("adSequence", "1"),
					data.getString("adId"), data.getString("campaignId"), data.getString("campaignType"),
					data.getString("campaignName"), data.getString("advertiserId"),
					data.getString("advertiserName"), data.getString("campaignTypeId"), this);
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			WelrenexSDK.reportError(this, e);
			reply.putString("reason", e.getMessage() != null ? e.getMessage() : e.toString());
			return null;
		}
	}

	private void showAppWall(Intent intent) {
		String url = intent.getStringExtra("prefetchedUrl");
		if (url == null) {
			url = UrlBuilder.getAppWallUrl();
		}

		Bundle reply = new Bundle();
		reply.putString("adtype", "appwall");
		if (showPage(url, reply)) {
			FunnelData funnelData = new FunnelData();
			// Unlike AppWallFragment, which reuses the funnelId it was given, the service opens a
			// new random funnel for each display.
			funnelData.setFunnelId(UUID.randomUUID().toString());
			funnelData.setFunnelStep("APP_WALL_DISPLAY");
			EventLogger.logAppWallDisplayStep(funnelData, this);
		}
		finishShow(intent, reply);
	}

	/**
	 * Shows the prefetched interstitial, or one fetched now when none was prefetched.
	 */
	private void showInterstitial(Intent intent) {
		Bundle reply = new Bundle();
		reply.putString("adtype", "interstitial");

		Bundle data = intent.getBundleExtra("interstitialData");
		// A prefetched bundle is used as it is, so its display step carries the same funnel and
		// campaign fields that were logged at delivery.
		if (data == null) {
			data = fetchInterstitial(reply);
		}

		// The display step is logged only when data exists and the page actually opened;
		// finishShow runs either way.
		if (data != null && showPage(data.getString("url"), reply)) {
			FunnelData funnelData = new FunnelData();
			funnelData.setFunnelId(data.getString("funnelId"));
			funnelData.setFunnelStep("AD_DISPLAY");
			funnelData.setAdId(data.getString("adId"));
			funnelData.setCampaignId(data.getString("campaignId"));
			funnelData.setCampaignType(data.getString("campaignType"));
			funnelData.setCampaignName(data.getString("campaignName"));
			funnelData.setAdvertiserId(data.getString("advertiserId"));
			funnelData.setAdvertiserName(data.getString("advertiserName"));
			funnelData.setCampaignTypeId(data.getString("campaignTypeId"));
			EventLogger.logAdDisplayStep(funnelData, this);
		}
		finishShow(intent, reply);
	}

	/**
	 * Opens the ad's page; reply gets the result, and the reason when it could not be shown.
	 */
	private boolean showPage(String url, Bundle reply) {
		try {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(view);
			reply.putBoolean("result", true);
			return true;
		} catch (ActivityNotFoundException e) {
			reply.putBoolean("result", false);
			reply.putString("reason", e.getMessage());
			return false;
		}
	}

	/**
	 * Replies what 6 and sends the caller's nextIntent, shown or not.
	 */
	private void finishShow(Intent intent, Bundle reply) {
		// Clients are sent the reply before the caller's nextIntent is sent.
		sendToClients(6, reply);

		PendingIntent nextIntent = intent.getParcelableExtra("nextIntent");
		if (nextIntent != null) {
			try {
				nextIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				WelrenexSDK.reportError(this, e);
			}
		}
	}

	/**
	 * Sends a message to every bound client. A client that is gone is removed; the list is walked
	 * from the end so that is safe inside the loop.
	 */
	private static void sendToClients(int what, Bundle data) {
		// Holding the list's own lock keeps IncomingMessageHandler from adding or removing clients
		// during the walk.
		synchronized (clients) {
			for (int i = clients.size() - 1; i >= 0; i--) {
				Message message = Message.obtain(null, what);
				message.setData(data);
				try {
					clients.get(i).send(message);
				} catch (RemoteException e) {
					clients.remove(i);
				}
			}
		}
	}
}

/*
 * Tests the ad SDK's network work against AdServer on localhost. It covers the install and launch
 * events that OCService intents send, the event queue kept in logQueue.data across an outage and
 * restarts, cookies that CookieSource keeps and passes on to the WebView, HttpHelper's client
 * settings and how replies that are not OK or not JSON are handled. A new process is imitated by
 * nulling static singletons by reflection. events keeps only this device's events, since AdServer
 * records those of every test.
 */
package com.welrenex.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdSdkNetTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AdServer.start();
		// Constructed with the app before the tests use UrlBuilder's static URL getters.
		new UrlBuilder(app);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 seconds, idling the main looper each round. The last
		// call is asserted, so a timeout fails with "timed out", and an exception from the
		// condition propagates.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.call());
	}

	/** This device's events of that name (or all with name null) that reached the ad server. */
	private List<Map<String, String>> events(String name) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> event : AdServer.events()) {
			// "anxuu" is compared with this device's user id and "anxe" with the event name.
			if (AppConfig.getUniqueUserId(app).equals(event.get("anxuu"))
					&& (name == null || name.equals(event.get("anxe")))) {
				found.add(event);
			}
		}
		return found;
	}

	/** A new process: WelrenexSDK made afresh; runs the service intents it starts. */
	private List<String> startSdk() throws Exception {
		Field instance = WelrenexSDK.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// With the singleton gone, getInstance builds a new one, as a new process would.
		instance.set(null, null);
		WelrenexSDK.getInstance(app);
		List<String> actions = new ArrayList<String>();
		// Takes the started services in order and runs each through OCService's startCommand on
		// this thread. Their actions are returned for the test to compare.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			actions.add(intent.getAction());
			Robolectric.buildService(OCService.class, intent).create().startCommand(0, 0);
		}
		return actions;
	}

	@Test
	public void sdkStartLogsInstallOnceAndLaunchEveryTime() throws Exception {
		assertEquals(List.of("LOG_APP_INSTALL", "LOG_APP_LAUNCH"), startSdk());
		// The second start logs only a launch.
		assertEquals(List.of("LOG_APP_LAUNCH"), startSdk());
		// Waits for both launches to reach the server before counting installs.
		waitFor(() -> events("SDKLaunch").size() == 2);
		assertEquals(1, events("SDKInstall").size());
		Map<String, String> event = events("SDKInstall").get(0);
		assertEquals("1017", event.get("hostingApplicationId"));
		assertEquals("AnchoSDK", event.get("anxa"));
		assertEquals(AppConfig.getProperty("sdkversionstring"), event.get("anxv"));
	}

	/** The event names in logQueue.data, the URLs a restart would send. */
	private List<String> queued(File queueFile) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queueFile))) {
			for (Object url : (List<?>) in.readObject()) {
				// Each queued element's toString is a URL, and the regex keeps its "anxe" value. A
				// URL without "anxe" would come back whole.
				names.add(url.toString().replaceAll(".*[?&]anxe=([^&]*).*", "$1"));
			}
		}
		return names;
	}

	@Test
	public void afterAnOutageAndRestartsEachEventIsSentOnce() throws Exception {
		String url = UrlBuilder.getEventLogUrl();
		File queueFile = new File(app.getFilesDir(), "logQueue.data");
		EventLogger logger = new EventLogger(app, url, "1017", "s1");
		// With the server down, the send fails and the event stays queued in the file. The finally
		// block restarts the server even if the wait times out.
		AdServer.stop();
		try {
			logger.logEvent(app, "OutageA", null);
			waitFor(() -> queueFile.exists() && queued(queueFile).equals(List.of("OutageA")));
		} finally {
			AdServer.start();
		}
		// B is queued behind A; A, the head, is the one sent
		logger.logEvent(app, "OutageB", null);
		waitFor(() -> events("OutageA").size() == 1 && queued(queueFile).equals(List.of("OutageB")));

		// A new logger with session s2 reads the file and sends B. The file stays, but with an
		// empty list.
		new EventLogger(app, url, "1017", "s2");
		waitFor(() -> events("OutageB").size() == 1 && queueFile.exists() && queued(queueFile).isEmpty());
		new EventLogger(app, url, "1017", "s3");
		// The third logger finds nothing to send. The sleep and idle give any repeated send time
		// to arrive, so each event is counted once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, events("OutageA").size());
		assertEquals(1, events("OutageB").size());
		// B keeps s1, the session of the logger that queued it, not s2.
		assertEquals("s1", events("OutageB").get(0).get("anxd"));
	}

	/** A new process: no cookie store made yet. */
	private static void newProcess() throws Exception {
		Field instance = CookieSource.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void serverCookieSurvivesRestartsAlsoAlarmStartedOnesAndReachesWebView() throws Exception {
		// The first eligibility GET gets the adsession cookie. A new CookieSource that loads from
		// storage finds exactly that one cookie.
		assertEquals(200, new HttpHelper(app).get(UrlBuilder.getEligibilityCheckUrl()).getStatusCode());
		CookieSource restarted = new CookieSource(app);
		restarted.load();
		List<Cookie> cookies = restarted.getCookies();
		assertEquals(1, cookies.size());
		assertEquals("adsession", cookies.get(0).getName());
		String kept = "adsession=" + cookies.get(0).getValue();

		// the eligibility alarm starts a process with no host screen
		newProcess();
		AdServer.Device device = AdServer.device(AppConfig.getUniqueUserId(app));
		// Clearing the server's record means the wait below sees only the alarm-started request.
		device.lastCookieSeen = null;
		// The receiver starts the ELIGIBILITY_CHECK service. Once it runs, its request carries the
		// kept cookie.
		new OCBroadcastReceiver().onReceive(app, new Intent());
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals("ELIGIBILITY_CHECK", check.getAction());
		Robolectric.buildService(OCService.class, check).create().startCommand(0, 0);
		waitFor(() -> device.lastCookieSeen != null);
		assertTrue(device.lastCookieSeen, device.lastCookieSeen.contains(kept));
		// a host screen's start: each kept cookie once
		newProcess();
		startSdk();
		// Loading in the new process gives each kept cookie once, with no duplicates.
		assertEquals(1, CookieSource.getCookieStore(app).getCookies().size());

		// Copies the kept cookies into the WebView's CookieManager for the terms URL's host,
		// 127.0.0.1.
		LoggingWebView.syncCookies(app, UrlBuilder.getTermsUrl("1"));
		String webCookies = CookieManager.getInstance().getCookie("127.0.0.1");
		assertTrue(webCookies, webCookies.contains("adsession=" + cookies.get(0).getValue()));
	}

	@Test
	public void appMetadataCategoryIsSentAsStoreCategory() throws Exception {
		// Creating the service fetches the app metadata. The wait lasts until its category is set,
		// and the event logged afterwards carries that category as storeCategory.
		Robolectric.buildService(OCService.class).create();
		waitFor(() -> OCService.metadata != null && "Music & Audio".equals(OCService.metadata.getString("category")));
		SdkRegistry.get(app).getEventLogger().logEvent(app, "Probe", null);
		waitFor(() -> events("Probe").size() == 1);
		assertEquals("Music & Audio", events("Probe").get(0).get("storeCategory"));
	}

	@Test
	public void httpHelperClientsComeFromRegistryWithTrustingHttps() {
		// The client uses a 3000 ms connection timeout and a 5000 ms socket timeout. Its https
		// scheme uses TrustingSSLSocketFactory, and its cookie store is the same object
		// getCookieStore(null) returns.
		DefaultHttpClient client = (DefaultHttpClient) HttpHelper.createHttpClient(app);
		assertEquals(3000, HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(5000, HttpConnectionParams.getSoTimeout(client.getParams()));
		assertTrue(client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory()
				instanceof TrustingSSLSocketFactory);
		assertTrue(client.getCookieStore() == CookieSource.getCookieStore(null));
	}

	@Test
	public void nonOkRepliesAndBodiesThatAreNotJson() throws Exception {
		// an HTML page: status kept, body an empty object
		ServerResponse page = new HttpHelper(app).get(UrlBuilder.getTermsUrl("1"));
		assertEquals(200, page.getStatusCode());
		assertEquals(0, page.getBody().length());
		assertEquals(0, new ServerResponse(200, "not json").getBody().length());
		// a PUT answered with no body: the status
		HttpServer noBody = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		noBody.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
		noBody.start();
		try {
			assertEquals(204, new HttpHelper(app).put("http://localhost:" + noBody.getAddress().getPort() + "/").getStatusCode());
		} finally {
			noBody.stop(0);
		}
		// an event the server answers with 404 is a failed send: it stays queued
		EventLogger logger = new EventLogger(app, AdServer.baseUrl() + "nosuch", "1017", "s1");
		logger.logEvent(app, "Probe", null);
		// The send failed, so pendingUrls still holds the one URL.
		waitFor(() -> logger.pendingUrls.size() == 1);
		// an app the server does not know: 404, so every metadata entry is NotAvailable
		app.getSharedPreferences("ANCHO_SDK_PREFS", 0).edit().putInt("ANCHO_PREFS_SECRET_APP_ID", 4242).commit();
		// Every metadata entry reads "NotAvailable"; here the category is checked.
		assertEquals("NotAvailable", AppConfig.fetchAppInfo(app).getString("category"));
	}

	@Test
	public void propertiesKeys() {
		// An unknown key returns null rather than throwing.
		assertNull(AppConfig.getProperty("nosuchkey"));
		assertTrue(UrlBuilder.getEventLogUrl().startsWith(AdServer.baseUrl()));
		assertTrue(WelrenexSDK.getCheckFrequency() > 0);
	}
}

/*
 * Cookie store around a BasicCookieStore that rewrites the whole cookie list to a private file
 * after every change, and reads the file back once a context is available. getCookieStore keeps
 * one process-wide instance per application context, so all callers share the same cookies. The
 * public methods are synchronized on that instance.
 */
package com.welrenex.android.sdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The cookie store HttpHelper hands every client: one per process (per application), also for
 * the no-context HttpHelper. Every change is written to the app's files as SerializableCookies,
 * and load() brings them back in every later process, once the store has a context.
 */
final class CookieSource implements CookieStore {
	static final String FILE_NAME = "cookies.data";

	private static CookieSource instance;

	private Context context;
	private final BasicCookieStore store = new BasicCookieStore();

	CookieSource(Context context) {
		this.context = context;
	}

	static synchronized CookieSource getCookieStore(Context context) {
		// A null context stays null, so the store can exist before any context is known; otherwise
		// the application context is preferred, so one instance serves the whole application.
		Context appContext = context == null ? null
				: (context.getApplicationContext() != null ? context.getApplicationContext() : context);
		// A different non-null application context replaces the instance and reloads it; a
		// context-less instance instead adopts the first context it is given and loads below.
		if (instance == null || (appContext != null && instance.context != null && instance.context != appContext)) {
			instance = new CookieSource(appContext);
			instance.load();
		} else if (instance.context == null) {
			instance.context = appContext;
			instance.load();
		}
		return instance;
	}

	/**
	 * Adds the cookies saved by an earlier run; expired ones are dropped.
	 */
	synchronized void load() {
		if (context == null) {
			return;
		}
		try {
			FileInputStream fis = context.openFileInput(FILE_NAME);
			ObjectInputStream in = new ObjectInputStream(fis);
			List saved = (List) in.readObject();
			in.close();
			// Each element is cast to SerializableCookie; a wrong type or a missing file ends in
			// the catch and keeps the cookies already added.
			for (Object cookie : saved) {
				store.addCookie(((SerializableCookie) cookie).getCookie());
			}
			store.clearExpired(new Date());
		} catch (Exception e) {
			// no cookies saved yet, or an unreadable file: start without them
		}
	}

	private void save() {
		if (context == null) {
			return;
		}
		// The full list is written each time and replaces the previous file, so the file mirrors
		// the store after every change.
		ArrayList<SerializableCookie> cookies = new ArrayList<SerializableCookie>();
		for (Cookie cookie : store.getCookies()) {
			cookies.add(new SerializableCookie(this, cookie));
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
			out.writeObject(cookies);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		store.addCookie(cookie);
		save();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return store.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean cleared = store.clearExpired(date);
		// Saving only when something expired avoids rewriting the file on every check.
		if (cleared) {
			save();
		}
		return cleared;
	}

	@Override
	public synchronized void clear() {
		store.clear();
		save();
	}
}

/*
 * Drives the app under Robolectric from its launcher to the last screen it opens, printing each
 * screen's view tree and any dialog on top. start prepares the environment: ApiServer, every
 * requested permission granted and a fixed device id. It then routes AsyncTask bodies to a thread
 * pool counted by running and follows the chain of started activities. launch builds each
 * activity, calls settle to run started services until running drops to zero, and prints the
 * screen through print. The chain ends when the latest activity starts nothing further.
 */
package com.renlatia.maketones.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ApiServer;

/**
 * Starts the app as a device would: the stand-in API server, the install-time permissions, a
 * device id, the launcher from the package's launch intent, each service and activity the app
 * starts; prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Threads for AsyncTask bodies; a cached pool starts a new thread whenever none is idle, so
	 * tasks never queue behind one another.
	 */
	private final ExecutorService background = Executors.newCachedThreadPool();
	/**
	 * Count of AsyncTask bodies handed to background and not yet finished; settle loops until it
	 * reads zero. It is raised before execute, so settle cannot read zero between submission and
	 * the start of the task.
	 */
	private final AtomicInteger running = new AtomicInteger();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ApiServer.start();
		PackageManager pm = app.getPackageManager();
		// Grants every permission the manifest requests, as an install would, so the app's
		// permission checks pass.
		shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// Background tasks run on threads of the host, which waits for them before showing a screen.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					// Decremented in finally so a task that throws still ends settle's wait.
					running.decrementAndGet();
				}
			});
		});

		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		Activity activity = launch(launch);
		// Each launched activity may start the next one; getNextStartedActivity takes it from that
		// activity's shadow, and null ends the chain. Only starts made by the latest activity are
		// read.
		while (true) {
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next == null) break;
			System.out.println("-- it opens " + next.getComponent().getClassName());
			activity = launch(next);
		}
		// Stops the pool from taking new tasks; shutdown does not wait for tasks that are still
		// running.
		background.shutdown();
	}

	private Activity launch(Intent intent) throws Exception {
		// Resolves the activity class by the name in the intent's explicit component; asSubclass
		// throws ClassCastException if that class is not an Activity.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup drives the activity through create, start, postCreate, resume and visible, so the
		// screen is laid out before it is printed.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		System.out.println("== " + cls.getSimpleName());
		print(activity.findViewById(android.R.id.content), "");
		// Only the most recent dialog is checked, and only while it is showing, so a dismissed
		// dialog prints nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("[dialog] " + shadowOf(dialog).getMessage());
		return activity;
	}

	/** Runs the services the app started and waits for its background work. */
	private void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		do {
			// The short pause gives just-submitted background tasks time to post their results
			// before the looper is idled.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Intent service;
			// Services started while other services are being started are drained in the same
			// pass; each one is created and started with flags and start id 0.
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(cls, service).create().startCommand(0, 0);
			}
		} while (running.get() > 0);
		// A last idle runs whatever the final task posted after the loop's own idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Prints the view tree depth first, two spaces deeper per level: the class name, the resource
	 * entry name of the id (the content frame's id is left out), quoted text for any TextView
	 * including Button, and the visibility unless visible. Example: one level down, a Button with
	 * id ok and text OK that is gone prints '  Button #ok "OK" (gone)'.
	 */
	private void print(View view, String indent) {
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID && view.getId() != android.R.id.content)
			line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
		if (view instanceof TextView)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		if (view.getVisibility() != View.VISIBLE)
			line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}

/*
 * Installs itself as the process-wide uncaught-exception handler, then sets up leak detection,
 * preferences, remote config and Twitter, skipping all of that inside LeakCanary's analyzer
 * process. A crash is written into preferences as a text report before being passed to the
 * previous default handler, so the report outlives the process. sendErrorReportIfExists later
 * reads that stored report, deletes it and posts it from a background thread.
 */
package com.dalvavan.android.app;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.Misc;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.Twitter;
import com.squareup.leakcanary.LeakCanary;

@SuppressWarnings("unused")
public class BarzApplication extends MultiDexApplication implements Thread.UncaughtExceptionHandler {

	private static final String ERROR_KEY = "errorloggingkey";

	public static final boolean DEBUG=false;

	/**
	 * Read when the instance is constructed, which is before onCreate replaces the default, so
	 * this holds the earlier handler that uncaughtException forwards to.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void onCreate() {
		super.onCreate();

		Thread.setDefaultUncaughtExceptionHandler(this);

		// This process is dedicated to LeakCanary for heap analysis.
		// You should not init your app in this process.
		if (LeakCanary.isInAnalyzerProcess(this)) {
			return;
		}
		LeakCanary.install(this);
		Prefs.initPrefs(this);
		FirebaseConfig.config(this);

		Twitter.initTwitter(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The header names only the top frame; the full trace is appended below it through
		// Misc.getStackTrace.
		StackTraceElement element = ex.getStackTrace()[0];

		String errorReport = "Unhandled exception: " +
				"\nClassname: " + element.getClassName() +
				"\nMethod name: " + element.getMethodName() +
				"\nLine number: " + element.getLineNumber() +
				"\n\n Stack trace:\n\n" +
				Misc.getStackTrace(ex);
		// Persisted before forwarding because the default handler normally ends the process, which
		// would lose anything kept only in memory.
		Prefs.setPref(ERROR_KEY, errorReport, true);
		defaultHandler.uncaughtException(thread, ex);
	}

	public static void sendErrorReportIfExists(final Context context) {
		final String errorReport = Prefs.getString(ERROR_KEY);
		if(Strings.isNotEmpty(errorReport)) {
			// The key is removed before the post thread starts, so later calls do not send the
			// same report again.
			Prefs.removePref(ERROR_KEY);
			new Thread() {
				@Override
				public void run() {
					Api.postException(context, errorReport);
				}
			}.start();
		}
	}
}

/*
 * Launches CordovaApp through its lifecycle under Robolectric, waits for the install conversion it
 * starts, then checks which page the web view loaded and that the sent flag was saved.
 */
package com.Company.hungryHaven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

	@Test
	public void startLoadsThePageAndSendsTheInstallConversion() throws Exception {
		// setup() takes the activity through create, start and resume.
		CordovaApp app = Robolectric.buildActivity(CordovaApp.class).setup().get();
		// AsyncTask runs its tasks one after another: this waits for the conversion to finish.
		FutureTask<Void> after = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(30, TimeUnit.SECONDS);

		// CordovaActivity gives its web view the id 100.
		CordovaWebView webView = (CordovaWebView) app.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", Shadows.shadowOf(webView).getLastLoadedUrl());
		// The flag in the conversions' preferences file shows the install conversion was recorded
		// as sent during startup.
		assertTrue(app.getSharedPreferences(CakeMobileConversions.PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean("hasSentAlready", false));
	}

}

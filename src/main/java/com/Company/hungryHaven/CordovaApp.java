/*
 * Launches the Cordova web view, requests an install conversion through the tracking helper, then
 * loads the start page.
 */
package com.Company.hungryHaven;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();

		String cakeUrl = "http://tracking.example/p.ashx?o=3670&t=&ip=";
		CakeMobileConversions conversions = new CakeMobileConversions(cakeUrl, getApplicationContext());
		// With DEBUG false, the helper sends only when online and no earlier send is recorded in
		// its preferences.
		conversions.setDebugMode(BuildConfig.DEBUG);
		conversions.sendInstallConversion();

        loadUrl(launchUrl);
    }
}

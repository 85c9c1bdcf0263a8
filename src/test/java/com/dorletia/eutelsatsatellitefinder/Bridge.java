package com.dorletia.eutelsatsatellitefinder;

import android.app.Activity;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

/**
 * Calls the app's plugins as the page's cordova.js does: through the prompt bridge of Cordova's
 * web view in the running activity.
 */
public class Bridge {

	private static final String PAGE = "file:///android_asset/www/index.html";

	private final WebView webView;
	private final String secret;

	public Bridge(Activity activity) {
		webView = activity.findViewById(100);
		secret = prompt("", "gap_init:0");
	}

	/** Runs service.action with the JSON array args and returns Cordova's queued answers. */
	public String exec(String service, String action, String args) {
		return prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"" + service + "1\"]");
	}

	/** Returns the answers that came later. */
	public String poll() {
		return prompt("", "gap_poll:" + secret);
	}

	private String prompt(String message, String defaultValue) {
		JsPromptResult result = new JsPromptResult(r -> {
		});
		webView.getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
		return result.getStringResult();
	}
}

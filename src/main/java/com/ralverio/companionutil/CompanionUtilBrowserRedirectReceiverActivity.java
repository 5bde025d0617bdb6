package com.ralverio.companionutil;

import android.os.Bundle;

/**
 * Receives the redirect from the browser.
 */
public class CompanionUtilBrowserRedirectReceiverActivity extends auth.ui.BrowserFallbackActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Adds nothing here; everything is left to the superclass onCreate.
		super.onCreate(savedInstanceState);
	}
}

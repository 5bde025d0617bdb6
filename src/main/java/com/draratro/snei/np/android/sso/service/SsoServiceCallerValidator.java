package com.draratro.snei.np.android.sso.service;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * This class includes validation rule of caller.
 * <p>To know more about your apps with permissions, see {@link #isNpSsoCookieShareAllowed(String, String)}.</p>
 *
 */
public class SsoServiceCallerValidator {
	//
	// NP.SSO Cookie share feature.
	//
	private static final List<Pair<String, String>> PLAYSTATION_APP_GROUP_FINGERPRINT_LIST = new ArrayList<Pair<String, String>>();
	static {
		// Every entry pairs an exact package name with a fingerprint. A caller passes only when
		// both values match the same entry.
		PLAYSTATION_APP_GROUP_FINGERPRINT_LIST.add(new Pair<String, String>("com.alvilia.psxandroid",               "AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
		PLAYSTATION_APP_GROUP_FINGERPRINT_LIST.add(new Pair<String, String>("com.ralverio.mobilemessenger",    "AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
		PLAYSTATION_APP_GROUP_FINGERPRINT_LIST.add(new Pair<String, String>("com.ralverio.mobilecommunity",    "AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
		PLAYSTATION_APP_GROUP_FINGERPRINT_LIST.add(new Pair<String, String>("com.ralverio.mobile2ndscreen",    "AC8E2694519FD54D3A3F92086B629DCA8FDFFE89"));
	}

	/**
	 * Verify whether the caller can access NP.SSO Cookie share feature.
	 *
	 * @param pkgname     Caller's package
	 * @param fingerprint Caller's fingerprint, compared case-insensitively.
	 * @return {@code true} if the package and fingerprint match an allowed entry, otherwise {@code false}.
	 */
	public boolean isNpSsoCookieShareAllowed(String pkgname, String fingerprint) {
		// Linear scan over a fixed list built once in the static block. The order of entries does
		// not affect the result.
		for (Pair<String, String> allowedRule : PLAYSTATION_APP_GROUP_FINGERPRINT_LIST) {
			// The package name must match exactly, while the fingerprint ignores case. A null
			// package name or fingerprint never matches.
			if (allowedRule.first.equals(pkgname) && allowedRule.second.equalsIgnoreCase(fingerprint)) {
				return true;
			}
		}

		// Unknown packages and mismatched fingerprints both fall through to here.
		return false;
	}
}

/*
 * Keeps, per package name, a set of upper-cased signature strings that callers are checked
 * against. addSignatures merges new signatures into a package's set, and isAllowedCaller tests
 * exact membership.
 */
package com.draratro.snei.np.android.sso.service;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CallerAllowList {

	private final Map<String, Set<String>> signaturesByPackage = new HashMap<String, Set<String>>();

	private void putSignatures(String packageId, Set<String> signatures) {
		signaturesByPackage.put(packageId, signatures);
	}
	
	/**
	 * If any entry is empty the whole call returns early and nothing is added. Entries are
	 * upper-cased with the default locale, while isAllowedCaller compares strings exactly as
	 * passed.
	 */
	public final void addSignatures(String packageId, Set<String> signaturesToAllow) {
		if (TextUtils.isEmpty(packageId) || (signaturesToAllow == null)) {
			return;
		}
		for (String sign : signaturesToAllow) {
			if (TextUtils.isEmpty(sign)) {
				return;
			}
		}

		Set<String> signatures = getSignatures(packageId);
		for (String sign : signaturesToAllow) {
			signatures.add(sign.toUpperCase(Locale.getDefault()));
		}
		
		putSignatures(packageId, signatures);
	}
	
	/**
	 * An unknown package gets a fresh empty set that is not stored; addSignatures stores it
	 * afterwards through putSignatures.
	 */
	public final Set<String> getSignatures(String packageId) {
		Set<String> signatures = signaturesByPackage.get(packageId);
		return (signatures != null) ? signatures : new HashSet<String>();
	}

	public final boolean isAllowedCaller(String callerPackage, String sign) {
		Set<String> signatures = getSignatures(callerPackage);
		return signatures.contains(sign);
	}

	public boolean checkCaller(String packageId, String sign) {
		return isAllowedCaller(packageId, sign);
	}	
}

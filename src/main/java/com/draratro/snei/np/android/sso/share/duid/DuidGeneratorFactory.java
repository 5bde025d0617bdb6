package com.draratro.snei.np.android.sso.share.duid;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A factory for a DUID generator.<br>
 * This class allow you to get a much better its generator to generate DUID than other, using
 * private, {@link #creators} and a public method {@link #newInstance(Context)}.
 *
 */
public class DuidGeneratorFactory {
	// DO NOT change the sequence of the creators array
	static private final DuidGeneratorInterface.Creator[] creators = new DuidGeneratorInterface.Creator[] {
		new FirstDuidGenerator.FirstDuidCreator(),
		new SecondDuidGenerator.SecondDuidCreator(),
		new ThirdDuidGenerator.ThirdDuidCreator()
	};

	/**
	 * Set by the first successful newInstance and returned from then on, whatever context later
	 * calls pass.
	 */
	static private DuidGeneratorInterface cachedInstance = null;

    /**
     * Returns the permissions required by the first creator supported on the device.
     */
	public static Set<String> getRequiredPermissions(Context context) {
		Set<String> requiredPermissions = new HashSet<String>();

		// Only the first creator supported on the device counts. The set stays empty if none is
		// supported or its permissions are null.
		for (DuidGeneratorInterface.Creator creator : creators) {
			// This checks isSupportedOnDevice, while newInstance checks isAvailable, so the
			// creator chosen here may differ.
			if (!creator.isSupportedOnDevice(context)) {
				continue;
			}
			final String[] permissions = creator.getRequiredPermissions();
			if (permissions != null) {
				requiredPermissions.addAll(Arrays.asList(permissions));
			}
			break;
		}
		return requiredPermissions;
	}

	public static DuidGeneratorInterface newInstance(Context context) {
		if (cachedInstance != null) {
			return cachedInstance;
		}

		// Earlier creators in the array win. A null result is not cached, so the search runs again
		// on the next call.
		for (DuidGeneratorInterface.Creator creator : creators) {
			if (creator.isAvailable(context)) {
				cachedInstance = creator.newInstance(context);
				return cachedInstance;
			}
		}
		return null;
	}
}

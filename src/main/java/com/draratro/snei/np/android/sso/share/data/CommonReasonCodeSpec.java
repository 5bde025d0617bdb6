/*
 * Holds a fixed table that maps reason codes to three properties: whether the authenticator
 * returns an intent, whether the code is a network error, and an authenticator error code. The
 * class initializer fills the static table through registerAll and register, and
 * lookupReasonCodeSpec reads it afterwards. Nothing shown writes to the table after class
 * initialization. Codes missing from the table yield a default spec with both flags false and -1.
 */
package com.draratro.snei.np.android.sso.share.data;

import android.util.SparseArray;

/**
 * Provides specification of reasonCode,<br>
 * including its Authenticator Error code.
 */
public class CommonReasonCodeSpec {
	/**
	 * Keyed by the int reason code; 256 is only an initial capacity, and the array grows as
	 * register adds more entries.
	 */
	private static final SparseArray<CommonReasonCodeSpec> specs = new SparseArray<CommonReasonCodeSpec>(
			256);

	private final int reasonCode;
	private final boolean returnIntentInAuthenticator;
	private final boolean networkError;

	/**
	 * This is -1 in every entry but one, and lookups of unregistered codes also get -1.
	 */
	private final int authenticatorErrorCode;

	/** Pick up the specification for reasonCode */
	public static CommonReasonCodeSpec lookupReasonCodeSpec(final int reasonCode) {
		// SparseArray.get returns null for an unknown key, which selects the default below.
		final CommonReasonCodeSpec spec = specs.get(reasonCode);
		// The default is built on each call and not stored, so two lookups of the same unknown
		// code return distinct objects with equal values.
		return spec == null ? new CommonReasonCodeSpec(reasonCode, false,
				false, -1) : spec;
	}

	static {
		// This block must stay below the specs declaration: static initializers run in source
		// order, so moving it above would call register while specs is still null and fail class
		// initialization.
		registerAll();
	}

	/**
	 * Public, so callers can build specs that are not in the table; such objects are not added to
	 * it.
	 */
	public CommonReasonCodeSpec(final int reasonCode,
			final boolean returnIntentInAuthenticator, final boolean isNetworkError,
			final int authenticatorErrorCode) {
		this.reasonCode = reasonCode;
		this.returnIntentInAuthenticator = returnIntentInAuthenticator;
		this.networkError = isNetworkError;
		this.authenticatorErrorCode = authenticatorErrorCode;
	}

	/**
	 * Comes from the stored spec or from the default, so it is false for any code not registered
	 * with true.
	 */
	public boolean isReturnIntentInAuthenticator() {
		return returnIntentInAuthenticator;
	}

	public boolean isNetworkError() {
		return networkError;
	}

	public int getAuthenticatorErrorCode() {
		return authenticatorErrorCode;
	}

	private static void register(final int reasonCode,
			final boolean returnIntentInAuthenticator,
			final boolean isNetworkError, final int authenticatorErrorCode) {
		// put replaces any existing entry for the key, so if a code were registered twice the
		// later call would win.
		specs.put(reasonCode, new CommonReasonCodeSpec(reasonCode,
				returnIntentInAuthenticator, isNetworkError, authenticatorErrorCode));
	}

	/**
	 * Register each ReasonCodeSpec
	 */
	private static void registerAll() {

		// This block of twelve codes, like the twelve-code block further down, is flagged only as
		// network errors.
		register(-2147418111, false, true, -1);
		register(-2147418110, false, true, -1);
		register(-2147418109, false, true, -1);
		register(-2147418108, false, true, -1);
		register(-2147418107, false, true, -1);
		register(-2147418096, false, true, -1);
		register(-2147418080, false, true, -1);
		register(-2147418079, false, true, -1);
		register(-2147418078, false, true, -1);
		register(-2147418077, false, true, -1);
		register(-2147418076, false, true, -1);
		register(-2147417857, false, true, -1);

		// In this range only one code is a network error; the rest differ only in whether the
		// authenticator returns an intent.
		register(-2147352575, false, false, -1);
		register(-2147352574, false, false, -1);
		register(-2147352573, true, false, -1);
		register(-2147287040, true, false, -1);
		register(-2147287039, false, false, -1);
		register(-2147287038, false, false, -1);
		register(-2147287036, false, false, -1);
		register(-2147287035, false, false, -1);
		register(-2147287020, true, false, -1);
		register(-2147287013, true, false, -1);
		register(-2147287012, true, false, -1);
		register(-2147287011, true, false, -1);
		register(-2147286990, false, false, -1);
		register(-2147286989, true, false, -1);
		register(-2147286976, true, false, -1);
		register(-2147286969, false, false, -1);
		register(-2147286957, false, false, -1);
		register(-2147286956, false, false, -1);
		register(-2147286940, true, false, -1);
		register(-2147286937, true, false, -1);
		register(-2147282945, false, false, -1);
		register(-2147282943, false, false, -1);
		register(-2147282942, false, false, -1);
		register(-2147282941, false, false, -1);
		register(-2147282940, false, false, -1);
		register(-2147282939, false, false, -1);
		register(-2147282938, false, false, -1);
		register(-2147282937, false, false, -1);
		register(-2147282936, false, false, -1);
		register(-2147282935, false, false, -1);
		register(-2147282926, false, false, -1);
		register(-2147282924, true, false, -1);
		register(-2147282910, false, false, -1);
		register(-2147282908, false, false, -1);
		register(-2147282905, true, false, -1);
		register(-2147282893, false, false, -1);
		register(-2147282892, false, false, -1);
		register(-2147282890, false, false, -1);
		register(-2147282889, true, false, -1);
		register(-2147282888, false, false, -1);
		register(-2147282887, false, false, -1);
		register(-2147282885, true, false, -1);
		register(-2147282881, true, false, -1);
		register(-2147282880, false, false, -1);
		register(-2147282879, true, false, -1);
		register(-2147282878, true, false, -1);
		register(-2147282877, false, false, -1);
		register(-2147282876, true, false, -1);
		register(-2147282875, true, false, -1);
		register(-2147282874, false, false, -1);
		// One of the values that CommonReasonCode.isUserCancel and shouldReplaceToUserCanceled
		// both test; it is registered with no flags set.
		register(-2147282870, false, false, -1);
		register(-2147282869, true, false, -1);
		register(-2147282868, true, false, -1);
		register(-2147282867, true, false, -1);
		register(-2147282866, false, false, -1);
		register(-2147282865, false, false, -1);
		register(-2147282864, true, false, -1);
		register(-2147282831, false, false, -1);
		register(-2147282830, false, false, -1);
		register(-2147282829, true, false, -1);
		register(-2147282824, false, false, -1);
		register(-2147282818, true, false, -1);
		register(-2146238464, false, false, -1);
		register(-2146238363, false, false, -1);
		// The only network-error entry among these codes.
		register(-2146238362, false, true, -1);
		register(-2146238361, false, false, -1);
		register(-2146238360, false, false, -1);
		register(-2146238359, false, false, -1);
		// Also tested by both cancel checks in CommonReasonCode, and it likewise carries no flags.
		register(-2146238358, false, false, -1);
		register(-2146237465, false, false, -1);

		register(-2147024895, false, true, -1);
		register(-2147024894, false, true, -1);
		register(-2147024893, false, true, -1);
		register(-2147024892, false, true, -1);
		register(-2147024891, false, true, -1);
		register(-2147024880, false, true, -1);
		register(-2147024864, false, true, -1);
		register(-2147024863, false, true, -1);
		register(-2147024862, false, true, -1);
		register(-2147024861, false, true, -1);
		register(-2147024860, false, true, -1);
		register(-2147024641, false, true, -1);
		register(-2146959359, false, false, -1);
		register(-2146959358, false, false, -1);
		register(-2146893823, false, false, -1);
		// In this run the network flag is set on some codes and not on others, so each entry must
		// be checked on its own.
		register(-2146828287, false, true, -1);
		register(-2146828286, false, false, -1);
		register(-2146828285, false, true, -1);
		register(-2146828284, false, true, -1);
		register(-2146828283, false, false, -1);
		register(-2146828282, false, true, -1);
		register(-2146828281, false, false, -1);
		register(-2146828160, true, false, -1);
		register(-2146828159, true, false, -1);
		register(-2146762751, false, false, -1);
		register(-2146697215, false, false, -1);
		register(-2146697214, false, false, -1);
		register(-2146697213, false, false, -1);
		register(-2146631679, false, false, -1);
		register(-2146631678, false, false, -1);
		register(-2146631677, false, true, -1);
		register(-2146631676, false, true, -1);
		register(-2146631675, false, false, -1);
		register(-2146631674, false, false, -1);
		register(-2146631673, false, true, -1);
		register(-2146631672, false, true, -1);
		register(-2146631671, false, true, -1);
		register(-2146631664, false, false, -1);
		register(-2146631663, false, true, -1);
		register(-2146631662, false, false, -1);
		register(-2146631661, false, false, -1);
		register(-2146631660, false, false, -1);
		register(-2146631659, false, false, -1);
		register(-2146631551, false, true, -1);
		register(-2146631550, false, true, -1);
		register(-2146631549, false, true, -1);
		register(-2146631548, false, true, -1);
		register(-2146631547, false, true, -1);
		register(-2146631546, false, true, -1);
		register(-2146631545, false, true, -1);
		register(-2146566143, false, false, -1);
		register(-2146565889, false, false, -1);
		// The only entry with an authenticator error code other than -1;
		// CommonReasonCode.isUserCancel also matches this code, but shouldReplaceToUserCanceled
		// does not.
		register(-2146500607, false, false, 4);
		register(-2146435071, true, false, -1);
		register(-2146435070, false, false, -1);
		register(-2146369535, false, false, -1);
		register(-2146369534, false, false, -1);
		register(-2146369533, false, false, -1);
		register(-2146369532, false, false, -1);
		register(-2146369531, false, false, -1);
		register(-2146369530, false, false, -1);
		register(-2146369529, false, false, -1);
		register(-2146303999, false, false, -1);
		register(-2146303998, false, false, -1);
		register(-2146303997, false, false, -1);
		register(-2146303996, false, false, -1);
		register(-2131755007, false, true, -1);
		register(-2131755006, false, false, -1);
		register(-2131755005, false, false, -1);
		register(-2131755004, true, false, -1);

		// Registered with all defaults, so its lookup result matches that of an unregistered code,
		// except that the same stored instance is returned each time.
		register(-1895825153, false, false, -1);

	}

}

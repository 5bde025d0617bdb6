/*
 * Tracks account changes made by other apps through persisted values and reports them as a
 * validation state. dispatchAccountChangeIntent maps broadcast actions to event ids 1 to 3. It
 * stores the id and an updated flag unless the caller uid is this app's own, then tells every
 * registered listener. validateSsoState later reads the stored id and maps it to 0, 1 or 2. A
 * successful sign-in or sign-out resets the stored id to 0, while this class only ever writes the
 * updated flag as true.
 */
package com.draratro.sie.tesseract.ls.client;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.sie.tesseract.persistent.PersistentInfo;
import com.draratro.sie.tesseract.provider.SigninUserUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SsoStateManager {
    public static SsoStateManager getInstance() {
        return sSsoStateManager;
    }

    public boolean isAccountUpdatedByExternalApp(Context context) {
        return getAccountUpdatedByExternalApp(context);
    }

    public int validateSsoState(Context context) {
        // A missing or non-numeric stored value falls back to 0 through toInteger, which reports
        // the valid state.
        int changeEventId = getAccountChangeEventByExternalApp(context);

        int validationState;

        // Example: ACCOUNT_ADDED stores 1 and ACCOUNT_CHANGED stores 2, and both report 1;
        // ACCOUNT_REMOVED stores 3 and reports 2; 0 or any other number reports 0.
        switch (changeEventId) {
            case 1:
            case 2:
                // account mismatch
                validationState = 1;
                break;

            case 3:
                // account removed
                validationState = 2;
                break;

            default:
                // valid
                validationState = 0;
                break;
        }

        return validationState;
    }

    public void dispatchSignInResult(Context context, Bundle resultBundle) {
        // A missing key counts as failure, so the stored event stays and validateSsoState keeps
        // reporting it.
        boolean isSuccessful = resultBundle.getBoolean(
                AccountManager.KEY_BOOLEAN_RESULT, false);

        if (isSuccessful) {
            clearAccountChangeEventByExternalApp(context);
        }
    }

    public void dispatchSignOutResult(Context context, boolean isSuccessful) {
        if (isSuccessful) {
            clearAccountChangeEventByExternalApp(context);
        }
    }

    /**
     * Package-private entry point for account broadcasts; an unrecognized action returns before
     * anything is stored or any listener is called.
     */
    void dispatchAccountChangeIntent(Context context, Intent intent) {
        final int changeEventId;

        switch (intent.getAction()) {
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED":
                changeEventId = 1;
                break;

            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED":
                changeEventId = 2;
                break;

            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED":
                changeEventId = 3;

                // fail safe for withdrawal event
                new SigninUserUtil(context.getContentResolver()).putOnlineId(null);

                break;

            default:
                return;
        }

        // If the extra is absent, getInt returns 0, and that 0 is compared with this app's uid.
        if (isMyUid(context, intent.getExtras().getInt("callerUid"))) {
            // ignore changes trigger by my uid
            clearAccountChangeEventByExternalApp(context);
        } else {
            putAccountChangeEventByExternalApp(context, changeEventId);
            putAccountUpdatedByExternalApp(context, true);
        }

        // Listeners hear about every recognized action, including one caused by this app whose
        // stored event was just cleared.
        for (AccountChangeListener listener : mAccountChangeListeners) {
            listener.onAccountChange(changeEventId);
        }
    }

    public void addAccountChangeListener(AccountChangeListener listener) {
        mAccountChangeListeners.add(listener);
    }

    private static final SsoStateManager sSsoStateManager = new SsoStateManager();

    /**
     * Copy-on-write, so a listener can be added while a dispatch loop is iterating without a
     * ConcurrentModificationException.
     */
    private List<AccountChangeListener> mAccountChangeListeners = new CopyOnWriteArrayList<>();

    private static boolean isMyUid(Context context, int callerUid) {
        return callerUid == context.getApplicationInfo().uid;
    }

    /**
     * Example: "3" gives 3, while null or "abc" makes Integer.parseInt throw NumberFormatException
     * and gives defaultInt.
     */
    private static int toInteger(String str, int defaultInt) {
        int intVal;

        try {
            intVal = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            intVal = defaultInt;
        }

        return intVal;
    }

    private void clearAccountChangeEventByExternalApp(Context context) {
        putAccountChangeEventByExternalApp(context, 0);
    }

    private boolean getAccountUpdatedByExternalApp(Context context) {
        // Boolean.parseBoolean returns false for null or for any text other than "true" in any
        // case, so an unset flag reads as false.
        return Boolean.parseBoolean(PersistentInfo.INSTANCE.getPersistentData(
                context, "perfer_com.alvilia.psxandroid.account", "account_updated"));
    }

    private void putAccountUpdatedByExternalApp(Context context, boolean updated) {
        PersistentInfo.INSTANCE.setPersistentData(
                context, String.valueOf(updated), "perfer_com.alvilia.psxandroid.account", "account_updated");
    }

    private int getAccountChangeEventByExternalApp(Context context) {
        String intStr = PersistentInfo.INSTANCE.getPersistentData(
                context, "perfer_com.alvilia.psxandroid.account", "account_change_event_by_external_app");
        return toInteger(intStr, 0);
    }

    private void putAccountChangeEventByExternalApp(Context context, int eventId) {
        PersistentInfo.INSTANCE.setPersistentData(
                context, String.valueOf(eventId), "perfer_com.alvilia.psxandroid.account",
                "account_change_event_by_external_app");
    }

    public interface AccountChangeListener {

        void onAccountChange(int eventId);

    }
}

/*
 * Records account add, change and remove broadcasts in the app's package-named SharedPreferences
 * and reports them as an SSO validation state. dispatchEvent maps an intent action to an event
 * number. It stores that number when another uid caused the change, or clears it when this app
 * did, and then notifies every listener. getSsoState later reads the number back, and
 * clearStoredEvent resets it to 0 once the app signs in again itself. One process-wide instance
 * holds the listener list, while the preference name and its lock are static.
 */
package com.draratro.sie.mps.rn.account.ls.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountEventStore {

    private static final AccountEventStore INSTANCE = new AccountEventStore();

    public interface AccountEventListener {
        void onAccountEvent(int event, boolean affectsSsoState);
    }

    /**
     * Computed on first use, then cached for every later call; reads and writes happen under lock.
     */
    private static String prefsName;
    private static Object lock = new Object();

    /**
     * Both branches build the package name plus "_preferences". The name is set only while it is
     * empty, so the first caller's context fixes it for the process.
     */
    private static SharedPreferences getPreferences2(Context context) {
        synchronized (lock) {
            if (TextUtils.isEmpty(prefsName)) {
                if (context instanceof Activity) {
                    // use application package based shared preference, same as non-Activity callers
                    prefsName = context.getPackageName() + "_preferences";
                } else {
                    // use application package based shared preference
                    String fileBaseName = context.getPackageName() + "_preferences";
                    prefsName = fileBaseName;
                }
            }
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
    }

    private static boolean isOwnUid(Context context, int callerUid) {
        int uid = context.getApplicationInfo().uid;
        return callerUid == uid;
    }

    private static final String KEY_ACCOUNT_CHANGE_EVENT = "account_change_event_by_external_app";

    private List<AccountEventListener> listeners = new CopyOnWriteArrayList<AccountEventListener>();

    public static AccountEventStore getInstance() {
        return INSTANCE;
    }

    /**
     * commit() writes synchronously, so a getSsoState call made right after this returns already
     * sees the new value.
     */
    private void storeEvent(Context context, int event) {
        SharedPreferences pref = getPreferences2(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_ACCOUNT_CHANGE_EVENT, event);
        edit.commit();
    }

    private int getStoredEvent(Context context) {
        SharedPreferences sp = getPreferences2(context);
        return sp.getInt(KEY_ACCOUNT_CHANGE_EVENT, 0);
    }

    public void clearStoredEvent(Context context) {
        storeEvent(context, 0);
    }

    /**
     * Unknown actions return before the store or the listeners are touched. The store is updated
     * before listeners run, so a listener that calls getSsoState already sees this event.
     */
    void dispatchEvent(Context context, Intent intent) {
        final int event;
        switch (intent.getAction()) {
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED":
                event = 2;
                break;
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED":
                event = 1;
                break;
            case "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED":
                event = 3;
                break;
            default:
                return;
        }
        Bundle bundle = intent.getExtras();
        // Bundle.getInt yields 0 when the key is absent.
        int callerUid = bundle.getInt("callerUid");
        boolean ownAction = isOwnUid(context, callerUid);
        if (ownAction) {
            clearStoredEvent(context);
        } else {
            storeEvent(context, event);
        }

        for (AccountEventListener listener : listeners) {
            listener.onAccountEvent(event, ownAction);
        }
    }

    /**
     * @return 0 if the SSO state is valid.<br>
     * 1 if the SSO state is invalid because an account was added or changed by another app.<br>
     * 2 if the SSO state is invalid because the account was removed by another app.
     */
    public int getSsoState(Context context) {
        // ACCOUNT_ADDED (stored 1) and ACCOUNT_CHANGED (stored 2) both give 1, and ACCOUNT_REMOVED
        // (stored 3) gives 2. A stored 0, or any other number, gives 0. These values match the
        // validation constants the module exports.
        int event = getStoredEvent(context);
        switch (event) {
            case 1:
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 0;
        }
    }
}

/*
 * A bound service that keeps a list of callbacks and turns commands into callback events. Clients
 * bind through onBind, get the service from the returned binder, and register callbacks.
 * dispatchEvent passes a TERMINATE command on to every registered callback and returns a new
 * CommandResponse as an array. Every read and write of the list is synchronized on the list
 * itself.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alvilia.psxandroid.util.Logger;

import java.util.ArrayList;

public class SecondScreenService extends Service implements ISecondScreenService {

    private static final String LOG_TAG = SecondScreenService.class.getSimpleName();
    /**
     * Duplicates are allowed. A callback registered twice receives each event twice, and one
     * unregister removes only one entry.
     */
    private final ArrayList<SecondScreenCallback> callbacks = new ArrayList<>();

    @Override
    public void registerCallback(SecondScreenCallback secondScreenCallback) {
        Logger.debug(LOG_TAG, "ISecondScreenCallback registerCallback start");
        synchronized (callbacks) {
            callbacks.add(secondScreenCallback);
            int count = callbacks.size();
            Logger.info(LOG_TAG, "ISecondScreenCallback registerCallback[" + count + "]");
        }
    }

    @Override
    public void unregisterCallback(SecondScreenCallback secondScreenCallback) {
        Logger.debug(LOG_TAG, "ISecondScreenCallback unregisterCallback start");
        synchronized (callbacks) {
            callbacks.remove(secondScreenCallback);
            int count = callbacks.size();
            Logger.info(LOG_TAG, "ISecondScreenCallback unregisterCallback[" + count + "]");
        }
    }

    @Override
    public String[] dispatchEvent(ServiceCommand serviceCommand, Object obj) {
        Logger.info(LOG_TAG, "ISecondScreenCallback.serviceCommand[" + serviceCommand + "]");
        CommandResponse commandResponse = new CommandResponse();
        // Only TERMINATE has an effect. Any other command returns the response without notifying
        // anyone.
        switch (serviceCommand) {
            case TERMINATE:
                notifyCallbacks(SecondScreenCallback.CallbackEvent.TERMINATE, null);
                break;
            default:
        }
        return commandResponse.toArray();
    }

    private void notifyCallbacks(SecondScreenCallback.CallbackEvent event, Object obj) {
        synchronized (callbacks) {
            // Callbacks run on the caller's thread while the lock is held. Because the lock is
            // reentrant, a callback that registers or unregisters from onEvent changes the list
            // mid-loop and throws ConcurrentModificationException.
            for (SecondScreenCallback callback : callbacks) {
                callback.onEvent(event, obj);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(LOG_TAG, "onBind");
        // Each bind gets a new binder. getService is package-private, so only classes in this
        // package can reach the service through it.
        return new SecondScreenServiceBinder();
    }

    public class SecondScreenServiceBinder extends Binder {
        ISecondScreenService getService() {
            return SecondScreenService.this;
        }
    }
}

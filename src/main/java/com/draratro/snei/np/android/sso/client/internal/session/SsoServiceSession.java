/*
 * Runs blocking request-response exchanges with a remote service, either by launching an activity
 * or by calling the service's invoke over a binder connection. The session is its own
 * ServiceConnection and callback stub: each outgoing request carries an SsoServiceResponse
 * wrapping this object under key TnA, and the reply arrives in onResponse. All waiting and
 * signalling use one lock object, and onServiceConnected, onServiceDisconnected and onResponse
 * wake the waiting threads. invoke binds lazily, and close cancels any outstanding request and
 * unbinds.
 */
package com.draratro.snei.np.android.sso.client.internal.session;

import errors.AuthException;

import app.util.Logger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;

import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse;
import com.draratro.snei.np.android.sso.share.service.SsoServiceResponse;

public class SsoServiceSession extends ISsoServiceResponse.Stub implements ServiceConnection {
    private final Context context;
    private final Intent serviceIntent;

    /**
     * Guards the state fields below and is the monitor callers wait on; wait releases it so the
     * binder callbacks can enter.
     */
    private final Object lock;

    private ISsoService service = null;

    /**
     * Holds the request and response from the latest onResponse; responseReceived marks that
     * onResponse ran since the last resetResponse.
     */
    private Pair<Bundle, Bundle> pendingResult = null;
    /**
     * Copy of the info bundle returned by service.invoke, kept while a call is outstanding so that
     * close can cancel it.
     */
    private Bundle pendingRequest = null;
    /**
     * Set by either connection callback to end a wait; a disconnect sets it too, so waiters wake
     * up instead of blocking forever.
     */
    private boolean serviceReady = false;
    private boolean responseReceived = false;

    public SsoServiceSession(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
        this.lock = new Object();
    }

    private void resetResponse() {
        pendingResult = null;
        responseReceived = false;
    }

    private void setResponse(Pair<Bundle, Bundle> pendingResult) {
        this.pendingResult = pendingResult;
        this.responseReceived = true;
    }

    private Pair<Bundle, Bundle> getResponse() {
        return pendingResult;
    }

    private boolean hasResponse() {
        return responseReceived;
    }

    /**
     * With no bound service, this only clears the field. Otherwise, any outstanding request is
     * cancelled first: a RemoteException from cancel is ignored, pendingRequest is cleared
     * regardless, and then the binding is released.
     */
    public void close() {
        Logger.infoWithFormat("SsoServiceSession", "[%08X] close", hashCode());
        synchronized(lock) {
            if (null != service) {
                if (pendingRequest != null) {
                    try {
                        Logger.infoWithFormat("SsoServiceSession", "[%08X] close: Cancel incompleted service call.", hashCode());
                        service.cancel(pendingRequest);
                    } catch (RemoteException e) {
                    } finally {
                        pendingRequest = null;
                    }
                }
                context.unbindService(this);
            }
            service = null;
        }
    }

    protected Intent getServiceIntent() {
        return serviceIntent;
    }

    /**
     * Blocks the calling thread until onResponse arrives, then returns the response half of the
     * result. It neither binds nor checks the service connection.
     */
    public Bundle startServiceActivity(Activity activity, Intent intent) throws AuthException {
        try {
            Logger.infoWithFormat("SsoServiceSession", "[%08X] startServiceActivity:1", hashCode());
            if (activity == null)
                throw new IllegalArgumentException();

            if (intent == null)
                throw new IllegalArgumentException();

            Logger.infoWithFormat("SsoServiceSession", "[%08X] startServiceActivity:2", hashCode());

            Pair<Bundle, Bundle> pendingResult;

            synchronized (lock) {
                resetResponse();
                // The response is reset before the activity starts, so a reply left over from an
                // earlier call cannot satisfy this wait.
                intent.putExtra("TnA", new SsoServiceResponse(this));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    throw new AuthException(-2146369531, "start activity", e);
                }
                // Only onResponse ends this loop; a disconnect does not. The loop also guards
                // against spurious wakeups.
                while (!hasResponse())
                    lock.wait();

                pendingResult = getResponse();
            }

            Logger.infoWithFormat("SsoServiceSession", "[%08X] startServiceActivity:3", hashCode());

            if (pendingResult == null)
                throw new AuthException(-2146369532, "null response activity result");

            return pendingResult.second;
        } catch (InterruptedException e) {
            throw new AuthException(-2146500607, "interrupted", e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.infoWithFormat("SsoServiceSession", "[%08X] onServiceConnected", hashCode());
        synchronized (lock) {
            // The binder is kept only if it belongs to the intended component. serviceReady is set
            // either way, so invoke stops waiting and reports a null service on a mismatch.
            if (getServiceIntent().getComponent().equals(name))
                this.service = ISsoService.Stub.asInterface(service);

            this.serviceReady = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.infoWithFormat("SsoServiceSession", "[%08X] onServiceDisconnected", hashCode());
        synchronized (lock) {
            this.service = null;
            // Marks ready with a null service, so a thread waiting in invoke wakes and fails
            // rather than waiting forever.
            this.serviceReady = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onResponse(Bundle request, Bundle response) {
        Logger.infoWithFormat("SsoServiceSession", "[%08X] onResponse", hashCode());
        synchronized (lock) {
            setResponse(new Pair<>(request, response));
            lock.notifyAll();
        }
    }

    /**
     * Binds on first use, sends the request with this session's callback attached, and waits for
     * onResponse or a disconnect. Throws AuthException for a failed bind, no service, a missing
     * request id, a remote error, interruption or a null result.
     */
    public Bundle invoke(Bundle request) throws AuthException {
        try {
            ISsoService service = this.service;
            Logger.infoWithFormat("SsoServiceSession", "[%08X] invoke:1", hashCode());
            if (service == null) {
                synchronized (lock) {
                    serviceReady = false;
                    if (!context.bindService(getServiceIntent(), this, Context.BIND_AUTO_CREATE)) {
                        throw new AuthException(-2146369535, "bindService");
                    }
                    while (!serviceReady)
                        lock.wait();

                    service = this.service;

                    serviceReady = false;
                }
            }

            if (service == null)
                throw new AuthException(-2146369535, "null service");

            Logger.infoWithFormat("SsoServiceSession", "[%08X] invoke:2", hashCode());

            // The caller's bundle is copied, so adding the callback under TnA leaves the original
            // unchanged.
            Bundle internalRequest = new Bundle(request);
            internalRequest.putParcelable("TnA", new SsoServiceResponse(this));

            Pair<Bundle, Bundle> pendingResult;

            synchronized (lock) {
                // serviceReady is cleared so that only a disconnect during this call, not an
                // earlier connect, ends the wait below.
                serviceReady = false;
                pendingRequest = null;
                resetResponse();
                try {
                    Bundle requestInfo = service.invoke(internalRequest);
                    if (requestInfo == null)
                        throw new AuthException(-2146369534);

                    // A missing M8j reads as 0 and counts as failure, using the 9qz code when
                    // present.
                    int id = requestInfo.getInt("M8j", 0);
                    if (id == 0)
                        throw new AuthException(requestInfo.getInt("9qz", -2146369534), "no request id returned");

                    pendingRequest = new Bundle(requestInfo);
                } catch (RemoteException e) {
                    throw new AuthException(-2146369533, "invoke", e);
                }
                // Ends on a reply or a disconnect; after a disconnect no response is set, so the
                // null checks below throw.
                while (!serviceReady && !hasResponse())
                    lock.wait();

                // Cleared once the wait ends, so a later close does not try to cancel a finished
                // request.
                pendingRequest = null;
                pendingResult = getResponse();
            }

            Logger.infoWithFormat("SsoServiceSession", "[%08X] invoke:3", hashCode());

            if (pendingResult == null)
                throw new AuthException(-2146369532, "null response");

            Bundle response = pendingResult.second;
            if (response == null)
                throw new AuthException(-2146369532, "null response bundle");

            return response;
        } catch (InterruptedException e) {
            throw new AuthException(-2146500607, "interrupted", e);
        }
    }
}

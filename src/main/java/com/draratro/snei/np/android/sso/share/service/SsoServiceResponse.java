/*
 * Wraps an ISsoServiceResponse so it can travel inside a Parcel or Bundle. writeToParcel stores
 * only the callback's binder, and CREATOR turns the binder it reads back into an interface through
 * Stub.asInterface. onResult then forwards the request and result over that binder.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import app.util.Logger;

/**
 * The caller's callback, carried in a request or an Intent under "TnA"; the service or the
 * sign-in screen answers through it. A caller that has gone away is logged, not thrown.
 */
public class SsoServiceResponse implements Parcelable {
    private final ISsoServiceResponse response;

    public SsoServiceResponse(ISsoServiceResponse response) {
        this.response = response;
    }

    public void onResult(Bundle request, Bundle result) {
        try {
            // A RemoteException, as when the caller's process has died, is caught and logged, so
            // onResult returns normally.
            response.onResponse(request, result);
        } catch (RemoteException e) {
            Logger.warning("SsoServiceResponse", "caller gone: " + e);
        }
    }

    @Override
    public int describeContents() {
        // 0, because the parcel carries a binder and no file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(response.asBinder());
    }

    public static final Creator<SsoServiceResponse> CREATOR = new Creator<SsoServiceResponse>() {
        @Override
        public SsoServiceResponse createFromParcel(Parcel source) {
            // In the callback's own process, asInterface returns the original callback object;
            // anywhere else it returns a Proxy.
            return new SsoServiceResponse(ISsoServiceResponse.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public SsoServiceResponse[] newArray(int size) {
            return new SsoServiceResponse[size];
        }
    };
}

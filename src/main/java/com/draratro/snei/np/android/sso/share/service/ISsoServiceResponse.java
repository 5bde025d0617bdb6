/*
 * The one-way callback binder through which the SSO service returns an operation's request and
 * result, built on the same Stub and Proxy pattern as ISsoService. The Proxy writes both Bundles,
 * each after a presence flag, and sends them with FLAG_ONEWAY, so the sender does not wait for the
 * receiver. The Stub reads them back in the same order and calls onResponse.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The caller's callback binder (as the aidl tool writes it, one-way): the service hands it the
 * request and the result of an operation.
 */
public interface ISsoServiceResponse extends IInterface {
    void onResponse(Bundle request, Bundle response) throws RemoteException;

    abstract class Stub extends Binder implements ISsoServiceResponse {
        /**
         * Checked by enforceInterface on every incoming call, so both processes need the identical
         * string.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoServiceResponse";
        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISsoServiceResponse asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISsoServiceResponse) {
                return (ISsoServiceResponse) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onResponse) {
                data.enforceInterface(DESCRIPTOR);
                // The request is read before the response because that is the order the Proxy
                // writes them; changing one side alone swaps the two Bundles.
                Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                Bundle response = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // No reply is written, since one-way calls carry none.
                onResponse(request, response);
                return true;
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISsoServiceResponse {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResponse(Bundle request, Bundle response) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes request, then response, each as a 1 plus the Bundle, or as a lone 0
                    // when null.
                    for (Bundle b : new Bundle[]{request, response}) {
                        if (b != null) {
                            data.writeInt(1);
                            b.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                    }
                    // No reply Parcel is passed: FLAG_ONEWAY returns once the transaction is sent,
                    // and an exception in the receiver's onResponse never reaches this caller.
                    remote.transact(TRANSACTION_onResponse, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}

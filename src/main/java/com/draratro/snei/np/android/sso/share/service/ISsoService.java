/*
 * The two-call binder interface of the SSO service, with its Stub and Proxy marshalling. A client
 * wraps the service's IBinder with Stub.asInterface: in the same process it gets the service
 * object itself, elsewhere a Proxy that writes each Bundle into a Parcel and calls transact. On
 * the service side, onTransact reads the Bundle back, calls invoke or cancel on the
 * implementation, and writes the result. Both sides have to agree on the descriptor, the
 * transaction codes and the write order: an interface token, then a 1/0 presence flag before each
 * Bundle.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The SSO service's binder interface (as the aidl tool writes it): invoke starts an operation and
 * answers {"M8j": request id} at once, the result arriving later through the request's "TnA"
 * callback; cancel releases the request of that id.
 */
public interface ISsoService extends IInterface {
    Bundle invoke(Bundle payload) throws RemoteException;

    boolean cancel(Bundle payload) throws RemoteException;

    abstract class Stub extends Binder implements ISsoService {
        /**
         * Written as the interface token on every call and checked by enforceInterface, so both
         * processes need the identical string.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.sso.share.service.ISsoService";
        /**
         * Codes are positional: invoke is the first call code and cancel the next, and both
         * processes have to use the same numbering.
         */
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface in the same
            // process returns it without a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISsoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the Stub only when the binder lives in this process; for
            // a remote binder it gives null, and a Proxy is made.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ISsoService) {
                return (ISsoService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_invoke || code == TRANSACTION_cancel) {
                data.enforceInterface(DESCRIPTOR);
                // A 0 flag means the caller sent a null Bundle.
                Bundle payload = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                // The exception header is written before the value because the Proxy's
                // readException consumes it before reading the result.
                reply.writeNoException();
                if (code == TRANSACTION_invoke) {
                    Bundle result = invoke(payload);
                    if (result != null) {
                        // A 1 flag comes before a non-null result; a null result is sent as a lone
                        // 0.
                        reply.writeInt(1);
                        result.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                } else {
                    // The boolean travels as an int, 1 for true.
                    reply.writeInt(cancel(payload) ? 1 : 0);
                }
                return true;
            }
            // INTERFACE_TRANSACTION asks for the descriptor, as getInterfaceDescriptor does from
            // the other side.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Any other code gets Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISsoService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The Proxy hands out the remote binder, while the Stub returns itself.
                return remote;
            }

            /**
             * Shared by both calls. It sends the payload and returns the reply positioned after
             * the exception header, and the caller owns the returned reply and recycles it.
             */
            private Parcel call(int code, Bundle payload) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (payload != null) {
                        data.writeInt(1);
                        payload.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    remote.transact(code, data, reply, 0);
                    // readException rethrows an exception that the service side wrote into the
                    // reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never receives it;
                    // the finally block recycles data on every path.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Bundle invoke(Bundle payload) throws RemoteException {
                Parcel reply = call(TRANSACTION_invoke, payload);
                try {
                    // Mirrors the Stub's write: a flag, then the Bundle, with 0 meaning null.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // The reply is recycled after reading, whether or not createFromParcel threw.
                    reply.recycle();
                }
            }

            @Override
            public boolean cancel(Bundle payload) throws RemoteException {
                Parcel reply = call(TRANSACTION_cancel, payload);
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}

/*
 * Defines a one-method Binder contract that asks whether the device is an emulator, plus the two
 * ends that carry it between processes. A service returns a Stub subclass from onBind; a client
 * passes the IBinder it receives to asInterface and gets back either that same object or a Proxy.
 * The Proxy writes the interface token, sends transaction code 1 and reads back an exception
 * status and then an int. On the stub side, onTransact checks the token, calls isEmulator and
 * writes those two values in the same order.
 */
package com.t4f.sdk.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IEmulatorCheckAidlInterface extends android.os.IInterface {
    public static final String DESCRIPTOR = "com.t4f.sdk.device.IEmulatorCheckAidlInterface";

    public boolean isEmulator() throws RemoteException;

    public static abstract class Stub extends Binder implements IEmulatorCheckAidlInterface {

        static final int TRANSACTION_isEmulator = 1;

        public Stub() {
            this.attachInterface(this, "com.t4f.sdk.device.IEmulatorCheckAidlInterface");
        }

        public static IEmulatorCheckAidlInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // In the same process the binder is the stub itself, so calls skip parceling.
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (localInterface != null && localInterface instanceof IEmulatorCheckAidlInterface) {
                return (IEmulatorCheckAidlInterface) localInterface;
            }
            return new Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _result;
            // Codes 1 through 16777215 must carry the matching token; enforceInterface throws
            // SecurityException on a mismatch.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.t4f.sdk.device.IEmulatorCheckAidlInterface");
            }

            // For this code the stub answers with its descriptor and does not dispatch.
            if (code == 1598968902) {
                reply.writeString("com.t4f.sdk.device.IEmulatorCheckAidlInterface");
                return true;
            } else {
                switch (code) {

                    case 1:
                        _result = this.isEmulator();
                        reply.writeNoException();
                        // The boolean crosses as 1 or 0, read back by the proxy's readInt() != 0.
                        reply.writeInt(_result ? 1 : 0);
                        return true;

                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IEmulatorCheckAidlInterface {
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.t4f.sdk.device.IEmulatorCheckAidlInterface";
            }

            @Override
            public boolean isEmulator() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean _result;
                try {
                    parcel.writeInterfaceToken("com.t4f.sdk.device.IEmulatorCheckAidlInterface");
                    this.mRemote.transact(Stub.TRANSACTION_isEmulator, parcel, reply, 0);
                    // Rethrows any exception the remote side wrote in place of writeNoException.
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    parcel.recycle();
                }

                return _result;
            }
        }
    }

    class Default implements IEmulatorCheckAidlInterface {

        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public boolean isEmulator() throws RemoteException {
            return false;
        }
    }


}

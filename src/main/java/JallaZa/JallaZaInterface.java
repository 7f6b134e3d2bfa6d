/*
 * Defines a Binder IPC contract with one call that sends a string and gets a string back. Stub is
 * the receiving side: it unpacks each incoming transaction in onTransact and hands the string to
 * the subclass's getDetailsForInstruments. asInterface gives callers either the local Stub or a
 * Proxy that packs the argument into a Parcel, sends it, and reads the reply. The Proxy falls back
 * to a static default implementation when the transaction is not handled.
 */
package JallaZa;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface class for JallaZa service AIDL
 */
public interface JallaZaInterface extends IInterface
{
    abstract class Stub extends Binder implements JallaZaInterface {
        private static final String DESCRIPTOR = "JallaZa.JallaZaInterface";
        /**
         * Proxy sends this code and onTransact switches on it, so both sides must use the same
         * value.
         */
        static final int TRANSACTION_getDetailsForInstruments = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering here lets queryLocalInterface in the same process return this object, so
            // asInterface can skip the Proxy and its parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static JallaZaInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            // A non-null result means the service lives in this process. A null result means the
            // binder is remote, and it gets wrapped in a Proxy.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return ((iInterface == null) || !(iInterface instanceof JallaZaInterface)) ?
                    new JallaZaInterface.Stub.Proxy(binder) : (JallaZaInterface) iInterface;
        }

        public static boolean setDefaultImpl(JallaZaInterface impl) {
            // Only one user of this interface can use this function
            // at a time. This is a heuristic to detect if two different
            // users in the same process use this function.
            if (JallaZaInterface.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }

            // Passing null stores nothing and returns false. Any later call then still succeeds,
            // unlike after a non-null value has been set.
            if (impl != null) {
                JallaZaInterface.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }

            return false;
        }

        public static JallaZaInterface getDefaultImpl() {
            return JallaZaInterface.Stub.Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDetailsForInstruments:
                    // Checks the token that Proxy writes with writeInterfaceToken. Reads must
                    // follow the write order: the token first, then the string.
                    data.enforceInterface(DESCRIPTOR);
                    String stringResponse = getDetailsForInstruments(data.readString());
                    // Writing the no-exception header before the result matches Proxy's order of
                    // readException followed by readString.
                    reply.writeNoException();
                    reply.writeString(stringResponse);
                    return true;
                default:
                    // Unknown codes are passed to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements JallaZaInterface {
            public IBinder binder;
            /**
             * Static, so one fallback is shared by every Proxy in the process.
             */
            public static JallaZaInterface sDefaultImpl;

            public Proxy(IBinder proxyBinder) {
                this.binder = proxyBinder;
            }

            public IBinder asBinder() {
                return binder;
            }

            public String getInterfaceDescriptor() {
                return JallaZaInterface.Stub.DESCRIPTOR;
            }

            @Override
            public String getDetailsForInstruments(String instruments) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(JallaZaInterface.Stub.DESCRIPTOR);
                    data.writeString(instruments);

                    // Fall back to the default implementation if the transaction was not handled.
                    if (!binder.transact(JallaZaInterface.Stub.TRANSACTION_getDetailsForInstruments, data, reply, 0)
                            && JallaZaInterface.Stub.getDefaultImpl() != null) {
                        return JallaZaInterface.Stub.getDefaultImpl().getDetailsForInstruments(instruments);
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool, even on an early
                    // return or an exception.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * A no-op implementation: it has no binder, and every call returns null.
     */
    class Default implements JallaZaInterface {
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getDetailsForInstruments(String instruments) throws RemoteException {
            return null;
        }
    }

    String getDetailsForInstruments(String instruments) throws RemoteException;
}

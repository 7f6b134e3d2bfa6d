/*
 * Defines a Binder interface with one remote call, queryAgreement, which takes a string and
 * returns a string. On the client side, Proxy writes the descriptor token and the argument into a
 * Parcel, sends a transaction and reads back either an exception or the result. On the service
 * side, Stub.onTransact checks the same descriptor, calls the subclass's queryAgreement and writes
 * the reply in the order the proxy reads it. Default answers every call with null.
 */
package DrabeLio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DrabeLioInterface extends IInterface {
    String queryAgreement(String agreementId) throws RemoteException;

    public abstract static class Stub extends Binder implements DrabeLioInterface {
        public static class Proxy implements DrabeLioInterface {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The transaction code and the descriptor must match onTransact below. A remote
             * exception is rethrown here before the result is read.
             */
            public String queryAgreement(String agreementId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("DrabeLio.DrabeLioInterface");
                    data.writeString(agreementId);
                    // Flags 0 makes this a blocking two-way call, so reply is filled when transact
                    // returns.
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            // Registering under the descriptor lets a caller in the same process get this object
            // directly instead of a Proxy.
            attachInterface(this, "DrabeLio.DrabeLioInterface");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.FIRST_CALL_TRANSACTION) {
                // A descriptor query is answered with the same descriptor string.
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString("DrabeLio.DrabeLioInterface");
                return true;
            }
            // Checks the token written by Proxy; a caller using another descriptor is rejected
            // before any argument is read.
            data.enforceInterface("DrabeLio.DrabeLioInterface");
            String result = queryAgreement(data.readString());
            // The no-exception marker must come before the result because the proxy calls
            // readException before readString.
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }
    }

    public static class Default implements DrabeLioInterface {
        public IBinder asBinder() {
            return null;
        }

        public String queryAgreement(String agreementId) throws RemoteException {
            return null;
        }
    }
}

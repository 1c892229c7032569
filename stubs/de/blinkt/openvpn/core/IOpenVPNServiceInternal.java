/* Stand-in for the OpenVPN engine's service binder interface (in-process only). */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        public static IOpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Plain cast, unlike AIDL stubs, which proxy remote binders.
            return (IOpenVPNServiceInternal) obj;
        }
    }
}

/*
 * Declares a RemoteException subtype that adds nothing beyond a fixed serialization version.
 */
package app.telretra.api;

import android.os.RemoteException;

public class SecurityRemoteException extends RemoteException {

    private static final long serialVersionUID = 1L;
}

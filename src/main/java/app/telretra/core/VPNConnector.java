/*
 * The constructor binds at once. When the bind completes, the connector registers its update
 * runnable as a service listener, calls the onVpnServiceBound hook and then runs one update.
 * unbind() removes that listener and releases the binding. The service field is null before the
 * bind completes, after unbind and after a disconnect, and every reader here allows for that.
 */
package app.telretra.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.format.Formatter;

/**
 * Binds OpenVpnService and calls onUpdate on the main thread after the bind and whenever the
 * service's state or byte counts change.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    private final Context context;
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // service is null after a disconnect or unbind, so late calls do nothing.
            if (service != null) {
                onUpdate(service);
            }
        }
    };
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(update);
            onVpnServiceBound(service);
            update.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean create) {
        this.context = context;
        // With create false the bind does not create the service; the connection arrives only once
        // something else has created it.
        context.bindService(new Intent(context, OpenVpnService.class), connection, create ? Context.BIND_AUTO_CREATE : 0);
    }

    public abstract void onUpdate(OpenVpnService service);

    protected void onVpnServiceBound(OpenVpnService service) {
    }

    public void unbind() {
        if (service != null) {
            service.removeListener(update);
            service = null;
        }
        context.unbindService(connection);
    }

    public String getByteCountSummary() {
        // With no bound service the count shows as 0. formatFileSize yields strings such as "15
        // B", which AppTest expects.
        return "Received: " + Formatter.formatFileSize(context, service == null ? 0 : service.bytesIn);
    }

    public String getByteCountSummaryUpload() {
        return "Sent: " + Formatter.formatFileSize(context, service == null ? 0 : service.bytesOut);
    }
}

package app.telretra.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.telretra.VpnProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Connects to the VPN server of a profile and reports its progress as connection states:
 * 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 not connected. States change
 * on the main thread, so that the bound connectors see each one in turn. Moving packets through
 * the interface (the VPN protocol's data plane) is not done here.
 */
public class OpenVpnService extends VpnService {
    private final IBinder binder = new LocalBinder();
    private final Set<Runnable> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    };
    private volatile int connectionState = 6;
    private volatile Thread thread;
    private volatile Socket socket;
    volatile long bytesIn, bytesOut;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; the app's connectors bind without it.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            stopVPN();
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    connect(profile);
                }
            });
            thread.start();
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Also tells the bound connectors.
     */
    public void setConnectionState(int state) {
        connectionState = state;
        changed.run();
    }

    public void stopVPN() {
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    void addListener(Runnable listener) {
        listeners.add(listener);
    }

    void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    private void report(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectionState(state);
            }
        });
    }

    /**
     * Runs on its own thread until the server closes the connection or stopVPN() ends it. A
     * server that can't be reached, or doesn't answer, is tried again every second.
     */
    private void connect(VpnProfile profile) {
        Thread me = Thread.currentThread();
        bytesIn = 0;
        bytesOut = 0;
        boolean answered = false;
        report(1);
        while (thread == me && !answered) {
            try (Socket s = new Socket()) {
                socket = s;
                s.connect(new InetSocketAddress(profile.host, profile.port), 5000);
                byte[] credentials = (profile.username + "\n" + profile.password + "\n").getBytes(StandardCharsets.UTF_8);
                s.getOutputStream().write(credentials);
                bytesOut += credentials.length;
                InputStream in = s.getInputStream();
                StringBuilder answer = new StringBuilder();
                for (int c = read(in); c != -1 && c != '\n'; c = read(in)) {
                    answer.append((char) c);
                }
                answered = true;
                if (answer.toString().startsWith("OK ")) {
                    report(3);
                    report(4);
                    String[] address = answer.substring(3).trim().split("/");
                    ParcelFileDescriptor tun = new Builder()
                            .addAddress(InetAddress.getByName(address[0]), Integer.parseInt(address[1]))
                            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                            .establish();
                    report(5);
                    while (read(in) != -1) {
                        // Holds the connection and counts what the server sends.
                    }
                    if (tun != null) {
                        tun.close();
                    }
                }
            } catch (IOException e) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException stopped) {
                    break;
                }
            }
        }
        if (thread == me) {
            thread = null;
        }
        report(6);
    }

    private int read(InputStream in) throws IOException {
        int c = in.read();
        if (c != -1) {
            bytesIn++;
            handler.post(changed);
        }
        return c;
    }
}

package app.telretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import app.telretra.Constants.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * A real expiry far in the future, so no test is logged out for expiry unless it passes a past
     * one, as pastExpiry_logsOutAtNextUpdate does.
     */
    private static final String LIVE = "2099-01-01 00:00:00";
    private final MockWebServer accounts = new MockWebServer();
    /**
     * Concurrent because the dispatcher reads it on the server's own threads while the test thread
     * writes it.
     */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private ServerSocket vpn;
    private String vpnServer;
    private final List<Host> hosts = new ArrayList<>();
    /**
     * Accepted sockets are kept here and never closed by the server thread, so a connection that
     * got OK stays in state 5 until the app closes its side.
     */
    private final List<Socket> held = new ArrayList<>();
    private Host host;
    /**
     * start() copies this into each new Host, so it must be set before logIn to take effect.
     */
    private boolean consent = true;

    @Before
    public void setUp() throws Exception {
        accounts.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A path without an entry gets a bare success.
                return new MockResponse().setBody(answers.getOrDefault(request.getPath(), "{\"success\":true}"));
            }
        });
        // The VPN server: OK for the credentials that the login hands out, else FAIL.
        vpn = new ServerSocket(0);
        // Port 0 lets the system pick a free port, and that port forms the server_ip that logIn
        // hands out.
        vpnServer = "127.0.0.1:" + vpn.getLocalPort();
        new Thread(() -> {
            try {
                // The loop ends when tearDown's vpn.close() makes accept throw, and that exception
                // is swallowed.
                while (true) {
                    Socket s = vpn.accept();
                    held.add(s);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The non-short-circuit & makes the server read both lines even when the first
                    // is wrong, and only then reply.
                    boolean issued = "vu".equals(in.readLine()) & "vp".equals(in.readLine());
                    s.getOutputStream().write((issued ? "OK 10.8.0.2/24\n" : "FAIL\n").getBytes());
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Ends every VPN connection, so that no late state change reaches the next test's looper.
        for (Host h : hosts) {
            // stopVPN interrupts the connect thread and closes its socket; the thread then leaves
            // its loop and posts state 6.
            h.service.stopVPN();
        }
        // Those state-6 reports are posts to the shared main looper, so they land only while await
        // pumps it.
        host.await(() -> hosts.stream().allMatch(h -> h.service.getConnectionState() == 6));
        vpn.close();
        accounts.shutdown();
    }

    private void start() throws Exception {
        hosts.add(host = new Host());
        host.consent = consent;
        Constants.BASE_URL = accounts.url("").toString().replaceAll("/$", "");
    }

    /** Logs in, the login handing out this VPN server, VPN password and expiry; waits for the screen. */
    private void logIn(String serverIp, String vpnPassword, String realExpiry) throws Exception {
        // The values are concatenated into the JSON as they are, with no escaping.
        answers.put("/login", "{\"success\":true,\"auth_token\":\"t1\",\"server_ip\":\"" + serverIp
                + "\",\"server_username\":\"vu\",\"server_password\":\"" + vpnPassword
                + "\",\"expiry_date\":\"2099-01-01\",\"real_expiry_date\":\"" + realExpiry + "\"}");
        start();
        host.login("alice", "secret");
        // screen() turns non-null once ConnectionFragment has been added and its view created.
        host.await(() -> screen() != null);
    }

    private View screen() {
        return host.activity.getSupportFragmentManager().getFragments().isEmpty() ? null
                : host.activity.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private String dialog() {
        // Gives "" before any dialog appears; otherwise the latest dialog's message.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The body of the next request to path; those before it are passed over. */
    private String request(String path) throws Exception {
        // takeRequest gives null after 10 s without a request, which ends the loop in a failure.
        // Requests it passes over are consumed, so the order of request() calls matters.
        for (RecordedRequest r; (r = accounts.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().equals(path)) {
                return r.getBody().readUtf8();
            }
        }
        throw new AssertionError("no " + path);
    }

    private void awaitLogout() throws Exception {
        // Both must hold: the form is visible again and no fragment remains.
        host.await(() -> host.activity.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE && screen() == null);
        // The logout body must carry the token t1 from the login answer.
        assertTrue(request("/logout").contains("t1"));
    }

    @Test
    public void login_savesSessionAndShowsConnectionScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimOperatorName("Telco");
        logIn(vpnServer, "vp", LIVE);
        // The password reaches the server as one of the form parts.
        assertTrue(request("/login").contains("secret"));
        assertEquals("t1", host.activity.getSharedPreferences(Constants.SERVER_RESPONSE, 0).getString(Constants.AUTH_TOKEN, ""));
        assertEquals("alice", host.activity.getSharedPreferences("userDetails", 0).getString("username", ""));
        assertEquals(View.GONE, host.activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals("Expiry Date: 2099-01-01", text(R.id.expiry));
        assertEquals("Telco", text(R.id.operator));
    }

    @Test
    public void loginErrors_showInDialog() throws Exception {
        answers.put("/login", "{\"success\":false,\"error_message\":\"Wrong password\"}");
        start();
        host.login("alice", "bad");
        host.await(() -> dialog().equals("Wrong password"));
        // With the HTTP server shut down, the next login fails to connect, so onFailure shows the
        // exception text.
        accounts.shutdown();
        host.login("alice", "secret");
        host.await(() -> dialog().contains("ConnectException"));
        assertNull(screen());
    }

    @Test
    public void networkRow_showsWifiElseHidesWithoutSim() throws Exception {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        logIn(vpnServer, "vp", LIVE);
        assertEquals("WIFI", text(R.id.operator));
        // The second logIn builds a new Host and activity; with no Wi-Fi info and no SIM operator
        // name set, the network row is expected to be INVISIBLE.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        logIn(vpnServer, "vp", LIVE);
        assertEquals(View.INVISIBLE, screen().findViewById(R.id.llNetwork).getVisibility());
    }

    @Test
    public void connect_withIssuedCredentialsShowsConnectedAndByteCounts() throws Exception {
        logIn(vpnServer, "vp", LIVE);
        host.await(() -> text(R.id.status).equals("Connected"));
        assertEquals("Received: 15 B", text(R.id.speedlimit));
        assertEquals("Sent: 6 B", text(R.id.speedlimitupload));
    }

    @Test
    public void connect_wrongCredentialsLogOutAndRefusedPermissionStartsNothing() throws Exception {
        // The VPN password "wrong" draws FAIL from the socket server, and the app is expected to
        // log out with token t1.
        logIn(vpnServer, "wrong", LIVE);
        awaitLogout();
        // Host now answers the consent dialog with RESULT_CANCELED. pump would have passed any
        // started service to onStartCommand, so the two checks together show that none was started
        // and the state stayed 6.
        consent = false;
        logIn(vpnServer, "vp", LIVE);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(6, host.service.getConnectionState());
    }

    @Test
    public void logoutButton_stopsVpnAndShowsFormAndServerError() throws Exception {
        // Even with an error answer to logout, the app is expected to stop the VPN, clear
        // SERVER_RESPONSE, show the form and put the server's message in a dialog.
        answers.put("/logout", "{\"success\":false,\"error_message\":\"Session unknown\"}");
        logIn(vpnServer, "vp", LIVE);
        host.await(() -> host.service.getConnectionState() == 5);
        screen().findViewById(R.id.logout).performClick();
        awaitLogout();
        assertTrue(host.activity.getSharedPreferences(Constants.SERVER_RESPONSE, 0).getAll().isEmpty());
        assertEquals("Session unknown", dialog());
    }

    @Test
    public void unreachableServer_isReportedAfter10sThenLogsOut() throws Exception {
        // Binding port 0 and closing it at once leaves a port with nothing listening, so every
        // connect is refused and the service keeps retrying in state 1.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        logIn("127.0.0.1:" + closed.getLocalPort(), "vp", LIVE);
        host.await(() -> host.service.getConnectionState() == 1);
        // Moves the main-looper clock 10 s ahead, which runs what the app scheduled within that
        // time; the test then expects a report naming the unreachable address along with the
        // token.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        String report = request("/report_blocked_ip");
        assertTrue(report.contains("127.0.0.1:" + closed.getLocalPort()) && report.contains("t1"));
        awaitLogout();
    }

    @Test
    public void pastExpiry_logsOutAtNextUpdate() throws Exception {
        // A real expiry in the past.
        logIn(vpnServer, "vp", "2000-01-01 00:00:00");
        awaitLogout();
    }

    @Test
    public void activeUserCheck_onlyAfter12hAndInactiveLogsOut() throws Exception {
        answers.put("/is_active_user", "{\"success\":false}");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Eleven hours since the stored activeUser time: the test expects no /is_active_user
        // request within five minutes of looper time.
        prefs.edit().putLong("activeUser", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(11)).commit();
        logIn(vpnServer, "vp", LIVE);
        host.await(() -> host.service.getConnectionState() == 5);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // This consumes the /login request, so the 1 s wait below sees only later requests.
        request("/login");
        assertNull(accounts.takeRequest(1, TimeUnit.SECONDS));
        // At twelve hours the check is expected; its success false answer must lead to a logout.
        prefs.edit().putLong("activeUser", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(12)).commit();
        logIn(vpnServer, "vp", LIVE);
        host.await(() -> host.service.getConnectionState() == 5);
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        request("/is_active_user");
        awaitLogout();
    }
}

/*
 * Shows the live state of a VPN session and ends the session when it expires, stalls or is stopped
 * by the user. Once the activity exists, a VPNConnector binds to the OpenVpnService, and if that
 * service is not already in state 5, saved server details are read and a profile is started
 * through GrantPermissionsActivity. Each service update checks the stored expiry, logs out on a
 * change into state 6, refreshes the status and traffic labels, and sets or clears a connect
 * timer. Timeouts report the server as blocked and then stop the VPN. Logout posts to the backend,
 * clears the "serverResponse" preferences and hands back to the hosting LoginActivity's login
 * form, waiting for onStart if the fragment is stopped.
 */
package app.telretra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.telretra.Constants.Constants;
import app.telretra.api.GrantPermissionsActivity;
import app.telretra.core.OpenVpnService;
import app.telretra.core.ProfileManager;
import app.telretra.core.VPNConnector;
import app.telretra.fragments.FeedbackFragment;
import app.telretra.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ConnectionFragment extends Fragment {
    private static final String TAG = "ConnectionFragment";
    private static final String MESSAGE_BANDWIDTH = "Internet usage is available on connect";
    private Handler handler;
    private VPNConnector connector;
    private TextView expiryDate;
    private TextView downloadUsage;
    private TextView uploadUsage;
    private TextView status;
    private TextView operator;
    /**
     * Row around the operator label; setOperatorState hides it when there is neither Wi-Fi nor a
     * SIM name.
     */
    LinearLayout llNetwork;
    
    // 6 = not connected
    private int lastConnectionState = 6;
    /**
     * Starts true, so a close requested before the first onStart is deferred rather than run at
     * once.
     */
    private boolean isStopped = true;
    /**
     * Set by closeFragmentIfStarted while stopped and consumed once by the next onStart.
     */
    private boolean shouldCloseFragmentOnStarted = false;
    /**
     * Keeps the connect timer from being posted again for each state-4 update in a row.
     */
    private boolean isConnecting = false;
    private Utils utils = new Utils();

    /**
     * Posted by startVPN ten seconds after the permission screen is launched.
     */
    private Runnable timeoutCallback = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };
    /**
     * A separate Runnable instance from timeoutCallback because Handler.removeCallbacks matches by
     * instance, so cancelling the connect timer leaves the startVPN timer running.
     */
    private Runnable connectingTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            timeout();
        }
    };
    
    /**
     * Runs two seconds after stopVPN asks the service to stop and forces state 6 on it; if the
     * service is gone by then, it logs out directly.
     */
    private Runnable setDisconnectedStateCallback = new Runnable() {
        @Override
        public void run() {
            if (connector != null) {
                if (connector.service != null) {
                    connector.service.setConnectionState(6);
                } else {
                    logOut();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler built without a Looper argument uses the creating thread's looper, here the
        // main thread, so every delayed callback below runs on the UI thread.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.connectionscrhdpvpn, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Failures while scheduling the active-user check are only printed, so the VPN setup
            // below still runs.
            scheduleActiveUserCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences appPrefs = getContext().getSharedPreferences("serverResponse", Context.MODE_PRIVATE);
        // Read once here; onUpdate keeps checking this captured value even if the preference
        // changes later.
        final String expiryTime = appPrefs.getString("realExpiryDate", "");
        
        connector = new VPNConnector(getActivity(), true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int connectionState = service.getConnectionState();
                Log.d(TAG, "onUpdate: " + connectionState);
                
                // The order matters: expiry is checked first, and the logout check must see the
                // previous state before lastConnectionState is overwritten.
                checkExpiration(expiryTime);
                logoutIfStateBecameDisconnected(connectionState);
                updateUI(connectionState);
                setOrRemoveConnectingTimeout(connectionState);
            }

            @Override
            protected void onVpnServiceBound(OpenVpnService service) {
                try {
                    // 5 = connected
                    if (service == null || service.getConnectionState() != 5) {
                        connectToServer();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button logout = view.findViewById(R.id.logout);
        LinearLayout disconnectLayout = view.findViewById(R.id.LayoutBtnDisconnect);
        expiryDate = view.findViewById(R.id.expiry);
        llNetwork = view.findViewById(R.id.llNetwork);
        downloadUsage = view.findViewById(R.id.speedlimit);
        uploadUsage = view.findViewById(R.id.speedlimitupload);
        status = view.findViewById(R.id.status);
        operator = view.findViewById(R.id.operator);

        // Both the disconnect row and the logout button take the same stop-then-logout path.
        disconnectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectVpnAndLogout();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectVpnAndLogout();
            }
        });

        SharedPreferences appPrefs = getContext().getSharedPreferences("serverResponse", Context.MODE_PRIVATE);
        // The label shows the "expiryDate" key, while onUpdate enforces "realExpiryDate"; an unset
        // key shows just "Expiry Date: ".
        String dexpiry = appPrefs.getString("expiryDate","");
        expiryDate.setText("Expiry Date: "+dexpiry);

        setOperatorState();

    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding with the view stops service updates from writing into labels that no longer
        // exist.
        connector.unbind();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending timers so none of them fires against a destroyed fragment.
        handler.removeCallbacks(timeoutCallback);
        handler.removeCallbacks(connectingTimeoutCallback);
        handler.removeCallbacks(setDisconnectedStateCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        isStopped = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStopped = false;
        // Performs a close that was requested while the fragment was stopped.
        if (shouldCloseFragmentOnStarted) {
            shouldCloseFragmentOnStarted = false;
            closeFragment();
        }
    }


    private void disconnectVpnAndLogout() {
        // Logout is not called here; it follows from stopVPN, either at once or once state 6 is
        // reached.
        stopVPN();
    }

    private void handleNewVPNEntry(String line) {
        try {
            // Strips every whitespace character, so " abc \n" becomes "abc"; a string that is
            // empty after stripping starts nothing.
            line = line.replaceAll("\\s", "");
            if (!line.equals("")) {
                FeedbackFragment.recordProfileAdd(getContext());
                VpnProfile vp = ProfileManager.create(line);
                startVPN(vp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startVPN(VpnProfile profile) {
        Intent intent = new Intent(getContext(), GrantPermissionsActivity.class);
        // The profile's UUID is passed under a key prefixed with the package name.
        intent.putExtra(getContext().getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

        // If the service is not in state 5 when this fires, timeout() reports the server as
        // blocked.
        handler.postDelayed(timeoutCallback, 10 * 1000); //10 secs
    }

    /**
     * Logs out only on a change into state 6. For example, updates 5 then 6 log out once, and a
     * further 6 does nothing; since the field starts at 6, a first update already at 6 does not
     * log out.
     */
    private void logoutIfStateBecameDisconnected(int connectionState) {
        if (connectionState != lastConnectionState) {
            if (connectionState == 6) {
                logOut();
            }
        }
        lastConnectionState = connectionState;
    }

    /**
     * Any state other than 1, 3, 4, 5 or 6 leaves the labels as they were.
     */
    private void updateUI(int connectionState){
        if(connectionState == 5){
            status.setText("Connected");
            downloadUsage.setText(connector.getByteCountSummary());
            uploadUsage.setText(connector.getByteCountSummaryUpload());
        }
        else if(connectionState == 6){
            status.setText("Disconnected");
            downloadUsage.setText(MESSAGE_BANDWIDTH);
            uploadUsage.setText(MESSAGE_BANDWIDTH);
        }
        else if(connectionState == 4) {

            status.setText("Connecting...");
            downloadUsage.setText(MESSAGE_BANDWIDTH);
            uploadUsage.setText(MESSAGE_BANDWIDTH);
        }
        else if (connectionState == 1){
            status.setText("Authenticating...");
            downloadUsage.setText(MESSAGE_BANDWIDTH);
            uploadUsage.setText(MESSAGE_BANDWIDTH);
        }
        else if (connectionState == 3){
            status.setText("Authenticated");
            downloadUsage.setText(MESSAGE_BANDWIDTH);
            uploadUsage.setText(MESSAGE_BANDWIDTH);
        }
    }

    /**
     * Updates 4, 4, 4 post a single timer; any other state clears the flag and cancels it. Staying
     * in state 4 for ten seconds runs timeout().
     */
    private void setOrRemoveConnectingTimeout(int connectionState) {
        if (connectionState == 4) {
            if (!isConnecting) {
                isConnecting = true;
                handler.postDelayed(connectingTimeoutCallback, 10 * 1000); //10 secs
                Log.d(TAG, "setConnectingTimeout");
            }
        } else {
            isConnecting = false;
            handler.removeCallbacks(connectingTimeoutCallback);
        }
    }

    private void stopVPN() {
        // With a bound service, the VPN is stopped and state 6 is forced two seconds later;
        // without one, the session is logged out at once.
        if (connector.service != null) {
            connector.service.stopVPN();
            handler.postDelayed(setDisconnectedStateCallback, 2 * 1000);
        } else {
            logOut();
        }
    }

    /**
     * Returns false when ConnectivityManager or the Wi-Fi NetworkInfo is null; a Wi-Fi network
     * that is still connecting counts as connected.
     */
    private Boolean isWifiConnected(){
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager == null ? null : connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi == null ? false : wifi.isConnectedOrConnecting();
    }

    /**
     * Static, so the server credentials copied in connectToServer are shared by every instance of
     * the class.
     */
    static String serverUsername = "", serverPassword = "";
    private void connectToServer() {

        SharedPreferences pref = getContext().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String password = pref.getString("password","");
        String username = pref.getString("username","");

        SharedPreferences pref1 = getContext().getSharedPreferences("serverResponse", Context.MODE_PRIVATE);
        String serverIp = pref1.getString("serverIp", "");
        String serverUser = pref1.getString("serverusername","");
        String serverPswd = pref1.getString("serverpassword","");
        // Goes ahead if any one of the three values is non-empty. For example, a saved username
        // with an empty serverIp reaches handleNewVPNEntry(""), which then starts nothing.
        if (!password.equals("") || !username.equals("") || !serverIp.equals("")){
            serverUsername = serverUser;
            serverPassword = serverPswd;
            handleNewVPNEntry(serverIp);
        }
    }

    /**
     * Session end on the backend. A reply with success=false shows its error_message. Every reply,
     * successful or not, clears the "serverResponse" preferences and closes the fragment. A
     * network failure closes the fragment without clearing them.
     */
    private void logOut(){
        RequestBody body = getMultipartBodyBuilder()
                .addFormDataPart("endpoint", Constants.BASE_URL)
                .addFormDataPart("auth_token", getAuthToken())
                .build();
        post(Constants.BASE_URL + "/logout", body, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                closeFragmentIfStarted(); //fail way
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        boolean success = jsonObject.getBoolean("success");
                        if (!success) {
                            String errorMessage = jsonObject.getString("error_message");
                            showErrorDialog(errorMessage);
                        }
                    }
                } catch (Exception ignored) {
                } finally { // both ways clear the session and close
                    // The callback can run after the fragment is detached, when getContext()
                    // returns null, so clearing is skipped then.
                    Context context = getContext();
                    if (context != null) {
                        context.getSharedPreferences("serverResponse", Context.MODE_PRIVATE).edit().clear().apply();
                    }
                    // Closing the response releases the underlying connection, even when the body
                    // was never read.
                    response.close();
                    closeFragmentIfStarted();
                }
            }
        });

    }

    /**
     * Returns "" when the token is unset or reading the preferences throws, for example because
     * getContext() is null.
     */
    private String getAuthToken() {
        try {
            SharedPreferences appPrefs = getContext().getSharedPreferences("serverResponse", Context.MODE_PRIVATE);
            return appPrefs.getString("authtoken", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void checkExpiration(String expiryTime) {
        try {
            // Expiry strings are read as "yyyy-MM-dd HH:mm:ss" in GMT. An empty or unparsable
            // string throws, is caught and disconnects nothing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            Date today = new Date();
            Date expiry = df.parse(expiryTime);

            // Runs on every service update, so once expired, each update calls stopVPN again.
            if (today.after(expiry)) {
                disconnectVpnAndLogout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the saved server IP, the Wi-Fi flag, the token and the operator name, then stops the
     * VPN however the request ends.
     */
    private void reportBlockedVpn() {
        SharedPreferences appPrefs = getContext().getSharedPreferences("serverResponse", Context.MODE_PRIVATE);
        String authToken = appPrefs.getString("authtoken", "");
        String blockedServerIp = appPrefs.getString("serverIp","");

        RequestBody body = getMultipartBodyBuilder()
                .addFormDataPart("blocked_server_ip", blockedServerIp)
                .addFormDataPart("wifi",String.valueOf(isWifiConnected()))
                .addFormDataPart("auth_token", authToken)
                .addFormDataPart("endpoint", Constants.BASE_URL)
                .addFormDataPart("telecom", getSimName()).build();
        post(Constants.BASE_URL + "/report_blocked_ip", body, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                disconnectVpnAndLogout(); //fail way
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    boolean success = jsonObject.getBoolean("success");
                    if (!success) {
                        String errorMessage = jsonObject.getString("error_message");
                        showErrorDialog(errorMessage);
                    }
                } catch (Exception ignored) {
                } finally {
                    disconnectVpnAndLogout(); // both ways
                }
            }
        });
    }


    /**
     * Reports the server as blocked unless the service is in state 5; having no bound service also
     * counts as not connected.
     */
    public void timeout() {
        if (connector.service != null) {
            if (connector.service.getConnectionState() != 5) {
                reportBlockedVpn();
            }
        } else {
            reportBlockedVpn();
        }
    }

    /**
     * Wi-Fi takes precedence over the SIM name. An empty or null SIM name, or any exception, hides
     * the whole network row.
     */
    private void setOperatorState(){
        Boolean wifiConnected = isWifiConnected();
        try {
            if(wifiConnected){
                operator.setText("WIFI");
            }
            else{
                if (getSimName() != null && !getSimName().equals("")) {
                    operator.setText(getSimName());
                } else {
                    llNetwork.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception ex){
            llNetwork.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A reply with success=false stops the VPN and logs out; network failures and unreadable
     * replies are only printed.
     */
    private void checkActiveUser(){

        RequestBody body = getMultipartBodyBuilder()
                .addFormDataPart("endpoint", Constants.BASE_URL)
                .addFormDataPart("auth_token", getAuthToken())
                .build();
        post(Constants.BASE_URL + "/is_active_user", body, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try{
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    boolean success = jsonObject.getBoolean("success");
                    if(!success){
                        disconnectVpnAndLogout();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Limits the backend check to one every 12 hours across launches. The hour difference is
     * floored and taken as an absolute value, so a stored 0 gives a huge gap and schedules the
     * check, while a check 11h59m ago gives 11 and skips it.
     */
    private void scheduleActiveUserCheck() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final Long current = new Date().getTime();
        Long time = prefs.getLong("activeUser", 0);
        final long timeInHours = TimeUnit.MILLISECONDS.toHours(Math.abs(current - time));

        if (timeInHours >= 12) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timestamp is saved when the check actually runs, five minutes after
                    // scheduling, not when it is scheduled.
                    prefs.edit().putLong("activeUser", current).apply();
                    checkActiveUser();
                }
            }, 300000); //5 minutes

        }
    }

    private void showErrorDialog(Throwable e) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showErrorDialog(e);
        }
    }

    private void showErrorDialog(String errorMessage) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showErrorDialog(errorMessage);
        }
    }

    private void closeFragmentIfStarted() {
        // A close while stopped is recorded and carried out by the next onStart.
        if (!isStopped) {
            closeFragment();
        } else {
            shouldCloseFragmentOnStarted = true;
        }
    }

    private void closeFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).showLoginForm(true);
            // The login form is shown before the removal. commitAllowingStateLoss lets the removal
            // go through even after the activity has saved its state, which can happen when a
            // network callback arrives late.
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * If the fragment is detached, the request is never sent and the callback is never invoked.
     */
    private void post(String url, RequestBody body, Callback callback) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((LoginActivity) activity).post(url, body, callback);
        }
    }

    /**
     * Returns "" when the fragment is detached; otherwise whatever LoginActivity reports, which
     * setOperatorState still checks for null.
     */
    private String getSimName(){
        FragmentActivity activity = getActivity();
        if (activity != null) {
            return ((LoginActivity) activity).getSimName();
        }
        return "";
    }

    /**
     * Every request body in this class starts from the Utils builder, with the form parts added on
     * top.
     */
    MultipartBody.Builder getMultipartBodyBuilder() {
        return utils.getMultipartBodyBuilder();
    }

}

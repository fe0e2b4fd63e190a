/*
 * Shows a login form and posts the typed username and password, as a multipart form, to the
 * account server's /login path. On success it stores two things in private SharedPreferences: the
 * user's own credentials, and the session values the server returned (token, VPN server address
 * and credentials, expiry dates). It then hides the form and adds ConnectionFragment. The HTTP
 * callback runs on OkHttp's worker thread, so every UI change goes back through runOnUiThread. A
 * network failure, a success false answer or a malformed answer each end in an error dialog, and
 * the form stays in place.
 */
package app.telretra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.telretra.Constants.Constants;
import app.telretra.util.Utils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {
    /**
     * One client serves every call from this activity, so those calls share its connection pool
     * and dispatcher.
     */
    private final OkHttpClient client = new OkHttpClient();
    private View loginForm;
    private EditText username;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // login() builds its URL from this static value, so it must be set before the button can
        // be clicked; AppTest overrides it because it sets the field after this onCreate has run.
        Constants.BASE_URL = getString(R.string.base_url);
        loginForm = findViewById(R.id.loginForm);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are read at click time and sent as they are; empty fields go out as
                // empty strings, with no check here.
                login(username.getText().toString(), password.getText().toString());
            }
        });
    }

    private void login(final String user, final String pass) {
        // Besides the credentials, the form carries the base URL itself as an "endpoint" part.
        RequestBody body = new Utils().getMultipartBodyBuilder()
                .addFormDataPart("endpoint", Constants.BASE_URL)
                .addFormDataPart("username", user)
                .addFormDataPart("password", pass)
                .build();
        // Neither callback method runs on the main thread.
        post(Constants.BASE_URL + "/login", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showErrorDialog(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The HTTP status is not checked: any body is parsed as JSON, and a non-JSON
                    // body or a missing key throws a JSONException that the catch below turns into
                    // a dialog.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // For example, {"success":false,"error_message":"Wrong password"} shows "Wrong
                    // password" and leaves both preference files untouched.
                    if (!jsonObject.getBoolean("success")) {
                        showErrorDialog(jsonObject.getString("error_message"));
                        return;
                    }
                    // user and pass are the values captured when the button was clicked, not the
                    // fields' current text.
                    getSharedPreferences("userDetails", Context.MODE_PRIVATE).edit()
                            .putString("username", user)
                            .putString("password", pass)
                            .apply();
                    // Each getString throws if its key is absent, and that happens before apply().
                    // A missing key therefore leaves this file unwritten even though userDetails
                    // was already saved.
                    getSharedPreferences(Constants.SERVER_RESPONSE, Context.MODE_PRIVATE).edit()
                            .putString(Constants.AUTH_TOKEN, jsonObject.getString("auth_token"))
                            .putString(Constants.SERVER_IP, jsonObject.getString("server_ip"))
                            .putString(Constants.SERVER_USERNAME, jsonObject.getString("server_username"))
                            .putString(Constants.SERVER_PASSWORD, jsonObject.getString("server_password"))
                            .putString(Constants.EXPIRY_DATE, jsonObject.getString("expiry_date"))
                            .putString(Constants.REAL_EXPIRY_TIME, jsonObject.getString("real_expiry_date"))
                            .apply();
                    // The fragment transaction and the view change must happen on the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginForm(false);
                            // The fragment is added, not replaced. commitAllowingStateLoss lets
                            // the commit go through even if the activity's state was already
                            // saved, where commit() would throw.
                            getSupportFragmentManager().beginTransaction()
                                    .add(R.id.container, new ConnectionFragment()).commitAllowingStateLoss();
                        }
                    });
                } catch (Exception e) {
                    showErrorDialog(e);
                }
            }
        });
    }

    public void post(String url, RequestBody body, Callback callback) {
        // enqueue returns at once. The callback later gets onFailure for an IOException, such as a
        // refused connection, or onResponse for any HTTP status.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(callback);
    }

    public void showErrorDialog(Throwable e) {
        // toString gives the exception's class name and message, so a refused connection shows
        // text containing "ConnectException".
        showErrorDialog(e.toString());
    }

    public void showErrorDialog(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LoginActivity.this).setMessage(errorMessage)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * GONE, unlike INVISIBLE, also takes the form out of the layout.
     */
    public void showLoginForm(final boolean show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginForm.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public String getSimName() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperatorName can give null; this turns that into "".
        return Objects.toString(telephonyManager.getSimOperatorName(), "");
    }
}

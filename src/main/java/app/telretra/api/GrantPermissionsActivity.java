/*
 * VpnService.prepare gives null when the app already holds VPN consent, and the code then calls
 * onActivityResult itself with RESULT_OK. Both paths therefore meet in one place, which forwards
 * the profile key under "<package>.UUID".
 */
package app.telretra.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.telretra.core.OpenVpnService;

/**
 * Asks for the VPN permission; once given, starts OpenVpnService on the intent's profile.
 */
public class GrantPermissionsActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            String key = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(key, getIntent().getStringExtra(key)));
        }
        // It finishes on refusal too, so a cancelled consent starts no service and leaves no
        // activity open.
        finish();
    }
}

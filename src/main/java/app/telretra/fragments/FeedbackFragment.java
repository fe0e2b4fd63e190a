/*
 * Counts profile additions under "profileAdds" in the default SharedPreferences. Each call reads
 * the stored count (0 when absent) and writes back one more with apply().
 */
package app.telretra.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

public class FeedbackFragment extends Fragment {
    private static final String PROFILE_ADDS = "profileAdds";

    public static void recordProfileAdd(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(PROFILE_ADDS, prefs.getInt(PROFILE_ADDS, 0) + 1).apply();
    }
}

/*
 * Registers each VpnProfile under its random UUID string in a process-wide map, so components can
 * pass that string around and look the profile up later.
 */
package app.telretra.core;

import app.telretra.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();

    public static VpnProfile create(String entry) {
        VpnProfile profile = new VpnProfile(entry);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        // ConcurrentHashMap throws on a null key, hence the check; an unknown key also gives null.
        return uuid == null ? null : profiles.get(uuid);
    }
}

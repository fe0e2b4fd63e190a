package app.telretra;

import java.util.UUID;

public class VpnProfile {
    public static final int DEFAULT_PORT = 1194;
    private final UUID uuid = UUID.randomUUID();
    public final String host;
    public final int port;
    // The fragment sets these static fields just before it makes the profile.
    public final String username = ConnectionFragment.serverUsername;
    public final String password = ConnectionFragment.serverPassword;

    /**
     * The entry is "host" or "host:port"; without a port the default one is used.
     */
    public VpnProfile(String entry) {
        int colon = entry.lastIndexOf(':');
        host = colon < 0 ? entry : entry.substring(0, colon);
        port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(entry.substring(colon + 1));
    }

    public UUID getUUID() {
        return uuid;
    }
}

// Stand-in for telretra's account server and VPN server, which can't be had here. Loopback only.
// Run: java stubs/StandIn.java <http port> <vpn port> <accounts file>
// Accounts file: a line each, "username,password,real expiry" (yyyy-MM-dd HH:mm:ss, GMT).
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

public class StandIn {
    static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);
    static final Map<String, String[]> accounts = new HashMap<>(); // username: username, password, real expiry
    static final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // token: username, VPN username, password, address
    static final Map<String, List<Socket>> held = new ConcurrentHashMap<>(); // token: its VPN connections
    static int vpnPort, logins;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            String[] f = line.split(",", 3);
            accounts.put(f[0], f);
        }
        vpnPort = Integer.parseInt(args[1]);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            Matcher m = PART.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) {
                form.put(m.group(1), m.group(2));
            }
            byte[] body = answer(exchange.getRequestURI().getPath(), form).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        ServerSocket vpn = new ServerSocket(vpnPort, 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket s = vpn.accept();
            new Thread(() -> vpn(s)).start();
        }
    }

    static synchronized String answer(String path, Map<String, String> form) throws IOException {
        String[] account = accounts.get(form.get("username"));
        if (path.equals("/login")) {
            if (account == null || !account[1].equals(form.get("password"))) {
                return "{\"success\":false,\"error_message\":\"Wrong username or password\"}";
            }
            String token = UUID.randomUUID().toString();
            String[] s = {account[0], "vpn" + ++logins, UUID.randomUUID().toString(), "10.8.0." + (2 + logins % 250)};
            sessions.put(token, s);
            held.put(token, new ArrayList<>());
            return "{\"success\":true,\"auth_token\":\"" + token + "\",\"server_ip\":\"127.0.0.1:" + vpnPort
                    + "\",\"server_username\":\"" + s[1] + "\",\"server_password\":\"" + s[2] + "\",\"expiry_date\":\""
                    + account[2].substring(0, 10) + "\",\"real_expiry_date\":\"" + account[2] + "\"}";
        }
        String token = String.valueOf(form.get("auth_token"));
        String[] session = sessions.get(token);
        if (session == null) {
            return "{\"success\":false,\"error_message\":\"Unknown session\"}";
        } else if (path.equals("/logout")) {
            sessions.remove(token);
            for (Socket s : held.remove(token)) {
                s.close();
            }
        } else if (path.equals("/is_active_user")
                && LocalDateTime.parse(accounts.get(session[0])[2].replace(' ', 'T')).isBefore(LocalDateTime.now(ZoneOffset.UTC))) {
            return "{\"success\":false,\"error_message\":\"Account expired\"}";
        } else if (path.equals("/report_blocked_ip")) {
            System.out.println("Blocked server reported by " + session[0] + ": " + form);
        }
        return "{\"success\":true}";
    }

    /** Reads the VPN username and password, a line each: OK and the tunnel address for an open session's, else FAIL. */
    static void vpn(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String pair = in.readLine() + "\n" + in.readLine(), address = null;
            synchronized (StandIn.class) {
                for (Map.Entry<String, String[]> e : sessions.entrySet()) {
                    if (pair.equals(e.getValue()[1] + "\n" + e.getValue()[2])) {
                        held.get(e.getKey()).add(s);
                        address = e.getValue()[3];
                    }
                }
            }
            s.getOutputStream().write((address == null ? "FAIL\n" : "OK " + address + "/24\n").getBytes(StandardCharsets.UTF_8));
            while (address != null && in.read() != -1) {
                // held until the session logs out or the app leaves
            }
        } catch (IOException ignored) {
        }
    }
}

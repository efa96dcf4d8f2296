/*
 * Stand-in for the outside lookup service that LoginActivity calls
 * (https://login.company.example/UserAssociatedInstances). It answers GET ?emailAddress=... from a
 * data file that maps an email address to {"instanceURI": ..., "instanceName": ...}, in the
 * response shape LoginActivity parses; an unknown address gets an empty list.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginLookupServer {
    private final HttpsServer server;
    private final Path dataFile;

    public LoginLookupServer(Path dataFile, int port) throws Exception {
        this.dataFile = dataFile;
        // Bound to the address the hosts file gives the service's name, beside the SDK stand-in.
        server = HttpsServer.create(new InetSocketAddress("login.company.example", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        server.createContext("/UserAssociatedInstances", this::lookup);
    }

    /** The self-signed key pair the build makes (system property stubs.keystore, password changeit). */
    static SSLContext tlsContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void lookup(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (JSONException e) {
            send(exchange, 500, e.getMessage());
        }
    }

    private void answer(HttpExchange exchange) throws IOException, JSONException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "");
            return;
        }
        String email = queryParam(exchange.getRequestURI().getRawQuery(), "emailAddress");
        JSONObject users = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray list = new JSONArray();
        JSONObject instance = email == null ? null : users.optJSONObject(email);
        if (instance != null)
            list.put(instance);
        // The "response" field carries the list as JSON text, as LoginActivity reads it.
        JSONObject body = new JSONObject().put("response", new JSONObject().put("list", list).toString());
        send(exchange, 200, body.toString());
    }

    private static String queryParam(String query, String name) {
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** java stubs.LoginLookupServer [data file] [port] */
    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/data/user-instances.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        new LoginLookupServer(data, port).start();
        System.out.println("Login lookup stand-in on port " + port + ", data " + data.toAbsolutePath());
    }
}

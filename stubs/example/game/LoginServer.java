// Stand-in for the game's own login server (https://game.example), which is not rebuilt here: an
// HTTPS server on 127.0.0.1:443 with the certificate that the build makes for game.example. The
// name points here through stubs/hosts (-Djdk.net.hosts.file). See README.
package example.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LoginServer {

    private static HttpsServer server;

    /** Starts the server once; its key store is the trust store that the JVM is given. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/login", LoginServer::login);
        server.createContext("/game", exchange ->
                reply(exchange, "text/html; charset=utf-8", "<html><body><h1>game</h1></body></html>"));
        server.start();
    }

    /** With uid and token: code 0 and the game's address without its scheme; else an error code. */
    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String uid = query.get("uid");
        String token = query.get("token");
        if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
            reply(exchange, "application/json", "{\"code\":1,\"msg\":\"uid and token are required\"}");
        } else {
            reply(exchange, "application/json",
                    "{\"code\":0,\"data\":\"//game.example/game?uid=" + URLEncoder.encode(uid, "UTF-8") + "\"}");
        }
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

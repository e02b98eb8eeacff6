// Stand-in for the app server at appserver.example:8443, which can't be had here. It serves
// POST /queryStat over HTTPS on this machine with the key of the certificate that the app ships
// (src/main/assets/alexaDebugHttpsServerCert.crt), and answers from its settings in
// stubs/server/appserver.properties. stubs/server/hosts points appserver.example at this machine.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    private static final char[] PASSWORD = "appserver".toCharArray();

    /** The settings in stubs/server/appserver.properties. */
    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/server/appserver.properties")) {
            settings.load(in);
        }
        return settings;
    }

    /** A server for port 8443 of this machine, to be started and, when done, stopped. */
    public static HttpsServer create(final Properties settings) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/appserver.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/queryStat", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                try {
                    JSONObject request = exchange.getRequestMethod().equals("POST")
                            ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
                    if (request == null) {
                        status = 405;
                        answer = new JSONObject().put("error", "POST only").toString();
                    } else if (!request.getString("packageName").equals(settings.getProperty("packageName"))) {
                        status = 404;
                        answer = new JSONObject().put("error", "unknown package").toString();
                    } else {
                        answer = new JSONObject()
                                .put("lock", request.getInt("appVersion") < Integer.parseInt(settings.getProperty("minVersion")))
                                .put("message", settings.getProperty("message"))
                                .put("messageVersion", Integer.parseInt(settings.getProperty("messageVersion")))
                                .toString();
                    }
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"error\": \"bad request\"}";
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        return server;
    }
}

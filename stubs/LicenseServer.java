/*
 * Stand-in for the licence server at https://licenses.example/ (BuildConfig.LICENSE_URL). It
 * always refuses: every request, api/license/activate and api/license/check alike, gets HTTP 403
 * with {"error": "..."}. It listens on 127.0.0.1:443 with the self-signed certificate in
 * stubs/licenses.p12; stubs/hosts (-Djdk.net.hosts.file) points licenses.example here and the same
 * store serves as the app's trust store (-Djavax.net.ssl.trustStore).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServer {

    public static final String REFUSAL = "Dit serienummer is niet geldig voor dit apparaat";

    private final HttpsServer server;

    public LicenseServer() throws Exception {
        char[] password = "stubstub".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = ("{\"error\": \"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            LanmeviaServer.send(exchange, 403, body);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}

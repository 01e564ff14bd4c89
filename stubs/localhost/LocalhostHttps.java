/*
 * Stand-in: the TLS of the two stand-in servers (MFA service, sign-in service). An HTTPS server on
 * localhost, on a free port, presenting the self-signed "localhost" certificate kept in
 * stubs/localhost.p12 (password "changeit"). Clients trust it through the JVM's trust store
 * setting (javax.net.ssl.trustStore = that file).
 */
package localhost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalhostHttps {
    public static final String KEYSTORE = "stubs/localhost.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private LocalhostHttps() {}

    /** Bound, not started: add contexts, then start(). */
    public static HttpsServer create() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }
}

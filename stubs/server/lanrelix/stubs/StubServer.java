/*
 * Stand-in for the launcher server (https://launcher.example/...) and the status server
 * (http://cache.status-host.example/...): static files from one folder, over HTTP on 127.0.0.1:80
 * and HTTPS on 127.0.0.1:443 with the build's certificate (target/stub.p12). The query string is
 * ignored; a missing file is a 404. stubs/hosts points both names at this machine.
 */
package lanrelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static volatile File root;
    private static boolean started;

    /** Serves the given folder from now on, starting both servers the first time. */
    public static synchronized void serve(File folder) throws Exception {
        root = folder;
        if (started) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", StubServer::answer);
            s.start();
        }
        started = true;
    }

    private static void answer(HttpExchange x) throws java.io.IOException {
        File f = new File(root, x.getRequestURI().getPath());
        if (!f.isFile()) {
            x.sendResponseHeaders(404, -1);
        } else {
            x.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
            try (OutputStream out = x.getResponseBody()) {
                Files.copy(f.toPath(), out);
            }
        }
        x.close();
    }
}

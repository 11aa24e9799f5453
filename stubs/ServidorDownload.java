/*
 * Stand-in for the launcher download server, which can't be had here. Serves the files of the
 * folder named first on the command line by request path over HTTPS on 127.0.0.1:443, with the
 * key pair in the PKCS12 key store named second (password changeit); 404 for what isn't there.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorDownload {
    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", x -> {
            // normalize and startsWith keep "../" requests inside the served folder.
            Path f = root.resolve(x.getRequestURI().getPath().substring(1)).normalize();
            if (!f.startsWith(root) || !Files.isRegularFile(f)) {
                x.sendResponseHeaders(404, -1);
            } else {
                x.sendResponseHeaders(200, Files.size(f));
                try (OutputStream out = x.getResponseBody()) {
                    Files.copy(f, out);
                }
            }
            x.close();
        });
        s.start();
        System.out.println("Servindo " + root + " em https://127.0.0.1:443/");
    }
}

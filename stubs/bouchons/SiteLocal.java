/*
 * Stand-in for the web site: serves the files of a folder over HTTP on this machine's loopback
 * address, and sends the https requests made to the site's host there. The host is pointed at the
 * local server by the system property "site.local.<host>", which a test or the start command
 * sets; other hosts are refused.
 */
package bouchons;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SiteLocal {
    private SiteLocal() {}

    /** Sert le dossier sur 127.0.0.1 et y aiguille les requêtes https vers l'hôte donné. */
    public static HttpServer servir(Path dossier, String hote) throws IOException {
        HttpServer serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        serveur.createContext("/", echange -> {
            Path fichier = dossier.resolve(echange.getRequestURI().getPath().substring(1)).normalize();
            byte[] corps = fichier.startsWith(dossier) && Files.isRegularFile(fichier) ? Files.readAllBytes(fichier) : null;
            echange.sendResponseHeaders(corps == null ? 404 : 200, corps == null ? -1 : corps.length);
            if (corps != null) echange.getResponseBody().write(corps);
            echange.close();
        });
        serveur.start();
        System.setProperty("site.local." + hote, "127.0.0.1:" + serveur.getAddress().getPort());
        aiguiller();
        return serveur;
    }

    // Une seule fabrique par JVM : la propriété la retient d'un bac à sable Robolectric à l'autre.
    private static synchronized void aiguiller() {
        if (System.getProperty("site.local") != null) return;
        System.setProperty("site.local", "1");
        URL.setURLStreamHandlerFactory(protocole -> !"https".equals(protocole) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                String local = System.getProperty("site.local." + u.getHost());
                if (local == null) throw new IOException("hôte hors du site local : " + u.getHost());
                return new URL("http://" + local + u.getFile()).openConnection();
            }
        });
    }
}

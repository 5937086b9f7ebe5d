/*
 * BOUCHON — site de mise à jour de remplacement (le vrai ne peut pas être joint ici).
 * Il sert, tels quels, les fichiers d'un dossier (maj.js et l'APK qu'il nomme) sous l'adresse du
 * réglage typemend.maj, celle que lit MiseAJour.SITE. Le dossier est celui du réglage
 * typemend.maj.dossier, target/site-maj par défaut.
 */
package bouchons;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public final class SiteBouchon {
    private SiteBouchon() {}

    public static File dossier() {
        File d = new File(System.getProperty("typemend.maj.dossier", "target/site-maj"));
        d.mkdirs();
        return d;
    }

    /** Démarre le site à l'adresse du réglage ; sans effet s'il y tourne déjà. */
    public static synchronized void demarrer() throws Exception {
        URI u = URI.create(System.getProperty("typemend.maj", "http://127.0.0.1:18732/typemend/"));
        HttpServer s;
        try { s = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0); }
        catch (BindException dejaLa) { return; }
        File racine = dossier();
        s.createContext(u.getPath(), x -> {
            String nom = x.getRequestURI().getPath().substring(u.getPath().length());
            File f = new File(racine, nom);
            boolean ok = !nom.isEmpty() && !nom.contains("/") && !nom.contains("..") && f.isFile();
            byte[] corps = ok ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(ok ? 200 : 404, ok ? corps.length : -1);
            try (OutputStream o = x.getResponseBody()) { o.write(corps); }
        });
        s.start();
    }
}

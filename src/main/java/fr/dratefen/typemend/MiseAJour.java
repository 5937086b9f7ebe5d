/*
 * Fetches a JSON manifest from SITE and, when it announces a newer build, downloads the APK,
 * checks its SHA-256 against the manifest and commits it through a PackageInstaller session.
 * installer() starts a worker thread that runs chercher(), then lire() for the APK; lire() reports
 * progress through dire() to the single registered Suivi. The volatile occupe flag blocks
 * overlapping runs: installer() sets it and only fini() clears it, which the worker calls on any
 * exception. The session result arrives later as a broadcast to MajRecepteur.
 */
package fr.dratefen.typemend;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/// Met a jour typemend depuis le site de l'application (voir SITE).
/// Securite : on verifie l'empreinte SHA 256 de l'apk telecharge contre celle de
/// maj.js avant d'installer, si elle ne correspond pas on lache. On n'installe que
/// si le versionCode annonce est plus grand que celui de l'apk en place.
/// L'installation passe par PackageInstaller (session).
final class MiseAJour {

    private MiseAJour() {}

    static final String SITE = System.getProperty("typemend.maj", "https://maj.example/typemend/");

    interface Suivi {
        /// Progression ("telecharge" + pourcent), "installe" ou "erreur".
        /// Appele depuis le fil de telechargement.
        void etat(String quoi, int pourcent);
    }

    /// Une seule verification a la fois.
    private static volatile boolean occupe = false;
    /// Au plus un suivi actif.
    static volatile Suivi suivi = null;

    static void dire(String quoi, int pourcent) {
        // Reading the volatile once into a local means a concurrent reset to null between the
        // check and the call cannot throw NullPointerException.
        Suivi s = suivi;
        if (s != null) s.etat(quoi, pourcent);
    }

    static void fini() { occupe = false; }

    /**
     * Returns null when the manifest offers nothing usable; throws on a network error, a non-200
     * status, a body over 64 KiB, bad JSON or a missing key, since getInt and getString throw
     * JSONException.
     */
    static JSONObject chercher(Context ctx) throws Exception {
        // ?t= horodatage pour contourner les caches.
        byte[] corps = lire(SITE + "maj.js?t=" + System.currentTimeMillis(),
                64 * 1024, false);
        JSONObject m = new JSONObject(new String(corps, "UTF-8"));
        // A versionCode no greater than the installed one means nothing to install.
        if (m.getInt("versionCode") <= ctx.getPackageManager()
                .getPackageInfo(ctx.getPackageName(), 0).versionCode) return null; // a jour
        // url du bon site, empreinte sur 64 hex, avant d'y croire.
        String apk = m.getString("apk");
        // The digest must have 64 characters, the length of SHA-256 in hex.
        if (!apk.startsWith(SITE) || m.getString("sha256").length() != 64) return null;
        return m;
    }

    static void installer(final Context ctx) {
        // A call made while a run is in progress returns silently; after a successful commit the
        // flag stays set.
        if (occupe) return;
        occupe = true;
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                JSONObject m = chercher(app);
                // A null manifest, up to date or rejected, takes the same catch path as a network
                // failure.
                if (m == null) throw new IOException("reseau");
                dire("telecharge", 0);
                byte[] apk = lire(m.getString("apk"), 100 * 1024 * 1024, true);
                StringBuilder hex = new StringBuilder();
                // Each of the 32 digest bytes becomes two lowercase hex digits (0x0a gives "0a"),
                // 64 in all; equalsIgnoreCase also accepts an uppercase digest in the manifest.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk))
                    hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(m.getString("sha256")))
                    throw new IOException("empreinte");

                dire("installe", 100);
                // ouvre la session d'install et y ecrit l'apk, puis la valide
                // avec un PendingIntent vers MajRecepteur.
                PackageInstaller pi = app.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                p.setAppPackageName(app.getPackageName());
                int sessionId = pi.createSession(p);
                // A failure before the commit abandons the session, so nothing stays staged.
                try (PackageInstaller.Session s = pi.openSession(sessionId)) {
                    // The declared length sizes the session file up front; fsync forces the bytes
                    // to storage before commit.
                    try (OutputStream o = s.openWrite("typemend.apk", 0, apk.length)) {
                        o.write(apk);
                        s.fsync(o);
                    }
                    // FLAG_UPDATE_CURRENT, et MUTABLE a partir de l'API 31.
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // From API 31 a PendingIntent must state its mutability; mutable lets the
                    // installer add its status extras to the broadcast. Using sessionId as request
                    // code keeps each session's PendingIntent distinct.
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    s.commit(PendingIntent.getBroadcast(app, sessionId,
                            new Intent(app, MajRecepteur.class), flags).getIntentSender());
                } catch (Exception e) { pi.abandonSession(sessionId); throw e; }
            } catch (Exception e) {
                // Clearing occupe lets a later call retry.
                fini();
                dire("erreur", 0);
            }
        }).start();
    }

    /// Lit une url en binaire. rapport = on pousse la progression vers l'appelant
    /// (le gros telechargement), sinon on tait (maj.js). Jete "trop gros" si la
    /// reponse depasse le plafond, ou "serveur NNN".
    private static byte[] lire(String url, int max, boolean rapport)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // pas de cache HTTP : on ne veut ni un vieil apk ni un vieux maj.js.
        c.setUseCaches(false);
        try {
            if (c.getResponseCode() != 200)
                throw new IOException("serveur " + c.getResponseCode());
            // With -1 no progress is reported.
            int total = c.getContentLength(); // -1 si inconnue
            int dernier = 0;
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    o.write(buf, 0, n);
                    // plafond de taille de la reponse.
                    if (o.size() > max) throw new IOException("trop gros");
                    if (rapport && total > 0) {
                        // seulement tous les 5 %.
                        int p = (int) (o.size() * 100L / total);
                        if (p >= dernier + 5) {
                            dernier = p;
                            dire("telecharge", p);
                        }
                    }
                }
            }
            return o.toByteArray();
        } finally {
            // Runs on success and on every exception.
            c.disconnect();
        }
    }
}

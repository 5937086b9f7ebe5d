/*
 * Hosts one WebView that loads the bundled start page and exposes a JavaScript bridge named
 * TypemendNatif. Through it the page can read keyboard and reminder state, request corrections,
 * read and write settings, pick a photo or contact, and launch calls, messages or system settings
 * screens. Bridge calls that finish later carry an id chosen by the page, and the JSON answer goes
 * back through rendre, which calls window.__retour on the UI thread. The two pickers store their
 * pending id in a field and start an activity with a request code, and onActivityResult routes the
 * answer by that code. The "page" and "texte" extras from the launching intent are kept until the
 * page pulls each of them once through the bridge.
 */
package fr.dratefen.typemend;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface de préparation : une WebView qui affiche les pages livrées avec
 * l'application et leur donne accès, par un pont JavaScript, à ce qui est
 * natif. Les réglages de la page sont rangés dans Relais.reglages, sous le
 * préfixe « r_ ».
 */
public class MainActivity extends Activity {

    /**
     * Set in onCreate and used by every callback that talks to the page.
     */
    private WebView web;
    /**
     * Requested by the intent and handed to the page once by the bridge getter of the same name,
     * which then clears it.
     */
    private String pageDemandee = null;
    /**
     * Same one-shot rule as pageDemandee; onNewIntent replaces it only when the new intent carries
     * a text.
     */
    private String texteDemande = null;
    /** Identifiant du rappel en attente pendant que le sélecteur de photo est ouvert. */
    private String idPhoto = null;
    /**
     * Request codes let onActivityResult tell the photo chooser's answer from the contact
     * picker's.
     */
    private static final int CHOIX_PHOTO = 41;
    /** Idem, pour le sélecteur de contact. */
    private String idContact = null;
    private static final int CHOIX_CONTACT = 42;

    @Override
    @SuppressWarnings({"SetJavaScriptEnabled", "deprecation"})
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        web = new WebView(this);
        WebSettings reglages = web.getSettings();
        // On ne charge QUE les pages livrées avec l'application : du HTML local.
        reglages.setJavaScriptEnabled(true);
        reglages.setDomStorageEnabled(true);
        reglages.setAllowFileAccess(false);
        reglages.setAllowContentAccess(false);
        web.setBackgroundColor(0xFF070D1F);
        // The bridge is reachable from the page as window.TypemendNatif; its @JavascriptInterface
        // methods run on a WebView background thread, which is why those that touch the UI go
        // through runOnUiThread.
        web.addJavascriptInterface(new Pont(), "TypemendNatif");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if ("file".equals(u.getScheme())) return false;  // nos pages : dans la page
                // Un lien vers l'extérieur : on l'ouvre dans une autre application.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) {}
                // Returning true stops the WebView from loading the external URL itself, even when
                // no app could open it.
                return true;
            }
        });

        pageDemandee = getIntent().getStringExtra("page");
        texteDemande = getIntent().getStringExtra("texte");
        Programmes.planifierTout(this);
        // La page reçoit l'avancement de la mise à jour en direct.
        MiseAJour.suivi = (etat, pc) -> runOnUiThread(() -> web.evaluateJavascript(
                "window.majEtat && majEtat(" + JSONObject.quote(etat) + "," + pc + ")", null));
        // The page is loaded only after the update listener and the requested page and text are in
        // place, so a bridge call made while it starts already finds them.
        web.loadUrl("file:///android_asset/www/index.html");
        setContentView(web);

        // Android 13+ : le retour passe par le répartiteur du système.
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later the back gesture arrives here; on older versions onBackPressed
            // leads to the same retourAndroid.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::retourAndroid);
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Unlike onCreate, the page is already loaded here, so a requested page is pushed to it
        // through allerA instead of waiting for pageDemandee; the text is still stored for
        // texteDemande.
        String page = i.getStringExtra("page");
        if (i.getStringExtra("texte") != null) texteDemande = i.getStringExtra("texte");
        if (page != null) {
            // JSONObject.quote turns the name into a quoted, escaped JavaScript string literal;
            // the window.allerA guard makes the call do nothing when the page has no such
            // function.
            web.evaluateJavascript("window.allerA && allerA(" + JSONObject.quote(page) + ")", null);
        }
    }

    @Override
    protected void onDestroy() {
        // The update listener refers to this activity's WebView; it is dropped only when the
        // activity is really finishing, not when it is recreated for a configuration change.
        if (isFinishing()) MiseAJour.suivi = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and regained focus both ask the page to refresh, so coming back from system
        // settings or a picker updates what it shows.
        if (web != null) web.evaluateJavascript("window.rafraichir && rafraichir()", null);
    }

    @Override
    public void onWindowFocusChanged(boolean aLeFocus) {
        super.onWindowFocusChanged(aLeFocus);
        // La page se rafraîchit chaque fois que la fenêtre reprend le focus.
        if (aLeFocus && web != null) web.evaluateJavascript("window.rafraichir && rafraichir()", null);
    }

    @Override
    public void onBackPressed() { retourAndroid(); }

    /** Le retour de l'utilisateur : la page décide, la coque suit. */
    private void retourAndroid() {
        // The script yields retour()'s result or false, and the WebView hands back its JSON text,
        // so only the literal true counts as handled by the page.
        web.evaluateJavascript("window.retour ? retour() : false", (revenu) -> {
            if ("true".equals(revenu)) return;            // la page a géré
            // Otherwise an activity opened on top of another is closed, while the task root is
            // sent to the background instead of being destroyed.
            if (!isTaskRoot()) finish(); else moveTaskToBack(true);
        });
    }

    /*
     * LE PONT : tout ce dont la page a besoin et qu'une page web ne peut pas
     * faire — l'état du clavier, l'ouverture des Réglages système.
     */
    private final class Pont {

        @JavascriptInterface
        public String etatClavier() {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The default input method setting may hold the component in short or full form, so
            // both spellings are compared.
            String nous = new ComponentName(MainActivity.this, ClavierService.class).flattenToShortString();
            String nousLong = new ComponentName(MainActivity.this, ClavierService.class).flattenToString();
            boolean active = false;
            for (InputMethodInfo i : imm.getEnabledInputMethodList()) {
                // "active" is true when any enabled input method comes from this package, whether
                // or not it is the selected one.
                if (i.getPackageName().equals(getPackageName())) active = true;
            }
            String courant = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            boolean choisi = courant != null && (courant.equals(nous) || courant.equals(nousLong));
            // Built by hand with bare booleans, e.g. {"active":true,"choisi":false} when enabled
            // but not selected.
            return "{\"active\":" + active + ",\"choisi\":" + choisi + "}";
        }

        @JavascriptInterface
        public void ouvrirActivation() {
            // A settings screen that cannot be started is ignored without telling the page.
            runOnUiThread(() -> {
                try { startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)); }
                catch (Exception ignore) {}
            });
        }

        @JavascriptInterface
        public void choisirClavier() {
            runOnUiThread(() ->
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker());
        }

        /**
         * Correction demandée par la page : elle passe par le relais, et le
         * résultat revient par window.__retour(id, charge).
         */
        @JavascriptInterface
        public void corriger(final String id, final String texte, final String mode) {
            // The answer arrives later under the page's id: ok sends {texte, restant}, erreur
            // sends {erreur, phrase}.
            Relais.corriger(MainActivity.this, texte, mode, new Relais.Retour() {
                @Override public void ok(String corrige, int restant) {
                    try {
                        rendre(id, new JSONObject()
                                .put("texte", corrige).put("restant", restant).toString());
                    } catch (Exception ignore) {}
                }
                @Override public void erreur(String code) {
                    // On joint aussi la phrase qui correspond au code d'erreur.
                    try {
                        rendre(id, new JSONObject()
                                .put("erreur", code)
                                .put("phrase", Relais.phrase(MainActivity.this, code)).toString());
                    } catch (Exception ignore) {}
                }
            });
        }

        /**
         * L'état de l'essai, pour la page : la réponse du relais ou, en cas
         * d'échec, l'erreur « reseau ».
         */
        @JavascriptInterface
        public void etatEssai(final String id) {
            // Relais.etat is called off the UI thread and the bridge call returns at once; the
            // answer comes later through rendre.
            new Thread(() -> {
                JSONObject etat = Relais.etat(MainActivity.this);
                rendre(id, etat == null ? "{\"erreur\":\"reseau\"}" : etat.toString());
            }).start();
        }

        /**
         * Envoie un code de déblocage au relais ; si la réponse confirme le
         * déblocage, le compteur local passe à -1 (illimité).
         */
        @JavascriptInterface
        public void utiliserCle(final String id, final String code) {
            new Thread(() -> {
                String retour;
                try {
                    HttpURLConnection c = (HttpURLConnection)
                            new URL(Relais.BASE + "/api/cle").openConnection();
                    // Eight seconds to connect and fifteen to read bound how long the page waits
                    // before the network error comes back.
                    c.setConnectTimeout(8000);
                    c.setReadTimeout(15000);
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    c.setRequestProperty("content-type", "application/json; charset=utf-8");
                    // The body holds the device identifier from Relais.appareil and the code
                    // entered by the user.
                    byte[] corps = new JSONObject()
                            .put("appareil", Relais.appareil(MainActivity.this))
                            .put("cle", code).toString().getBytes("UTF-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(corps); }
                    // From status 400 up the error stream is read, so a JSON error body from the
                    // server still reaches the page; that stream can be null, hence the check
                    // below.
                    ByteArrayOutputStream sortie = new ByteArrayOutputStream();
                    try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                        if (in != null) {
                            byte[] tampon = new byte[4096]; int n;
                            while ((n = in.read(tampon)) > 0) sortie.write(tampon, 0, n);
                        }
                    } finally { c.disconnect(); }
                    JSONObject r;
                    // A body that is not JSON, including an empty one, becomes
                    // {"erreur":"indisponible"}; an exception earlier, such as a failed
                    // connection, gives the network error instead.
                    try { r = new JSONObject(sortie.toString("UTF-8")); }
                    catch (Exception illisible) { r = new JSONObject().put("erreur", "indisponible"); }
                    // Only a true debloque field changes local state, setting restant to -1; the
                    // server's JSON is then forwarded to the page as is.
                    if (r.optBoolean("debloque"))
                        Relais.reglages(MainActivity.this).edit().putInt("restant", -1).apply();
                    retour = r.toString();
                } catch (Exception e) { retour = "{\"erreur\":\"reseau\"}"; }
                rendre(id, retour);
            }).start();
        }

        // ---------- mises à jour ----------

        /** « {version} » (plus récente que la nôtre) ou « {} ». */
        @JavascriptInterface
        public void chercherMaj(final String id) {
            new Thread(() -> {
                try {
                    // A null result means no newer version and gives {}; otherwise only
                    // versionName is passed on, quoted, e.g. {"version":"1.2.0"}.
                    JSONObject r = MiseAJour.chercher(MainActivity.this);
                    rendre(id, r == null ? "{}"
                            : "{\"version\":" + JSONObject.quote(r.optString("versionName")) + "}");
                } catch (Exception erreur) {
                    rendre(id, "{\"erreur\":\"reseau\"}");
                }
            }).start();
        }

        /** Lance l'installation ; renvoie false si l'autorisation d'installer manque
         *  (les Réglages « sources inconnues » s'ouvrent alors, sur le bon écran). */
        @JavascriptInterface
        public boolean installerMaj() {
            // The check runs synchronously so the page gets false at once; the package URI makes
            // the settings screen open on this app's entry.
            if (!getPackageManager().canRequestPackageInstalls()) {
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception ignorer) {}
                });
                return false;
            }
            MiseAJour.installer(MainActivity.this);
            return true;
        }

        // ---------- réglages (préfixe r_) ----------

        @JavascriptInterface
        public String lire(String cle, String defaut) {
            // Page keys get the r_ prefix, keeping them apart from native keys such as restant and
            // vibration in the same preferences.
            return Relais.reglages(MainActivity.this).getString("r_" + cle, defaut);
        }

        @JavascriptInterface
        public void ecrire(String cle, String valeur) {
            Relais.reglages(MainActivity.this).edit().putString("r_" + cle, valeur).apply();
            // The vibration setting is also mirrored as a boolean under the unprefixed key, true
            // only for the value oui and false for anything else.
            if ("vibration".equals(cle)) {
                Relais.reglages(MainActivity.this).edit()
                        .putBoolean("vibration", "oui".equals(valeur)).apply();
            }
        }

        /** La page à présenter au démarrage (si l'intent en demandait une). */
        @JavascriptInterface
        public String pageDemandee() {
            String p = pageDemandee;
            pageDemandee = null;          // une seule fois
            // The page gets an empty string, never null, when nothing was requested.
            return p == null ? "" : p;
        }

        // ---------- photo du bandeau ----------

        /**
         * Ouvre le sélecteur de photos du téléphone ; la photo revient en
         * data-URL (affichable directement par la page) et est gardée dans
         * un seul fichier — la plus récente remplace l'autre.
         */
        @JavascriptInterface
        public void choisirPhoto(final String id) {
            runOnUiThread(() -> {
                // The id is stored before the chooser starts and consumed once by
                // onActivityResult; a second call before the result replaces the pending id.
                idPhoto = id;
                Intent chercher = new Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    // A null title leaves the chooser's title to the system; if no picker can
                    // start, the pending id is cleared and the photo error is returned at once.
                    startActivityForResult(Intent.createChooser(chercher, null), CHOIX_PHOTO);
                } catch (Exception pasDAppli) {
                    idPhoto = null;
                    rendre(id, "{\"erreur\":\"photo\"}");
                }
            });
        }

        // ---------- programmes (rappels et envois) ----------

        @JavascriptInterface
        public String programmes() { return Programmes.liste(MainActivity.this).toString(); }

        @JavascriptInterface
        public void enregistrerProgrammes(String json) {
            // Text that is not a JSON array is ignored without telling the page.
            try { Programmes.enregistrer(MainActivity.this, new JSONArray(json)); }
            catch (Exception ignore) {}
        }

        /** Permissions et réglages système dont la réussite des rappels dépend. */
        @JavascriptInterface
        public String etatRappels() {
            // Builds {notif, exact} from the two Programmes checks, inserted as raw values.
            return "{\"notif\":" + Programmes.notificationsPermises(MainActivity.this)
                    + ",\"exact\":" + Programmes.heureExacte(MainActivity.this) + "}";
        }

        /** Demande la permission d'afficher (Android 13+, ou réglages du téléphone). */
        @JavascriptInterface
        public void autoriserNotif() {
            runOnUiThread(() -> {
                // The runtime prompt is used only on API 33+, when the permission is not granted
                // and has not been asked for before; the flag is set first, so later calls open the
                // app's notification settings instead.
                if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        && !Relais.reglages(MainActivity.this).getBoolean("notif_demandee", false)) {
                    Relais.reglages(MainActivity.this).edit().putBoolean("notif_demandee", true).apply();
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 43);
                } else {
                    try {
                        startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                    } catch (Exception ignore) {}
                }
            });
        }

        @JavascriptInterface
        public void autoriserHeureExacte() {
            runOnUiThread(() -> {
                try {
                    // The package URI targets this app in the exact-alarm settings; this action
                    // exists only from API 31, and a failure to start is ignored.
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception ignore) {}
            });
        }

        // ---------- contacts ----------

        /** Le sélecteur de contacts du téléphone : {nom, numero} (le choix passe
         *  par une application système). */
        @JavascriptInterface
        public void choisirContact(final String id) {
            runOnUiThread(() -> {
                idContact = id;
                try {
                    // Picking from the phone-number URI returns one phone row, which contactChoisi
                    // reads for name and number.
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                            CHOIX_CONTACT);
                } catch (Exception pasDAppli) {
                    idContact = null;
                    rendre(id, "{\"erreur\":\"contact\"}");
                }
            });
        }

        @JavascriptInterface
        public void appeler(String numero) {
            // lancer shows a toast when Programmes gives null or no app handles the intent; only
            // the video call gets its own message.
            lancer(Programmes.intentAppel(numero), false);
        }

        @JavascriptInterface
        public void visio(String lien) {
            lancer(Programmes.intentVisio(MainActivity.this, lien), true);
        }

        @JavascriptInterface
        public void envoyerMaintenant(String numero, String texte, String canal) {
            lancer(Programmes.intentEnvoi(MainActivity.this, numero, texte, canal), false);
        }

        // ---------- phrases usuelles ----------

        /** La liste des phrases, fournie par le clavier. */
        @JavascriptInterface
        public String phrases() { return ClavierService.phrases(MainActivity.this).toString(); }

        // ---------- raccourcis ----------
        @JavascriptInterface
        public String raccourcis() { return ClavierService.raccourcis(MainActivity.this).toString(); }

        // ---------- texte apporté par l'intent (consommé une seule fois) ----------
        @JavascriptInterface
        public String texteDemande() {
            // Cleared on read like pageDemandee; onNewIntent can fill it again while the activity
            // lives.
            String t = texteDemande;
            texteDemande = null;
            return t == null ? "" : t;
        }

        // ---------- photo du bandeau ("" = aucune) ----------
        @JavascriptInterface
        public String photoBandeau() { return photoEnTexte(); }

        @JavascriptInterface
        public void retirerPhoto() { fichierPhoto().delete(); }

        /** La version montrée à la page, celle de BuildConfig. */
        @JavascriptInterface
        public String version() { return BuildConfig.VERSION_NAME; }

        /** La langue du téléphone. */
        @JavascriptInterface
        public String langueTelephone() { return Locale.getDefault().getLanguage(); }

        /** Prépare un mail à l'adresse de contact. */
        @JavascriptInterface
        public void mail(String sujet, String corps) {
            runOnUiThread(() -> {
                // ACTION_SENDTO with a mailto URI offers only apps that handle email; subject and
                // body come from the page.
                Intent m = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@relais.example"));
                m.putExtra(Intent.EXTRA_SUBJECT, sujet);
                m.putExtra(Intent.EXTRA_TEXT, corps);
                try { startActivity(m); }
                catch (Exception ignore) { /* aucune appli mail */ }
            });
        }
    }

    private void lancer(Intent action, boolean visio) {
        runOnUiThread(() -> {
            try {
                // A null intent is thrown into the same catch, so it shows the same toast as an
                // intent no app can handle.
                if (action == null) throw new Exception();
                startActivity(action);
            } catch (Exception rien) {
                Toast.makeText(this, visio ? R.string.pas_de_visio : R.string.pas_d_appli,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The payload is inserted as raw JavaScript and must be valid JSON; only the id is quoted. For
     * example id p1 and {"annule":true} run window.__retour("p1",{"annule":true}).
     */
    private void rendre(String id, String charge) {
        runOnUiThread(() -> web.evaluateJavascript(
                "window.__retour(" + JSONObject.quote(id) + "," + charge + ")", null));
    }

    // ---------- la photo du bandeau : UN fichier (filesDir), en data-URL ----------

    private File fichierPhoto() { return new File(getFilesDir(), "bandeau.jpg"); }

    /** La photo enregistrée en « data:… » (ou "" s'il n'y en a pas). */
    private String photoEnTexte() {
        File f = fichierPhoto();
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            // The whole file goes into one array sized from its length; the loop goes on until it
            // is full or the stream ends, since one read may return fewer bytes.
            byte[] octets = new byte[(int) f.length()];
            int lus = 0, n;
            while (lus < octets.length && (n = in.read(octets, lus, octets.length - lus)) >= 0) lus += n;
            // NO_WRAP keeps the Base64 on one line so the data URL works directly as an image
            // source.
            return "data:image/jpeg;base64," + Base64.encodeToString(octets, Base64.NO_WRAP);
        } catch (Exception e) { return ""; }
    }

    @Override
    protected void onActivityResult(int requete, int resultat, Intent data) {
        super.onActivityResult(requete, resultat, data);
        // Contact results go to contactChoisi; anything else is handled only if it is the photo
        // request with an id still pending.
        if (requete == CHOIX_CONTACT) { contactChoisi(resultat, data); return; }
        if (requete != CHOIX_PHOTO || idPhoto == null) return;
        final String id = idPhoto;
        // Cleared before any work, so a late or repeated result cannot answer twice.
        idPhoto = null;
        Uri source = (resultat == RESULT_OK && data != null) ? data.getData() : null;
        // A cancelled chooser or a result without a URI answers {"annule":true}.
        if (source == null) { rendre(id, "{\"annule\":true}"); return; }
        // Decoding and writing run off the UI thread; rendre goes back to it for the answer.
        new Thread(() -> {
            // Image réduite à la lecture, puis compressée.
            try {
                BitmapFactory.Options mesure = new BitmapFactory.Options();
                // The first pass reads only the dimensions; the stream is then reopened because
                // that decode consumed it.
                mesure.inJustDecodeBounds = true;
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    BitmapFactory.decodeStream(in, null, mesure);
                }
                int echantillon = 1;
                while (mesure.outWidth / (echantillon * 2) >= 1200) echantillon *= 2;
                BitmapFactory.Options lecture = new BitmapFactory.Options();
                lecture.inSampleSize = echantillon;
                Bitmap image;
                try (InputStream in = getContentResolver().openInputStream(source)) {
                    image = BitmapFactory.decodeStream(in, null, lecture);
                }
                if (image == null) throw new Exception("image illisible");
                // Images wider than 1400 are scaled to 1400 keeping the ratio: 2000×1500 becomes
                // 1400×1050.
                if (image.getWidth() > 1400) {
                    int hauteur = Math.round(image.getHeight() * 1400f / image.getWidth());
                    image = Bitmap.createScaledBitmap(image, 1400, hauteur, true);
                }
                // Overwrites the single bandeau.jpg, so a new photo replaces the old one; JPEG
                // quality is 82.
                try (FileOutputStream out = new FileOutputStream(fichierPhoto())) {
                    image.compress(Bitmap.CompressFormat.JPEG, 82, out);
                }
                // The answer re-reads the saved file, so the page gets exactly what photoBandeau
                // returns later.
                rendre(id, new JSONObject().put("photo", photoEnTexte()).toString());
            } catch (Exception erreur) {
                rendre(id, "{\"erreur\":\"photo\"}");
            }
        }).start();
    }

    /** Le contact choisi revient ici : (nom, numéro) → page. */
    private void contactChoisi(int resultat, Intent data) {
        // No pending id means the result is stale or was already answered.
        if (idContact == null) return;
        String id = idContact;
        idContact = null;
        Uri contact = (resultat == RESULT_OK && data != null) ? data.getData() : null;
        if (contact == null) { rendre(id, "{\"annule\":true}"); return; }
        try (Cursor c = getContentResolver().query(contact,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            if (c == null || !c.moveToFirst()) { rendre(id, "{\"erreur\":\"contact\"}"); return; }
            // Column 0 is the display name and 1 the number, in projection order; null columns
            // become empty strings.
            rendre(id, new JSONObject()
                    .put("nom", c.getString(0) == null ? "" : c.getString(0))
                    .put("numero", c.getString(1) == null ? "" : c.getString(1)).toString());
        } catch (Exception erreur) {
            rendre(id, "{\"erreur\":\"contact\"}");
        }
    }
}

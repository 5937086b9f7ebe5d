package fr.dratefen.typemend;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import bouchons.RelaisBouchon;
import bouchons.SiteBouchon;

/** Aides des tests : serveurs de remplacement, attente des réponses, appels du pont. */
final class Outils {
    private Outils() {}

    /**
     * Each demarrer returns quietly when its port is already bound, so calling this before every
     * test starts the servers only once per JVM.
     */
    static void bouchons() throws Exception {
        RelaisBouchon.demarrer();
        SiteBouchon.demarrer();
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne (10 s au plus). */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, so 10 s; the sleep lets worker threads such as HTTP calls
        // progress and idle() runs whatever they posted to the main thread, and nothing waits if
        // the condition already holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("rien n'est venu");
    }

    /** Appelle une méthode du pont TypemendNatif comme la page le fait. */
    static Object pont(WebView web, String methode, Object... args) throws Exception {
        Object pont = shadowOf(web).getJavascriptInterface("TypemendNatif");
        // Methods are matched by name and argument count only, the first hit wins, and the
        // arguments must fit its parameter types or invoke throws.
        for (Method m : pont.getClass().getMethods()) {
            if (m.getName().equals(methode) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(pont, args);
            }
        }
        throw new NoSuchMethodException(methode);
    }

    /** Ce que le pont a rendu à la page pour cet id. */
    static String reponse(WebView web, String id) throws InterruptedException {
        // For id e1 the prefix is window.__retour("e1", and a script
        // window.__retour("e1",{"restant":10}) yields {"restant":10}: the prefix is cut off and
        // the single closing character dropped.
        String debut = "window.__retour(\"" + id + "\",";
        attendre(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(debut));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return js.substring(debut.length(), js.length() - 1);
    }

    /** La vue de ce texte (touche, bouton) sous v ; null sans elle. */
    static TextView touche(View v, String texte) {
        // Depth-first in child order with an exact text match; the first view found wins.
        if (v instanceof TextView && texte.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = touche(((ViewGroup) v).getChildAt(i), texte);
            if (t != null) return t;
        }
        return null;
    }

    /** Le champ d'une autre appli, ouvert sous le clavier : l'adresse du contenu qu'il y dépose (null sans). */
    static Uri contenuDepose(ClavierService clavier, String... types) {
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        Uri[] recu = new Uri[1];
        // Fires only for MIME types matching types and keeps the first clip item's uri; returning
        // null tells the field the whole payload was used.
        e.setOnReceiveContentListener(types, (v, c) -> {
            recu[0] = c.getClip().getItemAt(0).getUri();
            return null;
        });
        EditorInfo info = new EditorInfo();
        ((InputMethod) clavier.onCreateInputMethodInterface()).startInput(e.onCreateInputConnection(info), info);
        // Runs after startInput so the keyboard already holds the field's connection; only content
        // delivered during this call is seen, since the value is read right after.
        clavier.onStartInputView(info, false);
        return recu[0];
    }

    /** Le fournisseur d'une autre appli : un fichier « compte rendu.txt », ou un contact et son numéro. */
    public static class AutreAppli extends ContentProvider {
        static final byte[] CONTENU = "Compte rendu du 3 mars".getBytes();
        private static final Map<String, Object> VALEURS = Map.of(OpenableColumns.DISPLAY_NAME, "compte rendu.txt",
                OpenableColumns.SIZE, CONTENU.length, ContactsContract.CommonDataKinds.Phone.NUMBER, "06 12 34 56 78");

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri and filters and returns one row with the requested columns in their
         * order, null for any column not in VALEURS; a projection must be passed.
         */
        @Override public Cursor query(Uri u, String[] colonnes, String s, String[] a, String t) {
            MatrixCursor m = new MatrixCursor(colonnes);
            Object[] ligne = new Object[colonnes.length];
            for (int i = 0; i < colonnes.length; i++) ligne[i] = VALEURS.get(colonnes[i]);
            m.addRow(ligne);
            return m;
        }
        /**
         * Each call writes CONTENU to a new temp file opened read-only; an IOException becomes
         * FileNotFoundException, the only checked exception openFile may throw.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            try {
                File f = File.createTempFile("autre", ".bin");
                f.deleteOnExit();
                Files.write(f.toPath(), CONTENU);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.IOException e) { throw new FileNotFoundException(); }
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}

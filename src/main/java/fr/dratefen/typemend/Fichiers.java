package fr.dratefen.typemend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Donne des adresses « content:// », en lecture seule, pour les fichiers que
 * Typemend dépose dans son dossier de partage.
 */
public class Fichiers extends ContentProvider {

    static final String AUTORITE = "fr.dratefen.typemend.fichiers";

    /** Le dossier où les fichiers offerts sont déposés. */
    static File dossier(Context c) {
        File d = new File(c.getCacheDir(), "partage");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** L'adresse stable d'un fichier déjà copié dans le dossier. */
    static Uri adresse(File f) {
        return Uri.parse("content://" + AUTORITE + "/" + Uri.encode(f.getName()));
    }

    private File fichier(Uri uri) throws FileNotFoundException {
        String nom = uri.getLastPathSegment();
        if (nom == null || nom.contains("/") || nom.contains("..")) {
            throw new FileNotFoundException();
        }
        File f = new File(dossier(getContext()), nom);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    static String typeDe(String nom) {
        int i = nom.lastIndexOf('.');
        String type = i < 0 ? null
                : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(nom.substring(i + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /** Le nom d'origine retrouvé depuis le nom stocké (« 1234_rapport.pdf » → rapport.pdf). */
    private static String nomAffiche(String nomStocke) {
        int i = nomStocke.indexOf('_');
        return i > 0 ? nomStocke.substring(i + 1) : nomStocke;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fichier(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String nom = uri.getLastPathSegment();
        return nom == null ? null : typeDe(nom);
    }

    @Override
    public Cursor query(Uri uri, String[] colonnes, String sel, String[] args, String tri) {
        File f;
        try {
            f = fichier(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (colonnes == null) {
            colonnes = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        ArrayList<String> cols = new ArrayList<>();
        ArrayList<Object> vals = new ArrayList<>();
        for (String c : colonnes) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) {
                cols.add(c);
                vals.add(nomAffiche(f.getName()));
            } else if (OpenableColumns.SIZE.equals(c)) {
                cols.add(c);
                vals.add(f.length());
            }
        }
        MatrixCursor curseur = new MatrixCursor(cols.toArray(new String[0]), 1);
        curseur.addRow(vals.toArray());
        return curseur;
    }

    @Override public Uri insert(Uri uri, ContentValues cv) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String sel, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues cv, String sel, String[] args) { throw new UnsupportedOperationException(); }

    /** Efface les fichiers déposés il y a plus de deux jours. */
    static void menage(Context c) {
        File[] fichiers = dossier(c).listFiles();
        if (fichiers == null) return;
        long limite = System.currentTimeMillis() - 2L * 86_400_000L;
        for (File f : fichiers) {
            if (f.lastModified() < limite) f.delete();
        }
    }
}

/*
 * Activity with two modes, picked from the launching intent's "mode" extra. Without "capture" it
 * opens the system file picker, then on a background thread copies the chosen content into the
 * folder given by Fichiers.dossier, capped at MAX bytes, and passes the copy with its MIME type to
 * ClavierService.pieceEnAttente, finishing after a toast if anything failed. With "capture" it
 * draws the "texte" extra as a chat-bubble PNG, keeps that file in the image field and shows it in
 * a card. The card's buttons share it, save it to the gallery, hand it to ClavierService, or
 * close. On Android 9 and below, saving first asks for a storage permission, and its result calls
 * enregistrer again.
 */
package fr.dratefen.typemend;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Deux usages : choisir un fichier à joindre près du clavier, ou montrer un message dessiné
// en image dans une fenêtre avec Envoyer / Enregistrer / Mettre près du clavier / Fermer.
public class PieceActivity extends Activity {
    // Seuil anti-explosion de stockage : au-delà, on refuse les fichiers surdimensionnés.
    static final long MAX = 100L * 1024 * 1024;
    /**
     * PNG written by dessinerImage, used by the preview, partager, enregistrer and the "put near
     * keyboard" button. When drawing fails it stays null, and the activity finishes before any of
     * those can run.
     */
    private File image;

    @Override
    protected void attachBaseContext(Context b) {
        // The base context is passed through Langue.ctx first, so every getString in this activity
        // reads resources through the returned context.
        super.attachBaseContext(Langue.ctx(b));
    }
    /**
     * Request code that lets onActivityResult ignore any result other than the file picker's.
     */
    private static final int CHOIX = 9;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Runs on every creation, before either mode is chosen.
        Fichiers.menage(this);
        // Deux usages : « capture » montre le message ; sinon ouvre le sélecteur.
        String mode = getIntent().getStringExtra("mode");
        if ("capture".equals(mode)) {
            montrerCapture(getIntent().getStringExtra("texte"));
            return;
        }
        // After a recreation (a rotation causes none, see the manifest), the picker is not
        // launched again; the earlier request's result still arrives in onActivityResult.
        if (s != null) return;
        try {
            Intent f = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(f, CHOIX);
        } catch (Exception e) { finish(); }
    }

    /**
     * Converts density-independent pixels to real pixels, rounded; at density 2.0, dp(18) gives
     * 36.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    /**
     * Request code for the storage permission asked in enregistrer, checked in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION = 10;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != CHOIX) return;
        // A cancelled picker, missing data or a null Uri all end in finish() with no message.
        Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) { finish(); return; }
        // Copie asynchrone : la lecture et la copie d'un gros fichier ne bloquent pas le fil UI.
        new Thread(() -> {
            String erreur = null;
            try {
                // "fichier" is the fallback name when the provider gives no display name; the type
                // may be null and is filled in below from the name.
                String nom = "fichier", type = getContentResolver().getType(uri);
                long taille = -1;
                // Query failures are swallowed so the copy can still run; a size left at -1 means
                // unknown, and the byte count in the copy loop then enforces MAX.
                try (Cursor c = getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        if (!c.isNull(0)) nom = c.getString(0);
                        if (!c.isNull(1)) taille = c.getLong(1);
                    }
                } catch (Exception ignore) { }
                // Rejects declared oversize files before any byte is copied; like the check in the
                // copy loop, this IllegalStateException becomes the "too large" message.
                if (taille > MAX) throw new IllegalStateException("gros");
                // Keeps letters and digits of any script plus dot, underscore, space and hyphen;
                // "rapport:final?.pdf" becomes "rapport_final_.pdf".
                nom = nom.replaceAll("[^\\p{L}\\p{N}._ -]", "_");
                // Keeps the last 80 characters, so the extension survives; a 100-character name
                // loses its first 20.
                if (nom.length() > 80) nom = nom.substring(nom.length() - 80);
                if (type == null) type = Fichiers.typeDe(nom);
                // Copie bornée vers un nom horodaté ; le fichier partiel est supprimé en cas d'échec.
                File f = new File(Fichiers.dossier(this), System.currentTimeMillis() + "_" + nom);
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(f)) {
                    byte[] t = new byte[65536]; int n; long lu = 0;
                    while ((n = in.read(t)) > 0) {
                        lu += n;
                        // The count is tested before writing, so the copy stops as soon as the
                        // total passes MAX; a 150 MB stream aborts after about 100 MB.
                        if (lu > MAX) throw new IllegalStateException("gros");
                        out.write(t, 0, n);
                    }
                } catch (Exception e) { f.delete(); throw e; }
                ClavierService.pieceEnAttente(f, type);
            } catch (IllegalStateException e) {
                erreur = getString(R.string.piece_trop_grosse);
            } catch (Exception e) {
                erreur = getString(R.string.piece_erreur);
            }
            // The lambda below needs an effectively final copy of erreur.
            final String er = erreur;
            // Le message et finish() passent par le fil UI.
            runOnUiThread(() -> { if (er != null) Toast.makeText(this, er, Toast.LENGTH_LONG).show(); finish(); });
        }).start();
    }

    // ── Capture d'un message ───────────────────────────────

    // Montre le message dessiné dans une carte centrée sur fond assombri,
    // avec Envoyer / Enregistrer / Mettre près du clavier / Fermer.
    private void montrerCapture(String texte) {
        // Blank or missing text closes the activity without drawing anything.
        if (texte == null || texte.trim().isEmpty()) { finish(); return; }
        try { image = dessinerImage(texte); } catch (Exception e) { image = null; }
        if (image == null) { Toast.makeText(this, R.string.piece_erreur, Toast.LENGTH_LONG).show(); finish(); return; }

        // Fond assombri ; toucher en dehors ferme.
        LinearLayout fond = new LinearLayout(this);
        fond.setOrientation(LinearLayout.VERTICAL);
        fond.setGravity(Gravity.CENTER);
        // Semi-transparent full-screen backdrop; its click listener closes the activity.
        fond.setBackgroundColor(0xE60B1220);
        fond.setPadding(dp(18), dp(24), dp(18), dp(24));
        fond.setOnClickListener(v -> finish());

        // Carte : titre, aperçu, boutons.
        LinearLayout carte = new LinearLayout(this);
        carte.setOrientation(LinearLayout.VERTICAL);
        carte.setPadding(dp(16), dp(16), dp(16), dp(12));
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFFFFFFFF); g.setCornerRadius(dp(22));
        carte.setBackground(g);
        carte.setClickable(true);   // un toucher dans la carte ne ferme pas

        TextView titre = new TextView(this);
        titre.setText(R.string.capture_titre);
        titre.setTextColor(0xFF0F172A); titre.setTextSize(18); titre.setTypeface(Typeface.DEFAULT_BOLD);
        titre.setGravity(Gravity.CENTER);
        carte.addView(titre, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView apercu = new ImageView(this);
        // The preview is decoded back from the PNG on disk, the same file the buttons act on.
        apercu.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
        apercu.setAdjustViewBounds(true);
        apercu.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Aperçu défilable : on borne sa hauteur pour que la carte + les 4 boutons
        // restent visibles, même si le message est long.
        ScrollView defile = new ScrollView(this);
        defile.addView(apercu, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The preview cap is 42% of the screen height; on a 2000-pixel-tall screen, maxH is 840.
        int maxH = Math.round(getResources().getDisplayMetrics().heightPixels * 0.42f);
        LinearLayout.LayoutParams la = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        la.setMargins(0, dp(12), 0, dp(12));
        carte.addView(defile, la);
        // Si l'image dépasse la hauteur max, on la borne ; sinon elle garde sa taille naturelle.
        defile.post(() -> {
            if (defile.getHeight() > maxH) {
                defile.getLayoutParams().height = maxH;
                defile.requestLayout();
            }
        });

        carte.addView(bouton(getString(R.string.capture_envoyer), 0xFF2563EB, 0xFFFFFFFF, v -> partager()));
        carte.addView(bouton(getString(R.string.capture_enregistrer), 0xFF0EA5E9, 0xFFFFFFFF, v -> enregistrer()));
        // Hands the PNG to the keyboard service as a pending attachment with a fixed image/png
        // type, then closes.
        carte.addView(bouton(getString(R.string.capture_mettre), 0xFFF97316, 0xFFFFFFFF, v -> {
            ClavierService.pieceEnAttente(image, "image/png");
            finish();
        }));
        carte.addView(bouton(getString(R.string.capture_fermer), 0xFFE2E8F0, 0xFF0F172A, v -> finish()));

        fond.addView(carte, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(fond);
    }

    /**
     * Builds a full-width rounded button 48 dp high with 4 dp vertical margins; couleur is the
     * background and texte the label color.
     */
    private TextView bouton(String t, int couleur, int texte, View.OnClickListener quoi) {
        TextView b = new TextView(this);
        b.setText(t); b.setTextColor(texte); b.setTextSize(16); b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setColor(couleur); g.setCornerRadius(dp(14));
        b.setBackground(g);
        b.setOnClickListener(quoi);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        lp.setMargins(0, dp(4), 0, dp(4));
        b.setLayoutParams(lp);
        return b;
    }

    // Dessine le message dans une bulle sur fond dégradé, avec l'horodatage dessous,
    // et l'enregistre en PNG.
    private File dessinerImage(String texte) throws Exception {
        // Fixed 1080-pixel-wide canvas; the bubble is at most 880 wide, and the text inside it at
        // most 880 − 2×46 = 788.
        final int W = 1080, marge = 70, pad = 46, maxBulle = 880;
        TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(46f);

        // Largeur du texte : celle qu'il demande, bornée entre 60 et la bulle maximale.
        int desire = (int) Math.min(maxBulle - 2 * pad,
                Math.ceil(StaticLayout.getDesiredWidth(texte, p)) + 2);
        desire = Math.max(desire, 60);
        StaticLayout sl = StaticLayout.Builder
                .obtain(texte, 0, texte.length(), p, desire)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(8f, 1f)
                .build();

        int bulleL = desire + 2 * pad;
        // Example: a layout 60 px tall gives bulleH = 152, and H = max(140 + 152 + 50, 620) = 620,
        // so short messages still get a 620-pixel image.
        int bulleH = sl.getHeight() + 2 * pad;
        int H = Math.max(marge * 2 + bulleH + 50, 620);   // + place pour l'horodatage
        Bitmap bm = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);

        // Fond doux LÉGÈREMENT bleuté.
        Paint fond = new Paint();
        fond.setShader(new LinearGradient(0, 0, 0, H, 0xFFEFF6FF, 0xFFDBEAFE, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, W, H, fond);

        // Bulle alignée à droite, centrée verticalement.
        float bx = W - marge - bulleL;
        // The bubble is centered in the height left after the 50-pixel timestamp strip, and never
        // sits closer than marge to the top. With the numbers above, by = max(70, (620 − 50 −
        // 152)/2) = 209 and bx = 1080 − 70 − 394 = 616.
        float by = Math.max(marge, (H - 50 - bulleH) / 2f);

        // Ombre portée douce, puis la bulle en dégradé.
        Paint om = new Paint(Paint.ANTI_ALIAS_FLAG); om.setColor(0x22000000);
        // The shadow is the same rounded rectangle shifted 4 px right and 8 px down, drawn first
        // so the bubble covers most of it.
        c.drawRoundRect(new RectF(bx + 4, by + 8, bx + bulleL + 4, by + bulleH + 8), 48, 48, om);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(bx, by, bx + bulleL, by + bulleH,
                0xFF2563EB, 0xFF0EA5E9, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(bx, by, bx + bulleL, by + bulleH), 48, 48, bg);

        // Texte blanc bien lisible sur le fond bleu.
        c.save();
        // The layout draws from the origin, so the canvas is moved to the bubble's inner top-left
        // corner and restored afterwards.
        c.translate(bx + pad, by + pad);
        sl.draw(c);
        c.restore();

        // Horodatage en grisé, discret, sous la bulle (date et heure de la capture)
        Paint horo = new Paint(Paint.ANTI_ALIAS_FLAG);
        horo.setColor(0xFF64748B); horo.setTextSize(30f); horo.setTextAlign(Paint.Align.RIGHT);
        String stamp = new SimpleDateFormat("dd/MM/yyyy  HH:mm",
                Locale.getDefault()).format(new Date());
        // Right-aligned 8 px inside the margin and 46 px below the bubble's bottom, inside the
        // strip reserved in H (y = 407 in the example).
        c.drawText(stamp, W - marge - 8, by + bulleH + 46, horo);

        // Saved in the same folder as attachments from the picker, under a millisecond-stamped
        // name.
        File out = new File(Fichiers.dossier(this), System.currentTimeMillis() + "_message.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    // Partage l'image via le sélecteur système.
    private void partager() {
        // The file is turned into a shareable Uri by Fichiers.adresse.
        Uri u = Fichiers.adresse(image);
        Intent s = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The read-permission flag applies to URIs in the intent's ClipData, so the stream Uri is
        // also put there for the receiving app to open it.
        s.setClipData(ClipData.newRawUri("", u));
        // The activity closes only once the chooser has started; on failure it stays open with a
        // toast.
        try { startActivity(Intent.createChooser(s, getString(R.string.capture_envoyer))); finish(); }
        catch (Exception e) { Toast.makeText(this, R.string.piece_erreur, Toast.LENGTH_LONG).show(); }
    }

    // Copie l'image dans le dossier Images/Typemend (galerie). Sous Android 9 et moins,
    // la permission d'écriture du stockage est demandée d'abord.
    private void enregistrer() {
        // Avant Android 10 : WRITE_EXTERNAL_STORAGE requise.
        if (Build.VERSION.SDK_INT < 29
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Saving resumes in onRequestPermissionsResult once the user answers.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION);
            return;
        }
        boolean ok = false;
        try {
            // Locale.ROOT keeps the timestamp digits ASCII whatever the device language; the name
            // looks like Typemend_yyyyMMdd_HHmmss.png.
            String nom = "Typemend_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.ROOT).format(new Date()) + ".png";
            if (Build.VERSION.SDK_INT >= 29) {   // Android 10+ → MediaStore (galerie)
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, nom);
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Typemend");
                // While IS_PENDING is 1, other apps do not see the entry; it is set back to 0 only
                // after the bytes are written.
                v.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                // A null insert result leaves ok false, so the "not saved" toast is shown.
                if (u != null) {
                    try (OutputStream o = getContentResolver().openOutputStream(u);
                         InputStream in = new FileInputStream(image)) {
                        byte[] t = new byte[65536]; int n;
                        while ((n = in.read(t)) > 0) o.write(t, 0, n);
                    }
                    v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0);
                    getContentResolver().update(u, v, null, null);
                    ok = true;
                }
            } else {   // Android ≤ 9 → répertoire externe public (permission ci-dessus garantie)
                File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Typemend");
                // mkdirs's result is ignored; if the folder is missing, the FileOutputStream below
                // throws and the catch reports failure.
                d.mkdirs();
                File f = new File(d, nom);
                try (FileOutputStream o = new FileOutputStream(f);
                     InputStream in = new FileInputStream(image)) {
                    byte[] t = new byte[65536]; int n;
                    while ((n = in.read(t)) > 0) o.write(t, 0, n);
                }
                // Fichier hors MediaStore : on le signale pour qu'il soit visible dans la galerie.
                MediaScannerConnection.scanFile(this,
                        new String[]{f.getAbsolutePath()}, new String[]{"image/png"}, null);
                ok = true;
            }
        } catch (Exception e) { ok = false; }
        Toast.makeText(this, ok ? R.string.capture_enregistree : R.string.capture_pas_enregistree,
                Toast.LENGTH_LONG).show();
        // On failure the card stays open, so the user can retry or choose another action.
        if (ok) finish();   // une fois la copie faite dans la galerie, on referme
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // When permission is granted, enregistrer runs again and now gets past its check; a denial
        // or an empty result only shows the "not saved" toast.
        if (code == PERMISSION && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            enregistrer();
        else if (code == PERMISSION)
            Toast.makeText(this, R.string.capture_pas_enregistree, Toast.LENGTH_LONG).show();
    }
}

/*
 * Exercises PieceActivity in two modes: forwarding a file picked through the system chooser, which
 * it copies into the app's folder for the keyboard to drop into the next field, and rendering a
 * text to a PNG that it shares. choisir launches the activity, takes the GET_CONTENT it started
 * and replies to it; champSuivant reports what a fresh keyboard drops; lire reads a uri back
 * through the content resolver.
 */
package fr.dratefen.typemend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceActivityTest {
    /** Le sélecteur rend sa réponse à PieceActivity lancée comme par la touche 📎. */
    private PieceActivity choisir(int resultat, Intent donnees) {
        // NEW_TASK as for a start from the keyboard service, which is not an activity.
        PieceActivity a = Robolectric.buildActivity(PieceActivity.class,
                new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        Intent selecteur = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, selecteur.getAction());
        shadowOf(a).receiveResult(selecteur, resultat, donnees);
        return a;
    }

    /** Le champ suivant : ce que le clavier y dépose. */
    private Uri champSuivant() {
        // A new service on each call, so the pending piece has to outlive any one instance.
        ClavierService clavier = Robolectric.buildService(ClavierService.class).create().get();
        clavier.onCreateInputView();
        return Outils.contenuDepose(clavier, "text/*", "application/*");
    }

    private static byte[] lire(Uri u) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(u)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void unFichierChoisiEstCopiePuisDonneAuChampSuivant() throws Exception {
        // Clears any piece left pending so the cancel case starts empty.
        ClavierService.pieceEnAttente(null, null);
        Activity annule = choisir(Activity.RESULT_CANCELED, null);
        assertTrue(annule.isFinishing());
        assertNull(champSuivant());

        // Registers AutreAppli under the picked uri's authority so the activity can read it.
        Robolectric.setupContentProvider(Outils.AutreAppli.class, "autre.appli");
        Activity a = choisir(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://autre.appli/doc/42")));
        Outils.attendre(a::isFinishing);
        // The copy keeps the provider's display name after some prefix and an underscore, and
        // exactly one such file must exist.
        File[] copies = Fichiers.dossier(a).listFiles((d, n) -> n.endsWith("_compte rendu.txt"));
        assertEquals(1, copies.length);
        assertArrayEquals(Outils.AutreAppli.CONTENU, Files.readAllBytes(copies[0].toPath()));
        Uri u = champSuivant();
        assertEquals(Fichiers.adresse(copies[0]), u);
        assertTrue(u.toString().startsWith("content://fr.dratefen.typemend.fichiers/"));
        // Reading through the resolver shows the app's own provider serves the copy.
        assertArrayEquals(Outils.AutreAppli.CONTENU, lire(u));
    }

    @Test
    public void laCaptureDUnTexteEcritUnPngQueEnvoyerPartage() throws Exception {
        // setup() runs the whole start and the PNG is checked right after, so capture writes it
        // during that start.
        PieceActivity a = Robolectric.buildActivity(PieceActivity.class, new Intent()
                .putExtra("mode", "capture").putExtra("texte", "On se voit à 18 h ?")).setup().get();
        File[] png = Fichiers.dossier(a).listFiles((d, n) -> n.endsWith("_message.png"));
        assertEquals(1, png.length);
        byte[] b = Files.readAllBytes(png[0].toPath());
        // 0x89 followed by PNG opens the standard PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(b, 4));

        TextView envoyer = Outils.touche(a.getWindow().getDecorView(), a.getString(R.string.capture_envoyer));
        envoyer.performClick();
        Intent choix = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, choix.getAction());
        // The share goes through a chooser wrapping ACTION_SEND; the stream uri needs the read
        // grant for the receiving app to open it.
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals(Fichiers.adresse(png[0]), envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((envoi.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(b, lire(Fichiers.adresse(png[0])));
        assertTrue(a.isFinishing());
    }
}

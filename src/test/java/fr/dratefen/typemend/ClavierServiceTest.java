/*
 * Runs ClavierService under Robolectric as Android would, with a real EditText standing in for
 * another app's field. Each test builds the service and its input view, then attaches a field by
 * passing the EditText's InputConnection to startInput followed by onStartInputView. Keys are
 * pressed by their visible label through Outils.touche, and the status line is read at child index
 * 1 of the view. Answers from Relais come from what Outils.bouchons sets up, so expected texts and
 * counts such as 9 and 8 follow from that setup.
 */
package fr.dratefen.typemend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClavierServiceTest {
    private ClavierService clavier;
    private View vue;
    private EditText champ;

    @Before
    public void preparer() throws Exception {
        // Must run before the service is built, so that the service starts with Outils.bouchons
        // already applied.
        Outils.bouchons();
        clavier = Robolectric.buildService(ClavierService.class).create().get();
        vue = clavier.onCreateInputView();
        champ = nouveauChamp();
    }

    /** Le champ d'une autre appli : son InputConnection est donnée au clavier comme le fait Android. */
    private EditText nouveauChamp() {
        // Every call gives a new field: a false restart flag clears the keyboard's pending state,
        // and onStartInputView hands over any waiting file.
        EditText e = new EditText(RuntimeEnvironment.getApplication());
        EditorInfo info = new EditorInfo();
        InputConnection ic = e.onCreateInputConnection(info);
        ((InputMethod) clavier.onCreateInputMethodInterface()).startInput(ic, info);
        clavier.onStartInputView(info, false);
        return e;
    }

    /**
     * Presses keys in order by their current label, so after shift the label "B" is the one to
     * press.
     */
    private void taper(String... touches) { for (String t : touches) Outils.touche(vue, t).performClick(); }

    /** Ce que dit la ligne sous la barre. */
    private String dit() { return ((TextView) ((ViewGroup) vue).getChildAt(1)).getText().toString(); }

    /**
     * Reads through the service's own resources, which the assertions compare against what the
     * keyboard shows.
     */
    private String texte(int id, Object... args) { return clavier.getString(id, args); }

    @Test
    public void taperAvecMajusculeEtEffacer() throws Exception {
        // Shift makes the next letter "B"; the backspace then removes the "s".
        taper("⇧", "B", "o", "n", "s", "⌫");
        assertEquals("Bon", champ.getText().toString());
        // Pressing the key labelled "normal" moves the lettering on to "gras", so the "a" comes
        // out bold.
        taper("normal", "a");
        assertEquals("Bon" + Lettrage.styliser("a", "gras"), champ.getText().toString());
        // One backspace removes the whole bold character, and the style key then moves on to
        // "italique".
        taper("⌫", "gras");
        assertEquals("Bon", champ.getText().toString());
        assertEquals("italique", Outils.touche(vue, "italique").getText().toString());
        Relais.reglages(clavier).edit().putBoolean("vibration", true).apply();
        // The plain EditText has no editor action, so Enter types a newline and vibrates because
        // the setting is on.
        taper("⏎");
        assertEquals("Bon\n", champ.getText().toString());
        assertTrue(shadowOf(clavier.getSystemService(android.os.Vibrator.class)).isVibrating());
    }

    @Test
    public void unEspaceFaitSoulignerLesFautesProbables() throws Exception {
        taper("c", "a", texte(R.string.espace));
        // Proofreading runs in the background, so the test waits until an underline appears.
        Outils.attendre(() -> champ.getText().getSpans(0, 3, UnderlineSpan.class).length > 0);
        Spanned t = champ.getText();
        UnderlineSpan s = t.getSpans(0, 3, UnderlineSpan.class)[0];
        assertEquals("ca ", t.toString());
        assertEquals(0, t.getSpanStart(s));
        // The underline covers "ca" only, not the space that started the check.
        assertEquals(2, t.getSpanEnd(s));
    }

    @Test
    public void corrigerPuisAnnuler() throws Exception {
        champ.setText("bonjour  ca va");
        taper(texte(R.string.b_corriger));
        assertEquals(texte(R.string.en_cours), dit());
        Outils.attendre(() -> champ.getText().toString().equals("Bonjour ça va."));
        // 9 is the remaining count given by the stubbed relay for this request.
        assertEquals(texte(R.string.fait_corriger) + " " + texte(R.string.restant, 9), dit());
        taper(texte(R.string.b_annuler));
        assertEquals("bonjour  ca va", champ.getText().toString());
        assertEquals(texte(R.string.annule), dit());
    }

    @Test
    public void ameliorerAvecLeStyleChoisiPourCetAppelSeulement() throws Exception {
        champ.setText("salut ca va");
        taper(texte(R.string.b_ameliorer), texte(R.string.style_pro));
        Outils.attendre(() -> champ.getText().toString().equals("Bonjour ça va.\nCordialement."));
        // The style chosen for the request is not saved as the default style.
        assertEquals("naturel", Relais.reglages(clavier).getString("r_style", "naturel"));
        taper(texte(R.string.b_corriger));
        // Correcting the already improved text returns it unchanged, which the keyboard reports as
        // already correct.
        Outils.attendre(() -> dit().startsWith(texte(R.string.deja_bon)));
    }

    @Test
    public void unChampVideNAppellePasLeRelais() {
        taper(texte(R.string.b_ia));
        assertEquals(texte(R.string.ecris_message), dit());
        // A missing "appareil" setting is taken as a sign that Relais was never reached.
        assertFalse(Relais.reglages(clavier).contains("appareil"));
    }

    @Test
    public void garderUnMessageSurUneLettre() throws Exception {
        champ.setText("Je suis en route");
        taper(texte(R.string.b_enregistrer));
        assertEquals(texte(R.string.choisis_touche), dit());
        taper("r");
        assertEquals(texte(R.string.message_garde_touche, "r"), dit());
        assertEquals("Je suis en route", ClavierService.raccourcis(clavier).getString("r"));
        // The new message comes after the four defaults, at index 4.
        assertEquals("Je suis en route", ClavierService.phrases(clavier).getString(4));
        // "r" is already taken, so the message keeps waiting until it is saved without a key,
        // which makes 6 entries.
        taper(texte(R.string.b_enregistrer), "r");
        assertEquals(texte(R.string.touche_prise), dit());
        taper(texte(R.string.sans_touche));
        assertEquals(texte(R.string.message_garde), dit());
        assertEquals(6, ClavierService.phrases(clavier).length());

        EditText autre = nouveauChamp();
        // The shortcut works in any later field.
        assertTrue(Outils.touche(vue, "r").performLongClick());
        assertEquals("Je suis en route", autre.getText().toString());
        taper("★", "Merci beaucoup !");
        assertEquals("Je suis en routeMerci beaucoup !", autre.getText().toString());
    }

    @Test
    public void laPieceEnAttenteVaDansLeChampSuivant() throws Exception {
        File f = new File(Fichiers.dossier(clavier), "1_photo.png");
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[]{1, 2, 3}); }
        ClavierService.pieceEnAttente(f, "image/png");
        assertEquals(Fichiers.adresse(f), Outils.contenuDepose(clavier, "image/*"));
        assertEquals(texte(R.string.piece_ajoutee), dit());
    }

    @Test
    public void programmerOuvreLEcranDesProgrammesAvecLeTexte() {
        champ.setText("Joyeux anniversaire");
        taper(texte(R.string.b_programmer));
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("programmes", i.getStringExtra("page"));
        assertEquals("Joyeux anniversaire", i.getStringExtra("texte"));
    }

    @Test
    public void unNouveauChampNHeritePasDuPrecedentNiDUneReponseTardive() throws Exception {
        champ.setText("ca va");
        taper(texte(R.string.b_corriger));
        Outils.attendre(() -> !champ.getText().toString().equals("ca va"));
        taper(texte(R.string.b_enregistrer));
        EditText autre = nouveauChamp();
        // A new field drops the message waiting for its key, so the "no key" button is gone.
        assertNull(Outils.touche(vue, texte(R.string.sans_touche)));
        // With nothing waiting, "s" types normally, and Annuler does nothing because the undo
        // belonged to the previous field.
        taper("s", "a", "l", "u", "t", texte(R.string.b_annuler));
        assertEquals("salut", autre.getText().toString());
        assertFalse(ClavierService.raccourcis(clavier).has("s"));

        taper(texte(R.string.b_corriger));
        // The correction was asked for from the previous field, and this new field holds different
        // text when the answer arrives.
        EditText carte = nouveauChamp();
        carte.setText("Numéro de carte : 12");
        Outils.attendre(() -> Relais.reglages(clavier).getInt("restant", -1) == 8);
        // The pause and the idle main looper let any late callback run before checking that
        // neither field was written to.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Numéro de carte : 12", carte.getText().toString());
        assertEquals("salut", autre.getText().toString());
    }

    @Test
    public void laToucheDAppelFaitChoisirUnContactPuisLeCompose() {
        assertEquals(texte(R.string.notif_appeler), Outils.touche(vue, "📞").getContentDescription());
        taper("📞");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("appel", i.getStringExtra("mode"));
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActionActivity a = Robolectric.buildActivity(ActionActivity.class, i).setup().get();
        // ActionActivity starts a contact pick first, and its result is handed back below.
        Intent choix = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, choix.getAction());
        // The picked contact URI is served by the test's own provider under the authority
        // "autre.appli".
        Robolectric.setupContentProvider(Outils.AutreAppli.class, "autre.appli");
        shadowOf(a).receiveResult(choix, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://autre.appli/contacts/7")));
        Intent appel = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, appel.getAction());
        assertEquals("tel:0612345678", appel.getDataString());
        // After the dial intent is sent, the activity closes itself.
        assertTrue(a.isFinishing());
    }

    @Test
    public void unAppuiLongEffaceLeMessageEtSaLettre() throws Exception {
        taper("★");
        // Forgetting one of the four defaults leaves three, and the stored list stays empty of it,
        // so no defaults come back.
        assertTrue(Outils.touche(vue, "Merci beaucoup !").performLongClick());
        assertEquals(texte(R.string.message_efface), dit());
        JSONArray p = ClavierService.phrases(clavier);
        assertEquals(3, p.length());
        assertFalse(p.toString().contains("Merci beaucoup"));

        champ.setText("Je suis en route");
        taper(texte(R.string.b_enregistrer), "r", "★");
        // Forgetting a message also frees the letter it was on and leaves the list as it was
        // before it was saved.
        assertTrue(Outils.touche(vue, "Je suis en route").performLongClick());
        assertFalse(ClavierService.raccourcis(clavier).has("r"));
        assertEquals(p.toString(), ClavierService.phrases(clavier).toString());
    }
}

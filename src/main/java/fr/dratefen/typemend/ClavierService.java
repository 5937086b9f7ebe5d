/*
 * The keyboard itself: an input method whose view is built in code, a bar of actions above an
 * AZERTY layout. Keys write through the current InputConnection; the bar sends the field's text
 * (the selection, else all of it) to Relais.corriger and puts the answer in its place, keeping the
 * text as it was for b_annuler. A space or full stop asks Relais.verifier for probable faults, which
 * are underlined in place. Saved messages and their letter keys live in Relais.reglages under
 * clavier_phrases and clavier_raccourcis, read back by MainActivity through phrases and raccourcis.
 * A file handed over by PieceActivity waits in pieceEnAttente until the keyboard is next shown.
 * The call and video keys start ActionActivity, which has a contact picked, then calls it.
 */
package fr.dratefen.typemend;

import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Le clavier Typemend : on tape, puis la barre fait corriger, réécrire ou améliorer. */
public class ClavierService extends InputMethodService {

    /** Au-delà, on ne garde plus de message. */
    static final int MAX_MESSAGES = 50;

    /**
     * Four rows of keys. Row index 2 also gets the shift key before its letters and backspace
     * after them. Only entries whose first character passes Character.isLetter join lettres and
     * get a long-press shortcut, so é, è, à and ç do, while the apostrophe, comma and full stop
     * stay plain keys.
     */
    private static final String[][] RANGEES = {
            {"a", "z", "e", "r", "t", "y", "u", "i", "o", "p"},
            {"q", "s", "d", "f", "g", "h", "j", "k", "l", "m"},
            {"w", "x", "c", "v", "b", "n", "'"},
            {"é", "è", "à", "ç", ",", "."},
    };
    /**
     * Paired by index with NOMS_STYLES: the code at index i is what goes to Relais.corriger, and
     * the label at index i is what the button shows. Both arrays must keep the same length and
     * order.
     */
    private static final String[] STYLES = {"amical", "naturel", "pro", "court", "sms"};
    private static final int[] NOMS_STYLES = {R.string.style_amical, R.string.style_naturel,
            R.string.style_pro, R.string.style_court, R.string.style_sms};

    /** Pièce jointe à donner au prochain champ (PieceActivity la dépose ici). */
    private static File piece = null;
    /**
     * Shares the class lock with piece. Null means the MIME type is worked out from the file name
     * when the file is committed.
     */
    private static String pieceType = null;

    /**
     * Status line under the bar. It is written only through dire, which checks for null, because
     * callbacks can run before the input view exists.
     */
    private TextView message;
    /**
     * Row of temporary buttons (styles, saved messages, "no key"). proposer fills it, and it is
     * emptied after a choice or when a new field starts.
     */
    private LinearLayout choix;
    private TextView toucheLettrage;
    /**
     * Cleared on each onCreateInputView, so etiquettes never relabels keys from an earlier view.
     */
    private final List<TextView> lettres = new ArrayList<>();
    /**
     * One-shot shift: taper turns it off again after a single key.
     */
    private boolean majuscule = false;
    /**
     * Index into Lettrage.NOMS, moved forward by the bottom-left key. Each typed character is
     * styled with the name at this index.
     */
    private int lettrage = 0;
    /** Le texte du champ avant la dernière correction (pour « Annuler »). */
    private String avant = null;
    /** Message gardé qui attend sa lettre ; null hors de ce choix. */
    private String aGarder = null;

    /**
     * Locks the class, as the read in onStartInputView does. A second call before the keyboard
     * shows replaces the first file.
     */
    static synchronized void pieceEnAttente(File f, String type) {
        piece = f;
        pieceType = type;
    }

    /** Les messages gardés ; la liste par défaut tant que rien n'a été gardé. */
    static JSONArray phrases(Context c) {
        // Returns a fresh parse on every call, so callers may change it before enregistrer. A
        // missing value gives the defaults in the app's current language. A stored value that
        // cannot be parsed also falls back to the defaults. A stored "[]" stays empty.
        String s = Relais.reglages(c).getString("clavier_phrases", null);
        if (s != null) try { return new JSONArray(s); } catch (Exception ignore) { /* liste abîmée */ }
        JSONArray a = new JSONArray();
        for (String p : Langue.ctx(c).getResources().getStringArray(R.array.phrases_defaut)) a.put(p);
        return a;
    }

    /** Lettre → message gardé sur cette lettre. */
    static JSONObject raccourcis(Context c) {
        // Keys are lower-case letters, because choisirTouche lower-cases them. A missing or
        // unparsable value gives an empty object.
        try { return new JSONObject(Relais.reglages(c).getString("clavier_raccourcis", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Resolves strings through Langue.ctx rather than the service's own resources, so the keyboard
     * follows the app's chosen language, with format arguments.
     */
    private String txt(int id, Object... args) { return Langue.ctx(this).getString(id, args); }

    /**
     * Converts dp to whole pixels using the screen density. For example, at density 2.0, dp(46)
     * gives 92.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics()));
    }

    // ---------- la vue ----------

    @Override
    public View onCreateInputView() {
        // The view can be built more than once; dropping the old labels keeps etiquettes and the
        // letter list in step with this view.
        lettres.clear();
        LinearLayout racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setBackgroundColor(getColor(R.color.fond));
        racine.setPadding(dp(2), dp(2), dp(2), dp(4));

        // First child of racine, holding six action keys of equal weight.
        LinearLayout barre = rangee(racine);
        barre.setBackgroundColor(getColor(R.color.barre));
        barre.addView(touche(txt(R.string.b_corriger), v -> corriger("corriger", null)), poids());
        barre.addView(touche(txt(R.string.b_ia), v -> corriger("ia", null)), poids());
        barre.addView(touche(txt(R.string.b_ameliorer), v -> choisirStyle()), poids());
        barre.addView(touche(txt(R.string.b_annuler), v -> annuler()), poids());
        barre.addView(touche(txt(R.string.b_enregistrer), v -> garder()), poids());
        barre.addView(touche(txt(R.string.b_programmer), v -> programmer()), poids());

        // Child index 1 of racine, right after the bar; the tests read the status line at that
        // index.
        message = new TextView(this);
        message.setTextColor(0xFFE2E8F0);
        message.setPadding(dp(8), dp(2), dp(8), dp(2));
        racine.addView(message);
        // The choice row scrolls sideways, so a long list of saved messages stays on one line
        // instead of squeezing.
        HorizontalScrollView defile = new HorizontalScrollView(this);
        choix = new LinearLayout(this);
        defile.addView(choix);
        racine.addView(defile);

        for (int r = 0; r < RANGEES.length; r++) {
            LinearLayout rg = rangee(racine);
            // Toggles shift and relabels the letter keys at once, so the labels show what the next
            // key will type.
            if (r == 2) rg.addView(touche("⇧", v -> { majuscule = !majuscule; etiquettes(); }), poids());
            for (String l : RANGEES[r]) {
                // Each key sends its lower-case label; taper applies shift, so the label text
                // itself is never what gets typed.
                TextView t = touche(l, v -> taper(l));
                if (Character.isLetter(l.charAt(0))) {
                    lettres.add(t);
                    // Long press types the message saved on this letter. raccourci returns false
                    // when there is none, so the press is not used up.
                    t.setOnLongClickListener(v -> raccourci(l));
                }
                rg.addView(t, poids());
            }
            if (r == 2) rg.addView(touche("⌫", v -> effacer()), poids());
        }
        LinearLayout bas = rangee(racine);
        // Cycles through the names. With n names, index n−1 goes back to 0.
        toucheLettrage = touche(Lettrage.NOMS[lettrage], v -> {
            lettrage = (lettrage + 1) % Lettrage.NOMS.length;
            toucheLettrage.setText(Lettrage.NOMS[lettrage]);
        });
        bas.addView(toucheLettrage, poids());
        bas.addView(touche("★", v -> montrerMessages()), poids());
        TextView joindre = touche("📎", v -> {
            dire(txt(R.string.piece_choisir));
            // A service is not an activity, so it needs FLAG_ACTIVITY_NEW_TASK to start one.
            startActivity(new Intent(this, PieceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
        joindre.setContentDescription(txt(R.string.piece_choisir));
        bas.addView(joindre, poids());
        // Capture mode takes the field's current text with it.
        bas.addView(touche("🖼", v -> startActivity(new Intent(this, PieceActivity.class)
                .putExtra("mode", "capture").putExtra("texte", texteDuChamp())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))), poids());
        bas.addView(toucheContact("📞", "appel", R.string.notif_appeler), poids());
        bas.addView(toucheContact("📹", "visio", R.string.b_visio), poids());
        // Its own params object with weight 4, so the space key is four times as wide as one key.
        LinearLayout.LayoutParams large = poids();
        large.weight = 4;
        bas.addView(touche(txt(R.string.espace), v -> taper(" ")), large);
        bas.addView(touche("⏎", v -> entree()), poids());
        // Applies the current shift state to the labels just created.
        etiquettes();
        return racine;
    }

    /** Fait choisir un contact par ActionActivity, puis l'appelle (appel) ou lance la visio (visio). */
    private TextView toucheContact(String symbole, String mode, int description) {
        // Only passes the mode; the contact picking and the call happen in ActionActivity.
        TextView t = touche(symbole, v -> startActivity(new Intent(this, ActionActivity.class)
                .putExtra("mode", mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        t.setContentDescription(txt(description));
        return t;
    }

    /**
     * Rows stack in the order this is called, each 46 dp tall.
     */
    private LinearLayout rangee(LinearLayout racine) {
        LinearLayout l = new LinearLayout(this);
        racine.addView(l, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46)));
        return l;
    }

    private LinearLayout.LayoutParams poids() {
        // Width 0 with weight 1 shares the row equally. Each call returns a new object, because
        // the space key changes its own weight.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(dp(2), dp(3), dp(2), dp(3));
        return lp;
    }

    private TextView touche(String t, View.OnClickListener quoi) {
        TextView b = new TextView(this);
        b.setText(t);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setSingleLine(true);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF334155);
        g.setCornerRadius(dp(6));
        b.setBackground(g);
        // Every button, including the temporary choices, vibrates before running its action.
        b.setOnClickListener(v -> { vibrer(); quoi.onClick(v); });
        return b;
    }

    private void etiquettes() {
        for (TextView t : lettres) {
            String l = t.getText().toString();
            // Uses French rules for case, so é becomes É.
            t.setText(majuscule ? l.toUpperCase(Locale.FRENCH) : l.toLowerCase(Locale.FRENCH));
        }
    }

    private void dire(String s) { if (message != null) message.setText(s); }

    /** Boutons proposés au-dessus des touches (styles, messages gardés…). */
    private void proposer(String[] noms, View.OnClickListener[] actions) {
        // Replaces any earlier choices. Button i gets action i, and montrerMessages relies on that
        // same order for its long presses.
        choix.removeAllViews();
        for (int i = 0; i < noms.length; i++) {
            TextView t = touche(noms[i], actions[i]);
            t.setPadding(dp(10), 0, dp(10), 0);
            choix.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        }
    }

    private void vibrer() {
        // Off unless the "vibration" setting is true. Each buzz lasts 15 ms.
        if (!Relais.reglages(this).getBoolean("vibration", false)) return;
        Vibrator v = getSystemService(Vibrator.class);
        if (v != null) v.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    // ---------- la frappe ----------

    private void taper(String l) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        // While a message is waiting for its letter, a letter key picks that letter instead of
        // typing. Space and punctuation still type.
        if (aGarder != null && Character.isLetter(l.charAt(0))) { choisirTouche(l); return; }
        String t = majuscule ? l.toUpperCase(Locale.FRENCH) : l;
        if (majuscule) { majuscule = false; etiquettes(); }
        // For example, "a" pressed while lettrage points at "gras" commits Lettrage.styliser("a",
        // "gras").
        ic.commitText(Lettrage.styliser(t, Lettrage.NOMS[lettrage]), 1);
        // Checks the key's own label, before case and style are applied, so a space or full stop
        // always triggers proofreading.
        if (" ".equals(l) || ".".equals(l)) relire();
    }

    private void effacer() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        CharSequence sel = ic.getSelectedText(0);
        // A selection is deleted by replacing it with nothing; otherwise one code point before the
        // cursor goes, so a character made of two UTF-16 units is removed whole.
        if (sel != null && sel.length() > 0) ic.commitText("", 1);
        else ic.deleteSurroundingTextInCodePoints(1, 0);
    }

    /** Entrée : l'action du champ (envoyer, chercher…), sinon un retour à la ligne. */
    private void entree() {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        EditorInfo info = getCurrentInputEditorInfo();
        // A null EditorInfo counts as no action.
        int action = info == null ? EditorInfo.IME_ACTION_NONE : info.imeOptions & EditorInfo.IME_MASK_ACTION;
        // The field's action runs only when there is one and the field does not forbid it on
        // Enter. Otherwise a newline is typed, as in the tests' plain EditText.
        if (action > EditorInfo.IME_ACTION_NONE && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0)
            ic.performEditorAction(action);
        else ic.commitText("\n", 1);
    }

    private boolean raccourci(String l) {
        // Returns false if there is no message on this letter or no connection; the long press
        // then acts as unhandled.
        String m = raccourcis(this).optString(l, "");
        InputConnection ic = getCurrentInputConnection();
        if (m.isEmpty() || ic == null) return false;
        ic.commitText(m, 1);
        return true;
    }

    // ---------- le texte du champ ----------

    private ExtractedText champ() {
        InputConnection ic = getCurrentInputConnection();
        ExtractedText et = ic == null ? null : ic.getExtractedText(new ExtractedTextRequest(), 0);
        // Null when there is no connection or no text, so callers test one value.
        return et == null || et.text == null ? null : et;
    }

    private String texteDuChamp() {
        ExtractedText et = champ();
        return et == null ? "" : et.text.toString();
    }

    // ---------- correction ----------

    private void choisirStyle() {
        String[] noms = new String[STYLES.length];
        View.OnClickListener[] actions = new View.OnClickListener[STYLES.length];
        for (int i = 0; i < STYLES.length; i++) {
            String st = STYLES[i];
            noms[i] = txt(NOMS_STYLES[i]);
            // Each button captures its own style code. The style applies to this request only and
            // is not written to the settings.
            actions[i] = v -> { choix.removeAllViews(); corriger("ameliorer", st); };
        }
        proposer(noms, actions);
    }

    /** Envoie la sélection (sinon tout le champ) au relais ; la réponse prend sa place. */
    private void corriger(String mode, String style) {
        ExtractedText et = champ();
        String tout = et == null ? "" : et.text.toString();
        // The selection ends can come in either order. For example, start 9 and end 3 give the
        // range 3..9.
        int debut = et == null ? 0 : Math.min(et.selectionStart, et.selectionEnd);
        int fin = et == null ? 0 : Math.max(et.selectionStart, et.selectionEnd);
        // An empty or missing selection means the whole field. For example, a cursor at 5 in "ca
        // va" gives 0..5.
        if (debut < 0 || fin <= debut) { debut = 0; fin = tout.length(); }
        String envoye = Lettrage.normal(tout.substring(debut, fin));
        // A blank selection or field never reaches Relais.
        if (envoye.trim().isEmpty()) { dire(txt(R.string.ecris_message)); return; }
        dire(txt("ia".equals(mode) ? R.string.en_cours_ia
                : "ameliorer".equals(mode) ? R.string.en_cours_ameliorer : R.string.en_cours));
        // Final copies so the callback replaces the same range that was sent.
        final int d = debut, f = fin;
        Relais.corriger(this, envoye, mode, style, new Relais.Retour() {
            @Override public void ok(String texte, int restant) {
                InputConnection ic = getCurrentInputConnection();
                // An answer equal to what was sent leaves the field as it is and only reports that
                // the text was already correct.
                if (texte.equals(envoye)) { dire(txt(R.string.deja_bon)); return; }
                // Le champ a changé depuis l'envoi (autre champ, autre texte) : on n'y écrit pas.
                ExtractedText maintenant = champ();
                // Compares the whole field with its text at send time. Any difference (another
                // field or new typing) drops the answer.
                if (ic == null || maintenant == null || !tout.equals(maintenant.text.toString())) return;
                // Saves the whole field only when a replacement really happens, so Annuler always
                // restores a text that was changed.
                avant = tout;
                // Selecting and replacing inside one batch edit makes them a single change in the
                // field.
                ic.beginBatchEdit();
                ic.setSelection(d, f);
                ic.commitText(texte, 1);
                ic.endBatchEdit();
                String fait = txt("ia".equals(mode) ? R.string.fait_ia
                        : "ameliorer".equals(mode) ? R.string.fait_ameliorer : R.string.fait_corriger);
                // A count of −1 means the relay gave none, so no remaining count is shown.
                dire(restant == -1 ? fait : fait + " " + txt(R.string.restant, restant));
            }
            @Override public void erreur(String code) { dire(Relais.phrase(ClavierService.this, code)); }
        });
    }

    private void annuler() {
        InputConnection ic = getCurrentInputConnection();
        // Only one step of undo: avant is cleared after use and also whenever a new field starts.
        if (avant == null || ic == null) return;
        ic.beginBatchEdit();
        // Replaces the entire current field, not just the part that was corrected, with the saved
        // text.
        ic.setSelection(0, texteDuChamp().length());
        ic.commitText(avant, 1);
        ic.endBatchEdit();
        avant = null;
        dire(txt(R.string.annule));
    }

    /** Relecture : les fautes probables sont soulignées, les lettres restent les mêmes. */
    private void relire() {
        String texte = texteDuChamp();
        if (texte.trim().isEmpty()) return;
        // Each position is a start/end pair [start, end) in the text sent.
        Relais.verifier(this, texte, positions -> {
            ExtractedText et = champ();
            InputConnection ic = getCurrentInputConnection();
            // Le texte a changé depuis l'envoi : les positions ne valent plus.
            if (et == null || ic == null || !texte.equals(et.text.toString())) return;
            ic.beginBatchEdit();
            for (int[] p : positions) {
                // Skips pairs out of range or empty. For example, [0,2] on "ca " underlines "ca"
                // and leaves the space.
                if (p[0] < 0 || p[1] > texte.length() || p[0] >= p[1]) continue;
                SpannableString s = new SpannableString(texte.substring(p[0], p[1]));
                s.setSpan(new UnderlineSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ic.setSelection(p[0], p[1]);
                // Commits the same characters again with an underline span, so the letters do not
                // change, only their look.
                ic.commitText(s, 1);
            }
            // Puts the cursor or selection back as it was in the snapshot.
            ic.setSelection(et.selectionStart, et.selectionEnd);
            ic.endBatchEdit();
        });
    }

    // ---------- messages gardés ----------

    private void garder() {
        String t = texteDuChamp();
        if (t.trim().isEmpty()) { dire(txt(R.string.ecris_message)); return; }
        // The limit counts every entry, default messages included.
        if (phrases(this).length() >= MAX_MESSAGES) { dire(txt(R.string.trop_messages)); return; }
        // The message waits here until the next letter key or the "no key" button calls
        // choisirTouche.
        aGarder = t;
        dire(txt(R.string.choisis_touche));
        proposer(new String[]{txt(R.string.sans_touche)},
                new View.OnClickListener[]{v -> choisirTouche(null)});
    }

    /** Les messages gardés et leurs lettres, relus par phrases et raccourcis. */
    private void enregistrer(JSONArray p, JSONObject r) {
        // Both values go in one apply, so the list and the letters are saved together.
        Relais.reglages(this).edit().putString("clavier_phrases", p.toString())
                .putString("clavier_raccourcis", r.toString()).apply();
    }

    /** La lettre choisie pour le message gardé (null : sans lettre). */
    private void choisirTouche(String l) {
        JSONObject r = raccourcis(this);
        String lettre = l == null ? null : l.toLowerCase(Locale.FRENCH);
        // A taken letter leaves aGarder set, so another letter can still be picked.
        if (lettre != null && r.has(lettre)) { dire(txt(R.string.touche_prise)); return; }
        try {
            // Added to the list even when it gets a letter. Nothing checks for a message that is
            // already in the list.
            JSONArray p = phrases(this).put(aGarder);
            if (lettre != null) r.put(lettre, aGarder);
            enregistrer(p, r);
        } catch (Exception ignore) { /* JSON local */ }
        // Leaves letter-choice mode, so letter keys type again.
        aGarder = null;
        choix.removeAllViews();
        dire(lettre == null ? txt(R.string.message_garde) : txt(R.string.message_garde_touche, lettre));
    }

    private void montrerMessages() {
        JSONArray p = phrases(this);
        if (p.length() == 0) { dire(txt(R.string.mots_vide)); return; }
        String[] noms = new String[p.length()];
        View.OnClickListener[] actions = new View.OnClickListener[p.length()];
        for (int i = 0; i < p.length(); i++) {
            // Each button captures its own message and types it.
            String m = p.optString(i);
            noms[i] = m;
            actions[i] = v -> {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) ic.commitText(m, 1);
                choix.removeAllViews();
            };
        }
        proposer(noms, actions);
        for (int i = 0; i < noms.length; i++) {
            String m = noms[i];
            // Long press is added after proposer, using its child order: child i is message i.
            choix.getChildAt(i).setOnLongClickListener(v -> oublier(m));
        }
    }

    /** Appui long sur un message du ★ : il quitte les messages gardés et les lettres qui le donnent. */
    private boolean oublier(String m) {
        JSONArray p = phrases(this);
        // Goes from the end so that removing an entry does not shift the indexes still to be
        // checked. Every copy of the message is removed.
        for (int i = p.length() - 1; i >= 0; i--) if (m.equals(p.optString(i))) p.remove(i);
        JSONObject r = raccourcis(this);
        // names() gives null for an empty object, which the loop condition checks.
        JSONArray lettres = r.names();
        for (int i = 0; lettres != null && i < lettres.length(); i++)
            if (m.equals(r.optString(lettres.optString(i)))) r.remove(lettres.optString(i));
        // Saving an empty list stores "[]", so the defaults do not come back once every message is
        // forgotten.
        enregistrer(p, r);
        choix.removeAllViews();
        dire(txt(R.string.message_efface));
        return true;
    }

    private void programmer() {
        // Opens the main screen's programmes page with the field's text, in a new task as the
        // service requires.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("page", "programmes").putExtra("texte", texteDuChamp())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Un nouveau champ (pas la reprise du même) : l'annulation et le message à garder restent au précédent. */
    @Override
    public void onStartInput(EditorInfo info, boolean reprise) {
        super.onStartInput(info, reprise);
        // Restarting the same field keeps the pending state. Only a new field clears undo, the
        // waiting message and the choices.
        if (reprise) return;
        avant = null;
        aGarder = null;
        if (choix != null) choix.removeAllViews();
    }

    // ---------- pièce jointe ----------

    @Override
    public void onStartInputView(EditorInfo info, boolean reprise) {
        super.onStartInputView(info, reprise);
        File f;
        String type;
        // Reads both values under the same lock as pieceEnAttente.
        synchronized (ClavierService.class) { f = piece; type = pieceType; }
        InputConnection ic = getCurrentInputConnection();
        if (f == null || ic == null) return;
        Uri u = Fichiers.adresse(f);
        InputContentInfo contenu = new InputContentInfo(u,
                new ClipDescription(f.getName(), new String[]{type == null ? Fichiers.typeDe(f.getName()) : type}));
        // Asks for read permission on the URI to be granted to the app that owns the field. If the
        // commit fails, the file stays pending for the next time the keyboard is shown.
        if (ic.commitContent(contenu, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null)) {
            // Clears the file only if it is still the same one, so a file handed over in between
            // is kept.
            synchronized (ClavierService.class) { if (piece == f) piece = null; }
            dire(txt(R.string.piece_ajoutee));
        }
    }
}

package fr.dratefen.typemend;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/** Invisible : reçoit le texte sélectionné, le fait corriger, puis le rend. */
public class CorrigerActivity extends Activity {

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(Langue.ctx(base)); }

    /** Mode du serveur relais : corriger (par défaut) ou améliorer. */
    protected String mode() { return "corriger"; }

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        final CharSequence cs = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        final boolean lectureSeule =
                getIntent().getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false);

        if (cs == null || cs.toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.rien_a_corriger, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toast.makeText(this, "corriger".equals(mode()) ? R.string.en_cours : R.string.en_cours_ameliorer,
                Toast.LENGTH_SHORT).show();
        Relais.corriger(this, cs.toString(), mode(), new Relais.Retour() {
            @Override public void ok(String texte, int restant) {
                if (isFinishing()) return;
                if (lectureSeule) {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("Typemend", texte));
                    Toast.makeText(CorrigerActivity.this, R.string.copie, Toast.LENGTH_LONG).show();
                } else {
                    Intent resultat = new Intent();
                    resultat.putExtra(Intent.EXTRA_PROCESS_TEXT, texte);
                    setResult(RESULT_OK, resultat);
                    Toast.makeText(CorrigerActivity.this,
                            "corriger".equals(mode()) ? R.string.fait_corriger : R.string.fait_ameliorer,
                            Toast.LENGTH_SHORT).show();
                }
                finish();
            }
            @Override public void erreur(String code) {
                if (isFinishing()) return;
                Toast.makeText(CorrigerActivity.this, Relais.phrase(CorrigerActivity.this, code),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}

package fr.dratefen.typemend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.Toast;

import org.json.JSONObject;

/** Invisible : exécute les actions des notifications de programme, ou fait choisir un contact à appeler. */
public class ActionActivity extends Activity {
    private static final int CHOIX = 7;
    private String mode;

    @Override
    protected void attachBaseContext(Context base) { super.attachBaseContext(Langue.ctx(base)); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getIntent().getStringExtra("mode");
        if ("envoyer".equals(mode)) { envoyer(); finish(); return; }
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI), CHOIX);
        } catch (Exception e) { finish(); }
    }

    /** Lance directement l'appli de messagerie ou d'appel voulue par le programme. */
    private void envoyer() {
        String id = getIntent().getStringExtra("id");
        String canal = getIntent().getStringExtra("canal");
        if (id == null) return;
        Programmes.effacerNotif(this, id);
        JSONObject p = Programmes.trouver(Programmes.liste(this), id);
        try {
            if (p != null && !"ouvrir".equals(canal)) {
                if ("appel".equals(canal)) {
                    startActivity(Programmes.intentAppel(p.optString("numero")));
                } else {
                    startActivity(Programmes.intentEnvoi(this, p.optString("numero"),
                            p.optString("texte"), canal));
                }
            } else {
                // Programme introuvable ou canal « ouvrir » (rappel) : on renvoie à l'écran des programmes.
                startActivity(new Intent(this, MainActivity.class)
                        .putExtra("page", "programmes").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) { Toast.makeText(this, R.string.pas_d_appli, Toast.LENGTH_LONG).show(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        Uri uri = (res == RESULT_OK && data != null) ? data.getData() : null;
        String num = null;
        if (uri != null) {
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                if (c != null && c.moveToFirst()) num = c.getString(0);
            } catch (Exception ignore) { /* contact illisible */ }
        }
        if (num != null) {
            try {
                if ("visio".equals(mode)) {
                    Intent i = Programmes.intentVisio(this, num);
                    if (i != null) startActivity(i);
                    else Toast.makeText(this, R.string.pas_de_visio, Toast.LENGTH_LONG).show();
                } else {
                    startActivity(Programmes.intentAppel(num));
                }
            } catch (Exception e) { Toast.makeText(this, R.string.pas_d_appli, Toast.LENGTH_LONG).show(); }
        }
        finish();
    }
}

/*
 * Tests MainActivity and the text-processing activities under Robolectric. Each test starts an
 * activity, takes the WebView that is the first child of the content view, and calls the page
 * bridge by method name through Outils.pont. The tests check what those calls do to the settings,
 * the alarms and the page and text handed over at launch.
 */
package fr.dratefen.typemend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EcranTest {

    private MainActivity lancer(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /**
     * Expects the WebView to be child 0 of android.R.id.content; Lanceur reuses this.
     */
    static WebView web(Activity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void lEcranPrincipalDemarreSurSaPageEtSonPont() throws Exception {
        // The launch intent comes from the package manager, as the home screen would get it, so
        // the test also checks the manifest's launcher entry.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.dratefen.typemend");
        assertNotNull(i);
        MainActivity a = lancer(i);
        WebView w = web(a);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("TypemendNatif"));
        assertTrue(a.getAssets().open("www/index.html").read() > 0);
        assertEquals("Typemend", a.getString(R.string.app_name));
    }

    @Test
    public void uneSelectionVideNeCorrigeRien() {
        for (Class<? extends Activity> c : java.util.List.of(CorrigerActivity.class, AmeliorerActivity.class)) {
            // A blank text to process makes both activities show the toast and close without
            // calling the relay.
            Activity a = Robolectric.buildActivity(c, new Intent(Intent.ACTION_PROCESS_TEXT)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, "  ")).setup().get();
            assertEquals(a.getString(R.string.rien_a_corriger), ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void lesReglagesDeLaPageGardentLeurPrefixeEtLaVibration() throws Exception {
        MainActivity a = lancer(new Intent());
        WebView w = web(a);
        SharedPreferences p = Relais.reglages(a);
        assertEquals("naturel", Outils.pont(w, "lire", "style", "naturel"));
        Outils.pont(w, "ecrire", "style", "pro");
        Outils.pont(w, "ecrire", "vibration", "oui");
        // The bridge stores a page setting under its name prefixed with "r_".
        assertEquals("pro", p.getString("r_style", null));
        assertEquals("pro", Outils.pont(w, "lire", "style", "naturel"));
        // "vibration" is also stored as a boolean, which the keyboard's vibrer reads; "non" sets
        // it to false.
        assertTrue(p.getBoolean("vibration", false));
        Outils.pont(w, "ecrire", "vibration", "non");
        assertEquals("non", p.getString("r_vibration", null));
        assertFalse(p.getBoolean("vibration", true));
    }

    @Test
    public void laPageEtLeTexteDemandesNeSontDonnesQuUneFois() throws Exception {
        WebView w = web(lancer(new Intent().putExtra("page", "programmes").putExtra("texte", "Bon appétit")));
        // The requested page and text are returned once; each later call gives an empty string.
        assertEquals("programmes", Outils.pont(w, "pageDemandee"));
        assertEquals("Bon appétit", Outils.pont(w, "texteDemande"));
        assertEquals("", Outils.pont(w, "pageDemandee"));
        assertEquals("", Outils.pont(w, "texteDemande"));
    }

    @Test
    public void unProgrammeEnregistreRevientEtPoseSonAlarme() throws Exception {
        MainActivity a = lancer(new Intent());
        WebView w = web(a);
        // One hour ahead, in milliseconds; the next alarm set must fire at exactly this time.
        long quand = System.currentTimeMillis() + 3_600_000L;
        JSONObject p = new JSONObject().put("id", "p1").put("type", "message").put("nom", "Léa")
                .put("numero", "0612345678").put("texte", "Bon anniversaire").put("quand", quand)
                .put("repete", "non").put("canal", "sms").put("actif", true);
        Outils.pont(w, "enregistrerProgrammes", new JSONArray().put(p).toString());
        JSONArray l = new JSONArray((String) Outils.pont(w, "programmes"));
        assertEquals("Bon anniversaire", l.getJSONObject(0).getString("texte"));
        AlarmManager am = a.getSystemService(AlarmManager.class);
        assertEquals(quand, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void lEtatDesRappelsDitQuandLHeureExacteManque() throws Exception {
        WebView w = web(lancer(new Intent()));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The reminder status is a JSON object with "notif" and "exact"; "exact" follows whether
        // exact alarms are allowed.
        assertEquals(new JSONObject().put("notif", true).put("exact", true).toString(),
                Outils.pont(w, "etatRappels"));
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(new JSONObject((String) Outils.pont(w, "etatRappels")).getBoolean("exact"));
    }
}

package fr.dratefen.typemend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bouchons.RelaisBouchon;
import bouchons.SiteBouchon;

/** Le relais et le site des mises à jour, à travers l'appli, contre les bouchons de stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RelaisTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void serveurs() throws Exception { Outils.bouchons(); }

    /**
     * The text has a double space, a missing cedilla and no end mark; the stub capitalises the
     * first word, maps ca to ça, squeezes the spaces and adds a period, giving Bonjour ça va.
     */
    private Activity selection(boolean lectureSeule) {
        return Robolectric.buildActivity(CorrigerActivity.class, new Intent(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "bonjour  ca va")
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, lectureSeule)).setup().get();
    }

    @Test
    public void laSelectionCorrigeeRevientALAppli() throws Exception {
        Activity a = selection(false);
        Outils.attendre(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Bonjour ça va.",
                shadowOf(a).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    @Test
    public void uneSelectionEnLectureSeuleEstCopiee() throws Exception {
        Activity a = selection(true);
        Outils.attendre(a::isFinishing);
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("Bonjour ça va.", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copie), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lEssaiEpuiseDonneZeroEtSaPhrase() throws Exception {
        AtomicReference<String> fin = new AtomicReference<>();
        // The stub gives each device ESSAI corrections, so at most ESSAI + 1 calls reach the
        // error; the loop stops at the first error, which also covers a trial already partly used.
        for (int i = 0; i <= RelaisBouchon.ESSAI && fin.get() == null; i++) {
            AtomicReference<Integer> reste = new AtomicReference<>();
            Relais.corriger(ctx, "salut", "corriger", new Relais.Retour() {
                @Override public void ok(String texte, int restant) { reste.set(restant); }
                @Override public void erreur(String code) { fin.set(code); }
            });
            // Each call is awaited until either callback has run.
            Outils.attendre(() -> reste.get() != null || fin.get() != null);
        }
        assertEquals("essai_fini", fin.get());
        // On essai_fini the app stores 0 left, and phrase maps the code to its message.
        assertEquals(0, Relais.reglages(ctx).getInt("restant", -1));
        assertEquals(ctx.getString(R.string.err_essai), Relais.phrase(ctx, fin.get()));
    }

    @Test
    public void lEssaiSeLitEtUneCleRefuseeNeDebloqueRien() throws Exception {
        WebView w = EcranTest.web(Robolectric.buildActivity(MainActivity.class).setup().get());
        Outils.pont(w, "etatEssai", "e1");
        assertEquals(RelaisBouchon.ESSAI, new JSONObject(Outils.reponse(w, "e1")).getInt("restant"));
        // The stub refuses every key, so the answer carries an error, debloque is not true and the
        // trial count stays put.
        Outils.pont(w, "utiliserCle", "c1", "CLE-1234");
        JSONObject r = new JSONObject(Outils.reponse(w, "c1"));
        assertTrue(r.has("erreur") && !r.optBoolean("debloque"));
        assertEquals(RelaisBouchon.ESSAI, Relais.reglages(ctx).getInt("restant", -1));
    }

    /**
     * Writes maj.js into the folder the site stub serves, pointing the APK at MiseAJour.SITE.
     */
    private static void manifeste(int versionCode, String sha) throws Exception {
        Files.writeString(new File(SiteBouchon.dossier(), "maj.js").toPath(), new JSONObject()
                .put("versionCode", versionCode).put("versionName", "1.2.0")
                .put("apk", MiseAJour.SITE + "typemend.apk").put("sha256", sha).toString());
    }

    @Test
    public void laMiseAJourNeVientQueSiElleEstPlusRecenteEtIntacte() throws Exception {
        Files.write(new File(SiteBouchon.dossier(), "typemend.apk").toPath(), new byte[]{1, 2, 3});
        String faux = "0".repeat(64);
        // 4 is not offered while 5 is, and once the installed code is set to 5 below the same
        // manifest is refused: only a higher versionCode counts.
        manifeste(4, faux);
        assertNull(MiseAJour.chercher(ctx));
        manifeste(5, faux);
        assertEquals("1.2.0", MiseAJour.chercher(ctx).getString("versionName"));

        // StringBuffer is synchronized, so appends from whichever thread reports progress stay
        // whole; only the state words are kept.
        StringBuffer etats = new StringBuffer();
        MiseAJour.suivi = (quoi, pc) -> etats.append(quoi).append(' ');
        MiseAJour.installer(ctx);
        // Progress must open with telecharge and close with telecharge erreur, and no installer
        // session may be left behind.
        Outils.attendre(() -> etats.toString().startsWith("telecharge ") && etats.toString().endsWith("telecharge erreur "));
        assertTrue(ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // Une fois la version 5 installée, le même manifeste ne propose plus rien.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 5;
        assertNull(MiseAJour.chercher(ctx));
    }
}

package fr.dratefen.typemend;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EcranTest {

    private MainActivity lancer(Intent i) {
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    static WebView web(Activity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void lEcranPrincipalDemarreSurSaPageEtSonPont() throws Exception {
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
            Activity a = Robolectric.buildActivity(c, new Intent(Intent.ACTION_PROCESS_TEXT)
                    .putExtra(Intent.EXTRA_PROCESS_TEXT, "  ")).setup().get();
            assertEquals(a.getString(R.string.rien_a_corriger), ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }
}

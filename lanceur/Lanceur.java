/*
 * LANCEUR — démarre Typemend dans son hôte, Robolectric, comme Android le ferait : les bouchons
 * de stubs/ tournent, MainActivity part de l'intent du lanceur, puis on affiche ce qui est venu.
 * mvn -q test -Dtest=Lanceur -Dsurefire.failIfNoSpecifiedTests=false
 */
package fr.dratefen.typemend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bouchons.RelaisBouchon;
import bouchons.SiteBouchon;

@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    private static Object pont(Object pont, String nom, Object... args) throws Exception {
        for (Method m : pont.getClass().getMethods()) {
            if (m.getName().equals(nom) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(pont, args);
            }
        }
        return null;
    }

    @Test
    public void demarrer() throws Exception {
        RelaisBouchon.demarrer();
        SiteBouchon.demarrer();
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.dratefen.typemend");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        Object natif = shadowOf(web).getJavascriptInterface("TypemendNatif");
        System.out.println("Intent du lanceur : " + i);
        System.out.println("Activité : " + a.getClass().getName() + " — " + a.getTitle());
        System.out.println("Page chargée : " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Pont window.TypemendNatif : " + (natif != null));
        System.out.println("Version : " + pont(natif, "version"));
        System.out.println("Clavier : " + pont(natif, "etatClavier"));
        System.out.println("Rappels : " + pont(natif, "etatRappels"));
        pont(natif, "etatEssai", "essai");
        for (int n = 0; n < 100 && !String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("essai"); n++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Essai (relais " + Relais.BASE + ") : " + shadowOf(web).getLastEvaluatedJavascript());
    }
}

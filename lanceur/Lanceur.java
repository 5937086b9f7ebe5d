/*
 * LANCEUR — démarre Typemend dans son hôte, Robolectric, comme Android le ferait : les bouchons
 * de stubs/ tournent, MainActivity part de l'intent du lanceur, puis on affiche ce qui est venu.
 * mvn -q test -Dtest=Lanceur -Dsurefire.failIfNoSpecifiedTests=false
 */
package fr.dratefen.typemend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Lanceur {

    @Test
    public void demarrer() throws Exception {
        Outils.bouchons();
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.dratefen.typemend");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        WebView web = EcranTest.web(a);
        System.out.println("Intent du lanceur : " + i);
        System.out.println("Activité : " + a.getClass().getName() + " — " + a.getTitle());
        System.out.println("Page chargée : " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Pont window.TypemendNatif : " + (shadowOf(web).getJavascriptInterface("TypemendNatif") != null));
        System.out.println("Version : " + Outils.pont(web, "version"));
        System.out.println("Clavier : " + Outils.pont(web, "etatClavier"));
        System.out.println("Rappels : " + Outils.pont(web, "etatRappels"));
        Outils.pont(web, "etatEssai", "essai");
        System.out.println("Essai (relais " + Relais.BASE + ") : " + Outils.reponse(web, "essai"));
    }
}

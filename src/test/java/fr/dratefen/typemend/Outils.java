package fr.dratefen.typemend;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import bouchons.RelaisBouchon;
import bouchons.SiteBouchon;

/** Aides des tests : serveurs de remplacement, attente des réponses, appels du pont. */
final class Outils {
    private Outils() {}

    static void bouchons() throws Exception {
        RelaisBouchon.demarrer();
        SiteBouchon.demarrer();
    }

    /** Fait tourner le fil principal jusqu'à ce que la condition tienne (10 s au plus). */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("rien n'est venu");
    }

    /** Appelle une méthode du pont TypemendNatif comme la page le fait. */
    static Object pont(WebView web, String methode, Object... args) throws Exception {
        Object pont = shadowOf(web).getJavascriptInterface("TypemendNatif");
        for (Method m : pont.getClass().getMethods()) {
            if (m.getName().equals(methode) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(pont, args);
            }
        }
        throw new NoSuchMethodException(methode);
    }

    /** Ce que le pont a rendu à la page pour cet id. */
    static String reponse(WebView web, String id) throws InterruptedException {
        String debut = "window.__retour(\"" + id + "\",";
        attendre(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(debut));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return js.substring(debut.length(), js.length() - 1);
    }

    /** La vue de ce texte (touche, bouton) sous v ; null sans elle. */
    static TextView touche(View v, String texte) {
        if (v instanceof TextView && texte.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = touche(((ViewGroup) v).getChildAt(i), texte);
            if (t != null) return t;
        }
        return null;
    }
}

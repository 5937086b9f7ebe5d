package fr.dratefen.typemend;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/** Langue choisie par l'utilisatrice ou celle du téléphone. */
public final class Langue {
    private Langue() {}

    /** Langues prises en charge : le code de chacune, séparé par des virgules.
     *  Laissée vide tant que l'app n'est pas traduite. */
    private static final String LANGUES = "";

    /** Code de langue à utiliser, ou « » quand l'app reste en français. */
    public static String code(Context c) {
        SharedPreferences p = Relais.reglages(c);
        String choix = p.getString("r_langue", LANGUES);
        if ("auto".equals(choix)) choix = Locale.getDefault().getLanguage();
        return choix != null && choix.length() == 2 && LANGUES.contains(choix) ? choix : "";
    }

    /** Contexte affiché dans la langue choisie. */
    public static Context ctx(Context c) {
        Configuration conf = new Configuration(c.getResources().getConfiguration());
        conf.setLocale(new Locale(code(c)));
        return c.createConfigurationContext(conf);
    }
}

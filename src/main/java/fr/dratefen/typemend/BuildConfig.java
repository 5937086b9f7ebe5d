package fr.dratefen.typemend;

/** Réglages propres à cette version, traités par la compilation. */
public final class BuildConfig {
    /** Version de l'appli (en clair pour vous, en nombre pour Android). */
    public static final String VERSION_NAME = "1.1.2";
    public static final int VERSION_CODE = 4;

    /** Type de compilation. */
    public static final String BUILD_TYPE = "telephone";

    /** L'appli vérifie-t-elle elle-même les mises à jour ? */
    public static final boolean MAJ = true;

    /** Adresse du serveur relais (réglage typemend.relais, pour viser un autre serveur). */
    public static final String RELAIS = System.getProperty("typemend.relais", "https://relais.example/typemend");

    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String APPLICATION_ID = "fr.dratefen.typemend";
}

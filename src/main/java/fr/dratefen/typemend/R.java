package fr.dratefen.typemend;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int barre = 0x7f020000;
        public static int fond = 0x7f020001;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_devant = 0x7f030001;
        public static int ic_fond = 0x7f030002;
        public static int ic_launcher = 0x7f030003;
        public static int ic_notif = 0x7f030004;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }
    public static final class array {
        private array() {}
        public static int phrases_defaut = 0x7f010000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f050001;
        public static int b_corriger = 0x7f050004;
        public static int b_ia = 0x7f050006;
        public static int b_ameliorer = 0x7f050002;
        public static int b_programmer = 0x7f050007;
        public static int b_annuler = 0x7f050003;
        public static int b_enregistrer = 0x7f050005;
        public static int menu_corriger = 0x7f050020;
        public static int menu_ameliorer = 0x7f05001F;
        public static int ecris_message = 0x7f050012;
        public static int rien_a_corriger = 0x7f050033;
        public static int en_cours = 0x7f050013;
        public static int en_cours_ia = 0x7f050015;
        public static int en_cours_ameliorer = 0x7f050014;
        public static int fait_corriger = 0x7f05001D;
        public static int fait_ia = 0x7f05001E;
        public static int fait_ameliorer = 0x7f05001C;
        public static int copie = 0x7f050010;
        public static int restant = 0x7f050032;
        public static int espace = 0x7f05001B;
        public static int annule = 0x7f050000;
        public static int style_amical = 0x7f050036;
        public static int style_naturel = 0x7f050038;
        public static int style_pro = 0x7f050039;
        public static int style_court = 0x7f050037;
        public static int style_sms = 0x7f05003A;
        public static int sous_type = 0x7f050035;
        public static int choisis_touche = 0x7f05000F;
        public static int touche_prise = 0x7f05003B;
        public static int capture_titre = 0x7f05000E;
        public static int capture_enregistrer = 0x7f050009;
        public static int capture_envoyer = 0x7f05000A;
        public static int capture_mettre = 0x7f05000C;
        public static int capture_enregistree = 0x7f050008;
        public static int capture_pas_enregistree = 0x7f05000D;
        public static int capture_fermer = 0x7f05000B;
        public static int notif_canal = 0x7f050026;
        public static int notif_rappel = 0x7f05002A;
        public static int notif_envoie = 0x7f050027;
        public static int notif_envoie_a = 0x7f050028;
        public static int notif_sms = 0x7f05002B;
        public static int notif_appeler = 0x7f050025;
        public static int notif_plus_tard = 0x7f050029;
        public static int pas_d_appli = 0x7f05002C;
        public static int pas_de_visio = 0x7f05002D;
        public static int nom_clavier = 0x7f050024;
        public static int mots_vide = 0x7f050023;
        public static int message_garde = 0x7f050021;
        public static int message_garde_touche = 0x7f050022;
        public static int trop_messages = 0x7f05003C;
        public static int deja_bon = 0x7f050011;
        public static int piece_ajoutee = 0x7f05002E;
        public static int piece_trop_grosse = 0x7f050031;
        public static int piece_erreur = 0x7f050030;
        public static int piece_choisir = 0x7f05002F;
        public static int err_reseau = 0x7f050019;
        public static int err_essai = 0x7f050016;
        public static int err_trop_long = 0x7f05001A;
        public static int err_plafond = 0x7f050018;
        public static int err_indispo = 0x7f050017;
        public static int sans_touche = 0x7f050034;
        public static int b_visio = 0x7f05003D;
        public static int message_efface = 0x7f05003E;
    }
    public static final class style {
        private style() {}
        public static int Theme_Typemend = 0x7f060000;
        public static int Theme_Typemend_Transparent = 0x7f060001;
    }
    public static final class xml {
        private xml() {}
        public static int methode = 0x7f070000;
        public static int reseau = 0x7f070001;
    }
}

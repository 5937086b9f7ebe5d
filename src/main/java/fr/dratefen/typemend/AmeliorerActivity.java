package fr.dratefen.typemend;

/** Invisible : reçoit le texte sélectionné, le fait améliorer, puis le rend. */
public class AmeliorerActivity extends CorrigerActivity {
    @Override protected String mode() { return "ameliorer"; }
}

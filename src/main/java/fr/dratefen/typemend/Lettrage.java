package fr.dratefen.typemend;

import java.text.Normalizer;
import java.util.Arrays;

/**
 * Lettrage décoratif du texte. Les formes gras, italique, cursive, gothique,
 * double barre et machine existent déjà dans Unicode : il suffit de choisir le
 * bon caractère pour chaque lettre. Ce n'est donc pas une image ni du texte
 * riche, et le résultat se colle partout.
 */
final class Lettrage {
    private Lettrage() {}

    /** Les styles proposés, par ordre d'affichage. "normal" = pas de changement. */
    static final String[] NOMS = {
            "normal", "gras", "italique", "cursive", "gothique",
            "double", "machine", "bulles", "petites"
    };

    // Bases Unicode "mathématiques" : { majuscules, minuscules, chiffres }.
    // Seules quelques capitales « double » sont rangées ailleurs : elles sont
    // traitées à part ci-dessous.
    private static int[] bases(String s) {
        switch (s) {
            case "gras":    return new int[]{0x1D5D4, 0x1D5EE, 0x1D7EC};
            case "italique":return new int[]{0x1D608, 0x1D622, -1};
            case "cursive": return new int[]{0x1D4D0, 0x1D4EA, -1};
            case "gothique":return new int[]{0x1D56C, 0x1D586, -1};
            case "double":  return new int[]{0x1D538, 0x1D552, 0x1D7D8};
            case "machine": return new int[]{0x1D670, 0x1D68A, 0x1D7F6};
            default:        return null;
        }
    }

    static boolean actif(String style) {
        return style != null && !"normal".equals(style)
                && Arrays.asList(NOMS).contains(style);
    }

    /** Transforme un texte dans le style demandé. "normal" ou inconnu = inchangé. */
    static String styliser(String texte, String style) {
        if (texte == null || texte.isEmpty() || !actif(style)) return texte;
        // On recompose d'abord les lettres accentuées (forme NFC).
        texte = Normalizer.normalize(texte, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder();
        int[] base = bases(style);
        for (int i = 0; i < texte.length(); ) {
            int cp = texte.codePointAt(i);
            i += Character.charCount(cp);
            out.appendCodePoint(une(cp, style, base));
        }
        return out.toString();
    }

    private static int une(int cp, String style, int[] base) {
        final boolean maj = cp >= 'A' && cp <= 'Z';
        final boolean min = cp >= 'a' && cp <= 'z';
        final boolean chiffre = cp >= '0' && cp <= '9';
        if (!maj && !min && !chiffre) return cp;
        // Bulles et petites capitales n'existent que pour les lettres (et les
        // chiffres pour les bulles) : le reste du texte passe tel quel.
        if ("bulles".equals(style)) {
            // Ⓐ…Ⓩ (24B6) · ⓐ…ⓩ (24D0) · ① … ⑨ (2460) · ⓪ (24EA)
            if (maj) return 0x24B6 + (cp - 'A');
            if (min) return 0x24D0 + (cp - 'a');
            return cp == '0' ? 0x24EA : 0x2460 + (cp - '1');
        }
        if ("petites".equals(style)) {
            // Seules les minuscules sont représentées.
            return min ? "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ"
                    .charAt(cp - 'a') : cp;
        }
        if (base == null) return cp;
        // Quelques capitales « double » sont rangées ailleurs dans la table.
        if ("double".equals(style) && maj) {
            switch (cp) {
                case 'C': return 0x2102;
                case 'H': return 0x210D;
                case 'N': return 0x2115;
                case 'P': return 0x2119;
                case 'Q': return 0x211A;
                case 'R': return 0x211D;
                case 'Z': return 0x2124;
            }
        }
        if (maj) return base[0] + (cp - 'A');
        if (min) return base[1] + (cp - 'a');
        return base[2] < 0 ? cp : base[2] + (cp - '0');
    }

    // --- Dé-lettrage : rend au texte ses caractères « normaux ». ---

    /** Vrai si le texte contient au moins un caractère d'un style non standard. */
    static boolean decore(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if ((cp >= 0x1D400 && cp <= 0x1D7FF)      // maths alphanumériques (gras…)
                    || (cp >= 0x2460 && cp <= 0x24FF) // bulles
                    || (cp >= 0x2100 && cp <= 0x214F) // double barre exceptionnelles
                    || "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ".indexOf(cp) >= 0 && cp != 'x')
                return true;
        }
        return false;
    }

    /** Remplace les lettres décoratives par leurs lettres normales (normalisation NFKC). */
    static String normal(String s) {
        if (!decore(s)) return s;
        // Les petites capitales ne sont pas au même endroit en Unicode : table rapide.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            int idx = cp == 'x' ? -1 : "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ".indexOf(cp);
            if (idx >= 0) { out.append((char) ('a' + idx)); continue; }
            if ((cp >= 0x1D400 && cp <= 0x1D7FF) || (cp >= 0x2460 && cp <= 0x24FF)
                    || (cp >= 0x2100 && cp <= 0x214F)) {
                String simple = Normalizer.normalize(new String(Character.toChars(cp)),
                        Normalizer.Form.NFKC);
                if (simple.length() == 1 && Character.isLetterOrDigit(simple.charAt(0))) {
                    out.append(simple);
                    continue;
                }
            }
            out.appendCodePoint(cp);
        }
        return Normalizer.normalize(out.toString(), Normalizer.Form.NFC);
    }
}

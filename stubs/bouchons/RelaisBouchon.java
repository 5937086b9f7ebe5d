/*
 * BOUCHON — serveur de remplacement du relais Typemend (le vrai ne peut pas être joint ici).
 * Il écoute à l'adresse du réglage typemend.relais (celle que lit BuildConfig.RELAIS) et répond
 * aux quatre appels de l'appli : /api/corriger, /api/verifier, /api/etat, /api/cle.
 * Il tient l'essai gratuit de chaque appareil, refuse les textes trop longs, et refuse TOUJOURS
 * les clés de déblocage (c'est un serveur de licence). La correction elle-même, un service d'IA,
 * n'est pas refaite : elle est calculée du texte reçu (espaces, majuscules, ponctuation finale,
 * quelques fautes courantes, puis le style demandé).
 */
package bouchons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelaisBouchon {
    private RelaisBouchon() {}

    /** Corrections offertes à chaque appareil. */
    public static final int ESSAI = 10;
    /** Longueur maximale d'un texte à corriger. */
    public static final int LONGUEUR_MAX = 4000;

    private static final Map<String, Integer> RESTANT = new HashMap<>();
    private static final Pattern MOT = Pattern.compile("[\\p{L}']+");
    private static final Map<String, String> FAUTES = new HashMap<>();
    static {
        String[] paires = {"ca", "ça", "tres", "très", "deja", "déjà", "meme", "même",
                "apres", "après", "etre", "être", "voila", "voilà", "bientot", "bientôt",
                "cest", "c'est", "jai", "j'ai", "jsuis", "je suis", "biensur", "bien sûr"};
        for (int i = 0; i < paires.length; i += 2) FAUTES.put(paires[i], paires[i + 1]);
    }

    /** Démarre le bouchon à l'adresse du réglage ; sans effet s'il y tourne déjà. */
    public static synchronized void demarrer() throws Exception {
        URI u = URI.create(System.getProperty("typemend.relais", "http://127.0.0.1:18731/typemend"));
        HttpServer s;
        try { s = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0); }
        catch (BindException dejaLa) { return; }
        s.createContext(u.getPath() + "/api/", RelaisBouchon::repondre);
        s.start();
    }

    private static void repondre(HttpExchange x) throws java.io.IOException {
        int code = 200;
        JSONObject r = new JSONObject();
        try {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            JSONObject q = new JSONObject(b.toString("UTF-8"));
            String appel = x.getRequestURI().getPath();
            String appareil = q.optString("appareil", "");
            String texte = q.optString("texte", "");
            synchronized (RESTANT) {
                int reste = RESTANT.getOrDefault(appareil, ESSAI);
                if (appel.endsWith("/api/corriger")) {
                    if (texte.length() > LONGUEUR_MAX) { code = 413; r.put("erreur", "trop_long"); }
                    else if (reste <= 0) { code = 402; r.put("erreur", "essai_fini"); }
                    else {
                        RESTANT.put(appareil, reste - 1);
                        r.put("texte", styler(corriger(texte), q.optString("mode"), q.optString("style", "naturel")));
                        r.put("restant", reste - 1);
                    }
                } else if (appel.endsWith("/api/verifier")) {
                    r.put("positions", fautes(texte));
                } else if (appel.endsWith("/api/etat")) {
                    r.put("restant", reste);
                } else if (appel.endsWith("/api/cle")) {
                    r.put("debloque", false).put("erreur", "cle_refusee");
                } else { code = 404; r.put("erreur", "inconnu"); }
            }
        } catch (Exception e) { code = 400; r = new JSONObject(Map.of("erreur", "requete")); }
        byte[] corps = r.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, corps.length);
        try (OutputStream o = x.getResponseBody()) { o.write(corps); }
    }

    /** Ce que devient un mot : faute courante corrigée, majuscule en début de phrase. */
    private static String mot(String texte, Matcher m) {
        String w = m.group();
        String juste = FAUTES.getOrDefault(w.toLowerCase(), w);
        if (!juste.equals(w) && Character.isUpperCase(w.charAt(0)))
            juste = Character.toUpperCase(juste.charAt(0)) + juste.substring(1);
        int i = m.start() - 1;
        while (i >= 0 && Character.isWhitespace(texte.charAt(i))) i--;
        if (i < 0 || ".!?".indexOf(texte.charAt(i)) >= 0)
            juste = Character.toUpperCase(juste.charAt(0)) + juste.substring(1);
        return juste;
    }

    static String corriger(String texte) {
        StringBuilder out = new StringBuilder();
        Matcher m = MOT.matcher(texte);
        int fin = 0;
        while (m.find()) {
            out.append(texte, fin, m.start()).append(mot(texte, m));
            fin = m.end();
        }
        String t = out.append(texte.substring(fin)).toString()
                .replaceAll("[ \\t]+", " ")
                .replaceAll(" +([,.])", "$1")
                .replaceAll("([,.])(\\p{L})", "$1 $2")
                .trim();
        if (!t.isEmpty() && ".!?…:;".indexOf(t.charAt(t.length() - 1)) < 0) t += ".";
        return t;
    }

    /** Les mots que corriger changerait : [début, fin] de chacun. */
    static JSONArray fautes(String texte) {
        JSONArray a = new JSONArray();
        Matcher m = MOT.matcher(texte);
        while (m.find()) {
            if (!mot(texte, m).equals(m.group())) a.put(new JSONArray().put(m.start()).put(m.end()));
        }
        return a;
    }

    /** Le style, pour « ameliorer » et « ia » ; « corriger » garde le texte corrigé. */
    static String styler(String t, String mode, String style) {
        if ("corriger".equals(mode)) return t;
        switch (style) {
            case "amical": return t.replaceFirst("^Bonjour\\b", "Coucou") + " 🙂";
            case "pro": return t.replaceFirst("^(Salut|Coucou)\\b", "Bonjour") + "\nCordialement.";
            case "court": {
                Matcher phrase = Pattern.compile("^.*?[.!?…](\\s|$)").matcher(t);
                return phrase.find() ? phrase.group().trim() : t;
            }
            case "sms": return t.toLowerCase().replace("bonjour", "bjr").replace("s'il te plaît", "stp")
                    .replace("pourquoi", "pk").replace("c'est", "c").replaceAll("[.]$", "");
            default: return t;
        }
    }
}

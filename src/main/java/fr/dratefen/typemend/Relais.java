/*
 * Sends JSON POST requests to the relay endpoint (BuildConfig.RELAIS) for text correction,
 * proofreading and account status, identifying the phone by a random id stored in the "typemend"
 * preferences.
 * corriger and verifier do their network work on a new thread and hand results to the main thread
 * through a handler, while etat blocks its caller. appeler performs each request and adds the HTTP
 * status under "__code", which every caller tests for 200. The remaining-uses count from replies
 * is cached under "restant", and phrase turns error codes into interface text.
 */
package fr.dratefen.typemend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Appels au service distant : correction, relecture et état du compte.
 * Les réponses asynchrones sont rendues sur le fil principal.
 */
public final class Relais {

    private Relais() {}

    static final String BASE = BuildConfig.RELAIS;

    /**
     * Handler on the main looper; posting through it runs Retour and RetourFautes callbacks on the
     * UI thread.
     */
    private static final Handler PRINCIPAL = new Handler(Looper.getMainLooper());

    /** Rappel des appels réseau — TOUJOURS sur le fil principal. */
    public interface Retour { void ok(String texte, int restant); void erreur(String code); }
    /**
     * Each int[] holds the two numbers of one position pair from the reply.
     */
    public interface RetourFautes { void ok(List<int[]> positions); }

    public static SharedPreferences reglages(Context c) {
        // Also read by Programmes.fichier as the source of its one-time migration.
        return c.getSharedPreferences("typemend", Context.MODE_MULTI_PROCESS);
    }

    /** Identifiant de l'appareil, créé au premier appel puis conservé. */
    public static String appareil(Context c) {
        SharedPreferences p = reglages(c);
        String id = p.getString("appareil", null);
        // The id is created once and saved with apply, so later calls return the same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("appareil", id).apply();
        }
        return id;
    }

    public static void corriger(Context c, String texte, String mode, Retour retour) {
        corriger(c, texte, mode, null, retour);
    }

    /** Corrige ou reformule le texte selon « mode ».
     *  @param styleForce style à utiliser pour CET appel seulement ; null =
     *  style enregistré (r_style, « naturel » par défaut). */
    public static void corriger(Context c, String texte, String mode, String styleForce, Retour retour) {
        String appareil = appareil(c);
        // The style is read on the caller's thread before the worker starts, so the request uses
        // the setting as it was at call time.
        String st = styleForce != null ? styleForce
                : reglages(c).getString("r_style", "naturel");
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                corps.put("texte", texte);
                corps.put("mode", mode);
                corps.put("appareil", appareil);
                corps.put("style", st);
                JSONObject r = appeler("/api/corriger", corps);
                if (r.optInt("__code") == 200) {
                    // Only status 200 counts as success; a reply without texte gives back the
                    // original text.
                    String t = r.optString("texte", texte);
                    // A null or missing restant is stored and passed on as -1.
                    int restant = r.isNull("restant") ? -1 : r.optInt("restant", -1);
                    reglages(c).edit().putInt("restant", restant).apply();
                    PRINCIPAL.post(() -> retour.ok(t, restant));
                } else {
                    String e = r.optString("erreur", "indisponible");
                    // Running out of trial locally sets the cached count to 0 so the interface can
                    // reflect it without another call.
                    if ("essai_fini".equals(e)) reglages(c).edit().putInt("restant", 0).apply();
                    PRINCIPAL.post(() -> retour.erreur(e));
                }
            } catch (Exception e) {
                // Any failure, including timeouts and JSON errors, is reported as "reseau".
                PRINCIPAL.post(() -> retour.erreur("reseau"));
            }
        }).start();
    }

    /** Relecture : positions des fautes probables, à souligner.
     *  Silencieux en cas d'échec. */
    public static void verifier(Context c, String texte, RetourFautes retour) {
        String appareil = appareil(c);
        new Thread(() -> {
            try {
                JSONObject corps = new JSONObject();
                corps.put("texte", texte);
                corps.put("appareil", appareil);
                JSONObject r = appeler("/api/verifier", corps);
                // Non-200 replies and exceptions end silently, so the callback runs only on
                // success.
                if (r.optInt("__code") != 200) return;
                JSONArray a = r.optJSONArray("positions");
                List<int[]> l = new ArrayList<>();
                if (a != null) for (int i = 0; i < a.length(); i++) {
                    JSONArray p = a.optJSONArray(i);
                    // Entries that are not two-element arrays are dropped.
                    if (p != null && p.length() == 2) l.add(new int[]{p.optInt(0), p.optInt(1)});
                }
                PRINCIPAL.post(() -> retour.ok(l));
            } catch (Exception ignored) { /* aide optionnelle */ }
        }).start();
    }

    /** État du compte (appel bloquant) ; met à jour le nombre d'essais
     *  restants. null en cas d'échec. */
    public static JSONObject etat(Context c) {
        try {
            JSONObject corps = new JSONObject();
            corps.put("appareil", appareil(c));
            JSONObject r = appeler("/api/etat", corps);
            if (r.optInt("__code") == 200) {
                // Same restant handling as corriger: null or missing becomes -1.
                reglages(c).edit().putInt("restant", r.isNull("restant") ? -1 : r.optInt("restant", -1)).apply();
                return r;
            }
        } catch (Exception ignored) { /* réseau indisponible */ }
        return null;
    }

    private static JSONObject appeler(String chemin, JSONObject corps) throws Exception {
        HttpURLConnection cx = (HttpURLConnection) new URL(BASE + chemin).openConnection();
        // Connect timeout 8 s and read timeout 25 s, so a call can block up to about half a
        // minute.
        cx.setConnectTimeout(8000);
        cx.setReadTimeout(25000);
        cx.setRequestMethod("POST");
        cx.setDoOutput(true);
        cx.setRequestProperty("content-type", "application/json; charset=utf-8");
        try (OutputStream o = cx.getOutputStream()) {
            o.write(corps.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = cx.getResponseCode();
        // Status 400 and above read the error stream, which can be null; then the body stays
        // empty.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? cx.getInputStream() : cx.getErrorStream()) {
            if (in != null) {
                byte[] t = new byte[4096];
                int n;
                while ((n = in.read(t)) > 0) b.write(t, 0, n);
            }
        } finally { cx.disconnect(); }
        JSONObject r;
        // An empty or non-JSON body becomes an object with erreur "indisponible", so callers
        // always receive an object carrying __code.
        try { r = new JSONObject(b.toString("UTF-8")); }
        catch (Exception e) { r = new JSONObject(); r.put("erreur", "indisponible"); }
        r.put("__code", code);
        return r;
    }

    /** Message d'erreur lisible, dans la langue de l'interface. */
    public static String phrase(Context c, String code) {
        // Any other code, including "indisponible" and unknown server codes, gives the generic
        // unavailable message.
        switch (code) {
            case "reseau": return Langue.ctx(c).getString(R.string.err_reseau);
            case "essai_fini": return Langue.ctx(c).getString(R.string.err_essai);
            case "trop_long": return Langue.ctx(c).getString(R.string.err_trop_long);
            case "plafond_jour": return Langue.ctx(c).getString(R.string.err_plafond);
            default: return Langue.ctx(c).getString(R.string.err_indispo);
        }
    }
}

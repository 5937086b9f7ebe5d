/*
 * Keeps a JSON array of scheduled message and callback entries in a private preferences file,
 * turns each active entry into an AlarmManager broadcast aimed at AlarmeRecepteur, and builds the
 * notification and intents used when an entry comes due. Every save through enregistrer rewrites
 * the array and then calls planifierTout, which cancels the alarms recorded under prog_alarmes,
 * computes each entry's next time with prochaine and records the new set of ids. Request codes for
 * the alarm, the notification and its buttons are all derived from the entry id through code, so a
 * later call with the same id replaces or cancels the earlier one. The contact helpers normalise
 * phone numbers and choose the send, dial or video intent.
 */
package fr.dratefen.typemend;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Programmateur de messages — 100 % local : les échéances passent par
 * l'AlarmManager du téléphone. À la date du programme, une notification
 * propose d'envoyer le message (SMS / WhatsApp) ou rappelle l'appel.
 *
 * Modèle (stockage SharedPreferences « typemend_programmes », clé r_programmes) :
 *   { id, type ("message" sinon rappel), nom, numero, texte, quand (ms),
 *     repete ("non"|"jour"|"semaine"|"mois", autre = annuel), canal, actif,
 *     fait, reporte }
 */
public final class Programmes {

    private Programmes() {}

    /**
     * Actions of the two broadcasts sent to AlarmeRecepteur: the due alarm posted by planifierTout
     * and the snooze button added by notifier.
     */
    static final String ALARME = "fr.dratefen.typemend.ALARME";
    static final String PLUS_TARD = "fr.dratefen.typemend.PLUS_TARD";
    /**
     * creerCanal creates the channel only when no channel with this id exists, so its name and
     * importance are fixed at first creation; notificationsPermises checks the same id.
     */
    static final String CANAL_NOTIF = "rappels";

    /** Fichier dédié aux programmes. Migration de l'ancien emplacement
     *  (préférences « typemend ») au premier usage. */
    static SharedPreferences fichier(Context c) {
        SharedPreferences p = c.getSharedPreferences("typemend_programmes", Context.MODE_PRIVATE);
        // Migration runs only while the new file lacks r_programmes and the old file still has it,
        // so it happens at most once per stored list.
        if (!p.contains("r_programmes")) {
            SharedPreferences vieux = Relais.reglages(c);
            String ancien = vieux.getString("r_programmes", null);
            if (ancien != null) {
                // commit is synchronous, so the copy is on disk before the old keys are removed;
                // prog_alarmes is copied too so the next planifierTout can still cancel alarms
                // posted before the move.
                p.edit()
                        .putString("r_programmes", ancien)
                        .putStringSet("prog_alarmes", vieux.getStringSet("prog_alarmes", new HashSet<>()))
                        .commit();
                vieux.edit().remove("r_programmes").remove("prog_alarmes").apply();
            }
        }
        return p;
    }

    // ---- Stockage ----

    static JSONArray liste(Context c) {
        try {
            // A missing key reads as "[]" and an unparsable value also gives an empty array, so
            // callers always get a list and never an exception.
            return new JSONArray(fichier(c).getString("r_programmes", "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }

    static void enregistrer(Context c, JSONArray l) {
        // commit, not apply, so that liste inside planifierTout already reads the new array when
        // rescheduling.
        fichier(c).edit().putString("r_programmes", l.toString()).commit();
        planifierTout(c);
    }

    /**
     * Linear scan returning the live object held in l, so changes made to it are saved by passing
     * the same array to enregistrer; with duplicate ids the first match wins, and null means not
     * found.
     */
    static JSONObject trouver(JSONArray l, String id) {
        for (int i = 0; i < l.length(); i++) {
            JSONObject p = l.optJSONObject(i);
            if (p != null && id.equals(p.optString("id"))) return p;
        }
        return null;
    }

    // ---- Calcul de la prochaine échéance ----

    /** Prochaine échéance (epoch ms) strictement après « apres », ou -1 si le
     *  programme est épuisé (événement unique déjà passé). */
    static long prochaine(JSONObject p, long apres) {
        // Un report depuis la notification prime tant qu'il est à venir.
        long reporte = p.optLong("reporte", 0);
        // A snooze time counts only while strictly later than apres; once it has passed, the
        // regular schedule from quand takes over again.
        if (reporte > apres) return reporte;

        long base = p.optLong("quand", 0);
        String rep = p.optString("repete", "non");
        // One-shot entries keep their single date until it is passed, then report -1.
        if ("non".equals(rep)) return base > apres ? base : -1;

        int champ; long pas = 1;
        // Weeks are seven calendar days; any value other than the three named ones is treated as
        // yearly.
        switch (rep) {
            case "jour": champ = Calendar.DAY_OF_MONTH; break;
            case "semaine": champ = Calendar.DAY_OF_MONTH; pas = 7; break;
            case "mois": champ = Calendar.MONTH; break;
            default: champ = Calendar.YEAR; break;
        }
        // Saut de l'essentiel par arithmétique (on repart de « quand » à
        // chaque fois), puis affinage — évite de boucler longtemps après un
        // long oubli de l'appli.
        int n = 0;
        if (champ == Calendar.DAY_OF_MONTH && apres > base) {
            // Jumps close to the answer for day-based steps. Example, daily with quand on day 1 at
            // 09:00 and apres on day 11 at 12:00: ten whole days elapsed, minus 2 gives n = 8; the
            // loop then tries days 9, 10 and 11 at 09:00, none later than apres, and returns day
            // 12 at 09:00. Starting two steps early leaves room for days that are not exactly
            // 86,400,000 ms, because adding calendar days keeps the wall-clock time.
            n = (int) Math.max(0, ((apres - base) / (pas * 86400000L)) - 2);
        }
        for (int essai = 0; essai < 5000; essai++) {
            // Each try adds n steps to quand itself rather than to the previous result, so a
            // monthly entry on the 31st gives the last day of shorter months and returns to the
            // 31st afterwards instead of drifting.
            Calendar k = Calendar.getInstance();
            k.setTimeInMillis(base);
            k.add(champ, (int) (pas * n));
            if (k.getTimeInMillis() > apres) return k.getTimeInMillis();
            n++;
        }
        // No date found within 5000 steps yields -1, the same value as an exhausted one-shot.
        return -1;
    }

    // ---- Alarmes ----

    private static int code(String id) {
        // String hashCode of a fixed prefix plus the id, so the same id always gives the same
        // request code; notifier adds offsets 1 to 5 to it for the notification's pending intents.
        return ("prog-" + id).hashCode();
    }

    private static PendingIntent intentAlarme(Context c, String id) {
        Intent i = new Intent(c, AlarmeRecepteur.class).setAction(ALARME).putExtra("id", id);
        // Same component, action and request code as the earlier call, so the returned
        // PendingIntent matches the one previously scheduled and am.cancel finds it.
        return PendingIntent.getBroadcast(c, code(id), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** true si l'alarme peut être EXACTE — Android 12+ requiert une
     *  autorisation explicite. Sinon on replie sur setAndAllowWhileIdle :
     *  l'alarme part, avec un glissement toléré. */
    static boolean heureExacte(Context c) {
        // Before API 31 exact alarms need no special permission.
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    /** Replanifie TOUTES les alarmes depuis la liste. L'ensemble des alarmes
     *  posées est gardé dans le fichier des programmes (prog_alarmes) pour
     *  pouvoir les annuler à la planification suivante. */
    static synchronized void planifierTout(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        Set<String> anciennes = fichier(c).getStringSet("prog_alarmes", new HashSet<>());
        // Every alarm posted by the previous run is cancelled first, including those of entries
        // since deleted or disabled, which therefore lose their alarm.
        for (String id : anciennes) am.cancel(intentAlarme(c, id));
        Set<String> posees = new HashSet<>();

        JSONArray l = liste(c);
        long maintenant = System.currentTimeMillis();
        boolean change = false;
        for (int i = 0; i < l.length(); i++) {
            JSONObject p = l.optJSONObject(i);
            // Entries without an actif field count as active.
            if (p == null || !p.optBoolean("actif", true)) continue;
            long t = prochaine(p, maintenant);
            if (t < 0) {
                // Unique dont la date est passée sans alarme :
                // on déclenche tout de suite plutôt que de perdre un rappel.
                if ("non".equals(p.optString("repete", "non")) && notificationsPermises(c)) {
                    notifier(c, p);
                    try {
                        // The entry is closed by clearing any snooze, disabling it and stamping
                        // fait with the current time; these edits land in l and are saved below.
                        p.remove("reporte");
                        p.put("actif", false);
                        p.put("fait", maintenant);
                    } catch (Exception ignored) { /* JSON local */ }
                    change = true;
                }
                continue;
            }
            String id = p.optString("id");
            PendingIntent pi = intentAlarme(c, id);
            try {
                if (heureExacte(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            } catch (SecurityException se) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            }
            posees.add(id);
        }
        // The stored set becomes exactly the ids posted in this run; the list itself is rewritten
        // only when an overdue one-shot was closed here.
        SharedPreferences.Editor ed = fichier(c).edit().putStringSet("prog_alarmes", posees);
        if (change) ed.putString("r_programmes", l.toString());
        ed.apply();
    }

    // ---- Contacts ----

    /** Numéro → forme internationale (chiffres, préfixe pays sans +).
     *  Les numéros en « + » ou « 00 » perdent ce préfixe ; un numéro
     *  local (01…) est préfixé selon le pays de la carte SIM, à défaut le
     *  pays de l'interface — France par défaut. */
    static String international(Context c, String numero) {
        // Everything except digits and '+' is removed first, so spaces, dots and dashes vanish.
        String n = numero == null ? "" : numero.replaceAll("[^0-9+]", "");
        if (n.startsWith("+")) return n.substring(1);
        if (n.startsWith("00")) return n.substring(2);
        // A number with neither prefix nor leading zero is returned unchanged.
        if (!n.startsWith("0")) return n; // déjà sans +, laissé tel quel
        String pays = "";
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) pays = tm.getSimCountryIso();
        } catch (Exception ignored) { /* téléphone sans SIM : repli ci-dessous */ }
        // An empty SIM country, or a failure reading it, falls back to the interface locale's
        // country.
        if (pays == null || pays.isEmpty()) pays = Locale.getDefault().getCountry();
        // Only the leading zero is replaced. Example with the default branch: "06 12 34 56 78"
        // becomes "0612345678", then "33" + "612345678".
        switch (pays.toUpperCase(Locale.ROOT)) {
            case "BE": return "32" + n.substring(1);
            case "CH": return "41" + n.substring(1);
            case "LU": return "352" + n.substring(1);
            case "ES": return "34" + n.substring(1);
            case "IT": return "39" + n.substring(1);
            case "DE": return "49" + n.substring(1);
            case "GB": return "44" + n.substring(1);
            case "PT": return "351" + n.substring(1);
            case "NL": return "31" + n.substring(1);
            case "AT": return "43" + n.substring(1);
            case "MA": return "212" + n.substring(1);
            case "TN": return "216" + n.substring(1);
            case "DZ": return "213" + n.substring(1);
            case "MQ": case "GP": case "GF": case "RE": case "YT": return "33" + n.substring(1);
            default: return "33" + n.substring(1);
        }
    }

    static boolean installee(Context c, String paquet) {
        try {
            c.getPackageManager().getPackageInfo(paquet, 0);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Intent d'envoi selon le canal, prêt à lancer en geste utilisateur. */
    static Intent intentEnvoi(Context c, String numero, String texte, String canal) {
        Intent i;
        // The link form is used whenever the channel is whatsapp; it is pinned to one of the two
        // known packages if installed, otherwise left for the system to resolve.
        if ("whatsapp".equals(canal) && numero != null && !numero.isEmpty()) {
            i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + international(c, numero) + "?text=" + Uri.encode(texte)));
            if (installee(c, "com.whatsapp")) i.setPackage("com.whatsapp");
            else if (installee(c, "com.whatsapp.w4b")) i.setPackage("com.whatsapp.w4b");
        } else if (!"autre".equals(canal) && numero != null && !numero.isEmpty()) {
            i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + propre(numero)));
            i.putExtra("sms_body", texte);
        } else {
            i = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, texte), null);
        }
        // NEW_TASK is needed because callers may start the intent from a non-activity context such
        // as a notification.
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Chiffres purs (et + * #) pour composeurs. */
    static String propre(String n) {
        // Keeps '+', '*' and '#' as dialers accept them; null gives an empty string.
        return n != null ? n.replaceAll("[^0-9+*#]", "") : "";
    }

    static Intent intentAppel(String numero) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + propre(numero)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Visio : deep-link WhatsApp (wa.me) vers le contact ; à défaut,
     *  l'app Google Meet ; à défaut, WhatsApp ouvert ; sinon null. */
    static Intent intentVisio(Context c, String numero) {
        String pkg = installee(c, "com.whatsapp") ? "com.whatsapp"
                : installee(c, "com.whatsapp.w4b") ? "com.whatsapp.w4b" : null;
        // The contact deep link needs both an installed app and a number; otherwise the chain
        // tries the video app's launcher, then the plain messaging app, then returns null.
        if (pkg != null && numero != null && !numero.isEmpty()) {
            return new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + international(c, numero)))
                    .setPackage(pkg)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // getLaunchIntentForPackage returns null when that package is not installed.
        Intent meet = c.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.tachyon");
        if (meet != null) return meet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (pkg != null) {
            Intent w = c.getPackageManager().getLaunchIntentForPackage(pkg);
            if (w != null) return w.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return null;
    }

    // ---- Notifications ----

    static void creerCanal(Context c) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(CANAL_NOTIF) != null) return;
        NotificationChannel ch = new NotificationChannel(CANAL_NOTIF,
                Langue.ctx(c).getString(R.string.notif_canal), NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /** true si les notifications sont permises et le canal pas coupé par l'utilisateur. */
    static boolean notificationsPermises(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = nm.getNotificationChannel(CANAL_NOTIF);
            // A channel not yet created counts as allowed; only one switched to no importance
            // blocks.
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /** Action de notification → ActionActivity (un geste → l'action). */
    private static PendingIntent action(Context c, String id, String canal, int n) {
        // Putting the id and channel in the action makes each intent distinct for PendingIntent
        // matching, so buttons of one notification, and of different entries, do not overwrite
        // each other's extras.
        Intent i = new Intent(c, ActionActivity.class)
                .setAction("envoyer-" + id + "-" + canal)
                .putExtra("mode", "envoyer").putExtra("id", id).putExtra("canal", canal)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
        return PendingIntent.getActivity(c, code(id) + n, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Notification d'un programme dû : appui → envoi sur le canal principal ;
     *  boutons → SMS / WhatsApp (message) ou appel (rappel) ; « plus tard » →
     *  report via AlarmeRecepteur. */
    static void notifier(Context c, JSONObject p) {
        creerCanal(c);
        String id = p.optString("id"), nom = p.optString("nom"), numero = p.optString("numero");
        String texte = p.optString("texte");
        // Any type other than "message" is handled as a callback reminder; a missing channel
        // defaults to sms.
        boolean message = "message".equals(p.optString("type"));
        String canal = p.optString("canal", "sms");

        String titre = message
                ? (nom.isEmpty() ? Langue.ctx(c).getString(R.string.notif_envoie)
                        : Langue.ctx(c).getString(R.string.notif_envoie_a, nom))
                : Langue.ctx(c).getString(R.string.notif_rappel);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CANAL_NOTIF) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titre)
                .setContentText(texte)
                .setStyle(new Notification.BigTextStyle().bigText(texte))
                .setAutoCancel(true)
                .setCategory(message ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_REMINDER)
                .setColor(0xFF2563EB)
                .setContentIntent(action(c, id, message ? canal : "ouvrir", 1));
        // Buttons, including snooze, are added only on API 26 and later; older devices get just
        // the tap action.
        if (Build.VERSION.SDK_INT >= 26) {
            if (message) {
                if (!numero.isEmpty()) {
                    b.addAction(new Notification.Action.Builder(null,
                            Langue.ctx(c).getString(R.string.notif_sms), action(c, id, "sms", 2)).build());
                    b.addAction(new Notification.Action.Builder(null,
                            "WhatsApp", action(c, id, "whatsapp", 3)).build());
                }
            } else if (!numero.isEmpty()) {
                b.addAction(new Notification.Action.Builder(null,
                        Langue.ctx(c).getString(R.string.notif_appeler), action(c, id, "appel", 4)).build());
            }
            // Snooze is a broadcast with request code offset 5, separate from the activity offsets
            // 1 to 4.
            Intent tard = new Intent(c, AlarmeRecepteur.class).setAction(PLUS_TARD).putExtra("id", id);
            b.addAction(new Notification.Action.Builder(null, Langue.ctx(c).getString(R.string.notif_plus_tard),
                    PendingIntent.getBroadcast(c, code(id) + 5, tard,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            // The notification id is code(id) itself, which effacerNotif uses to remove it; a
            // missing posting permission is swallowed.
            try { nm.notify(code(id), b.build()); } catch (SecurityException ignored) { /* POST_NOTIFICATIONS */ }
        }
    }

    static void effacerNotif(Context c, String id) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Must match the id used by notifier's notify call.
        if (nm != null) nm.cancel(code(id));
    }
}

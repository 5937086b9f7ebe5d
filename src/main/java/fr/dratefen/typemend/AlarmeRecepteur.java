package fr.dratefen.typemend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/** Se déclenche à l'heure d'un programme (ou pour un report) et met les programmes à jour. */
public class AlarmeRecepteur extends BroadcastReceiver {
    @Override public void onReceive(Context contexte, Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        String identifiant = intent.getStringExtra("id");
        if (Programmes.ALARME.equals(action) && identifiant != null) {
            JSONArray items = Programmes.liste(contexte);
            JSONObject p = Programmes.trouver(items, identifiant);
            if (p == null || !p.optBoolean("actif", true)) return;
            // Sans la permission de notifier : on se reprogramme et on quitte.
            if (!Programmes.notificationsPermises(contexte)) {
                Programmes.planifierTout(contexte);
                return;
            }
            Programmes.notifier(contexte, p);
            // Le report est consommé ; un programme sans répétition est désactivé.
            try {
                p.remove("reporte");
                if ("non".equals(p.optString("repete", "non"))) {
                    p.put("actif", false);
                    p.put("fait", System.currentTimeMillis());
                }
            } catch (Exception ignore) { /* rien */ }
            Programmes.enregistrer(contexte, items);
        } else if (Programmes.PLUS_TARD.equals(action) && identifiant != null) {
            Programmes.effacerNotif(contexte, identifiant);
            JSONArray items = Programmes.liste(contexte);
            JSONObject p = Programmes.trouver(items, identifiant);
            if (p == null) return;
            // Report de dix minutes.
            try {
                p.put("reporte", System.currentTimeMillis() + 600000L);
                p.put("actif", true);
                p.remove("fait");
            } catch (Exception ignore) { /* rien */ }
            Programmes.enregistrer(contexte, items);
        } else {
            // Autre action : remettre tout en ordre.
            Programmes.planifierTout(contexte);
        }
    }
}

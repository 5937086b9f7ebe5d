package fr.dratefen.typemend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Remet les programmes en place après un redémarrage, une mise à jour ou un changement d'heure. */
public class DemarrageRecepteur extends BroadcastReceiver {
    @Override
    public void onReceive(Context contexte, Intent intent) {
        String action = intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            // Le fuseau ou l'heure ont changé : les déclenchements déjà posés n'ont
            // plus la bonne échéance.
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            // La permission des alarmes exactes a changé : on replanifie.
            case android.app.AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED:
                Programmes.planifierTout(contexte);
                break;
            default:
                break;
        }
    }
}

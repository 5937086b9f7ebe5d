/*
 * Handles the installer's status broadcast for an update: when the user must confirm, it opens the
 * confirmation screen and stops there; otherwise it tells MiseAJour the session is over and,
 * unless it succeeded, logs the message and reports annule for an aborted install or erreur
 * otherwise.
 */
package fr.dratefen.typemend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * Reçoit, de l'installateur de paquets, le verdict de l'installation de la
 * mise à jour. Si une confirmation de l'utilisateur est nécessaire, l'écran
 * de confirmation est ouvert.
 */
public class MajRecepteur extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexte, Intent intention) {
        // A missing status counts as a failure.
        int etat = intention.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (etat == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmer = intention.getParcelableExtra(Intent.EXTRA_INTENT);
            // NEW_TASK is needed because a receiver context has no task; if the confirmation
            // intent is missing or cannot start, the code goes on to the end-of-session handling.
            try { contexte.startActivity(confirmer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }
            catch (Exception rien) { /* retombe sur l'erreur */ }
        }
        MiseAJour.fini();
        if (etat == PackageInstaller.STATUS_SUCCESS) return;
        Log.w("Typemend", "Mise a jour : " + intention.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        MiseAJour.dire(etat == PackageInstaller.STATUS_FAILURE_ABORTED ? "annule" : "erreur", 0);
    }
}

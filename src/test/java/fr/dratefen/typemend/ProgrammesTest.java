/*
 * Tests that an entry saved through Programmes sets an alarm, that firing it posts a notification
 * whose buttons send an SMS, postpone or open the programmes page, that a one-shot entry is then
 * switched off, and that alarms come back after a reboot; it also checks that every Lettrage style
 * undoes cleanly. programme saves an entry, sonner fires the next alarm and returns the first
 * notification, and toucher follows a notification button.
 */
package fr.dratefen.typemend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Messages programmés, rappels, boutons des notifications et lettrage. */
@RunWith(RobolectricTestRunner.class)
public class ProgrammesTest {

    private final Application ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    /**
     * Always id p1 with repete non, saved as a one-entry list; sonner relies on saving to have set
     * the alarm.
     */
    private void programme(String type, long quand) throws Exception {
        JSONObject p = new JSONObject().put("id", "p1").put("type", type).put("nom", "Léa")
                .put("numero", "06 12 34 56 78").put("texte", "J'arrive").put("quand", quand)
                .put("repete", "non").put("canal", "sms").put("actif", true);
        Programmes.enregistrer(ctx, new JSONArray().put(p));
    }

    /** L'alarme posée se déclenche, comme l'AlarmManager le ferait. */
    private Notification sonner() throws Exception {
        // Fires the earliest alarm and idles the main looper so its receiver runs before the
        // notification is read.
        ShadowAlarmManager.ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        shadowOf(am).fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void unProgrammeDuEstNotifieUneSeuleFoisPuisEteint() throws Exception {
        programme("message", System.currentTimeMillis() + 60_000L);
        Notification n = sonner();
        assertEquals(ctx.getString(R.string.notif_envoie_a, "Léa"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, n.actions.length); // SMS, WhatsApp, plus tard
        // repete is non, so the entry is off once fired, and replanning below must neither notify
        // nor set an alarm for it.
        assertFalse(Programmes.liste(ctx).getJSONObject(0).getBoolean("actif"));
        nm.cancelAll();
        Programmes.planifierTout(ctx);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void plusTardRepousseDeDixMinutes() throws Exception {
        programme("message", System.currentTimeMillis() + 60_000L);
        Notification n = sonner();
        long avant = System.currentTimeMillis();
        // The last action is the postpone button; idle() runs what the send delivered.
        n.actions[n.actions.length - 1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject p = Programmes.liste(ctx).getJSONObject(0);
        long reporte = p.getLong("reporte");
        // Tapped at T and checked at T', reporte must fall in [T+600000, T'+600000], ten minutes
        // after the tap.
        assertTrue(reporte >= avant + 600_000L && reporte <= System.currentTimeMillis() + 600_000L);
        assertTrue(p.getBoolean("actif"));
        assertEquals(reporte, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Rather than sending the PendingIntent, starts ActionActivity with its saved intent and
     * returns the activity it starts in turn.
     */
    private Intent toucher(PendingIntent pi) {
        ActionActivity a = Robolectric.buildActivity(ActionActivity.class,
                shadowOf(pi).getSavedIntent()).setup().get();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void lesBoutonsDeLaNotificationEnvoientOuOuvrentLesProgrammes() throws Exception {
        programme("message", System.currentTimeMillis() + 60_000L);
        Intent sms = toucher(sonner().actions[0].actionIntent);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Spaces are dropped from the number: 06 12 34 56 78 becomes smsto:0612345678.
        assertEquals("smsto:0612345678", sms.getDataString());
        assertEquals("J'arrive", sms.getStringExtra("sms_body"));

        // A reminder's notification body, not a button, opens MainActivity on the programmes page.
        programme("rappel", System.currentTimeMillis() + 60_000L);
        Intent ouvrir = toucher(sonner().contentIntent);
        assertEquals(MainActivity.class.getName(), ouvrir.getComponent().getClassName());
        assertEquals("programmes", ouvrir.getStringExtra("page"));
    }

    @Test
    public void apresLeRedemarrageLesAlarmesSontRemises() throws Exception {
        long quand = System.currentTimeMillis() + 3_600_000L;
        // Le téléphone redémarré a perdu ses alarmes : la liste est là, sans alarme posée.
        Programmes.fichier(ctx).edit().putString("r_programmes", new JSONArray()
                .put(new JSONObject().put("id", "p2").put("quand", quand)).toString()).commit();
        // Writing the preference directly skips any scheduling, so no alarm exists yet; the entry
        // holds only id and quand.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // Limited to the app's package so it reaches the app's own boot receiver.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(quand, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void chaqueLettrageRevientAuTexteDeDepart() {
        String texte = "Bonjour Max, rendez-vous à 18h au quai 7 !";
        for (String style : Lettrage.NOMS) {
            String s = Lettrage.styliser(texte, style);
            // Every style but normal must read as decorated, and normal() must give back the exact
            // text; the style name labels a failure.
            assertEquals(style, !"normal".equals(style), Lettrage.decore(s));
            assertEquals(style, texte, Lettrage.normal(s));
        }
        assertFalse(Lettrage.decore("x y z"));
    }
}

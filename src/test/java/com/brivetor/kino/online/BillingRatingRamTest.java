/*
 * Robolectric tests for three start-up behaviours of PlayerActivity: the monthly subscription
 * offer, the rating prompt and memory cleanup. Each test prepares preferences or system-service
 * shadows before starting the activity through HostRunner. It then waits for, or inspects, what
 * the activity left behind: fields, stored preferences, shown dialogs, started intents, log
 * entries and killed process ids.
 */
package com.brivetor.kino.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingRatingRamTest extends HostRunner {

    @Test
    public void subscriptionIsUnpaidAndPurchaseWithoutStoreKeyIsRefused() throws Exception {
        serve();
        startWithList();
        // temp_sku is filled some time after start, so the test waits for it before reading its
        // id.
        waitFor(() -> activity.temp_sku != null);
        assertEquals(PrefsName.BUY_1_MONTH, activity.temp_sku.id);
        assertFalse(activity.BUY);
        // Clicking the banknote button should end in an intent sender request, whose request code
        // is needed to route the result back.
        activity.btn_banknote.performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // Answers with RESULT_OK and purchase data recorded for the monthly SKU; BaseActivity
        // passes this on to its checkout.
        shadowOf(activity).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, billing.recordPurchase(PrefsName.BUY_1_MONTH));
        // Waits for a Purchase log entry that begins with " 1 - ", then checks that the purchase
        // was not accepted: BUY stays false and the latest toast is not the thank-you message.
        waitFor(() -> ShadowLog.getLogsForTag("Purchase").stream().anyMatch(log -> log.msg.startsWith(" 1 - ")));
        assertFalse(activity.BUY);
        assertNotEquals(app.getString(R.string.msg_thank_you_for_purchase), ShadowToast.getTextOfLatestToast());
    }

    private int startAndCountDialogs() {
        start();
        // getShownDialogs accumulates over the whole test, so this is a running total, not only
        // the dialogs of this start.
        return ShadowDialog.getShownDialogs().size();
    }

    private static int today() {
        // Day of the year, from 1 to 366.
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    // five days ago, never 0 (which means "not stored")
    private static int fiveDaysAgo() {
        // Worked values: on day 100 this gives 95, and on days 1 to 4 it gives -4 to -1. On day 5
        // the difference is 0, so -1 is used instead.
        return today() - 5 == 0 ? -1 : today() - 5;
    }

    private AlertDialog startWhenRatingIsDue() {
        // Storing a day five days back makes the prompt due on this start; the helper checks that
        // the dialog carries the rating text before returning it.
        Global.getPrefs(app).edit().putInt(PrefsName.PREFS_SHOW_RATING_DAY, fiveDaysAgo()).commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.raing_text), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void firstStartStoresDayAndFiveDaysLaterAsksLater() throws Exception {
        serve();
        // The first start with nothing stored shows no dialog and records today's day.
        assertEquals(0, startAndCountDialogs());
        SharedPreferences prefs = Global.getPrefs(app);
        assertEquals(today(), prefs.getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0));
        startWhenRatingIsDue().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral answer leaves the prompt active (SHOW_RATING false), and the stored day is
        // expected to be the old day plus 5; for example, 95 becomes 100 on day 100.
        assertEquals(fiveDaysAgo() + 5, prefs.getInt(PrefsName.PREFS_SHOW_RATING_DAY, 0));
        assertFalse(prefs.getBoolean(PrefsName.SHOW_RATING, false));
    }

    @Test
    public void likeOpensStorePageAndEitherAnswerEndsThePrompt() throws Exception {
        serve();
        startWhenRatingIsDue().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer sets SHOW_RATING and starts a view of the app's store details URI.
        assertTrue(Global.getPrefs(app).getBoolean(PrefsName.SHOW_RATING, false));
        assertEquals("market://details?id=com.brivetor.kino.online", shadowOf(activity).getNextStartedActivity().getDataString());
        int shown = ShadowDialog.getShownDialogs().size();
        // After that, a further start adds no dialog to the running total.
        assertEquals(shown, startAndCountDialogs());

        // Clears the flag so the negative answer can be checked on its own; that answer must set
        // the flag too.
        Global.getPrefs(app).edit().putBoolean(PrefsName.SHOW_RATING, false).commit();
        startWhenRatingIsDue().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(Global.getPrefs(app).getBoolean(PrefsName.SHOW_RATING, false));
    }

    @Test
    public void clearRamLogsMemoryAndKillsOnlyOtherApps() throws Exception {
        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo otherService = new ActivityManager.RunningServiceInfo();
        otherService.service = new ComponentName("com.other.player", "com.other.player.Sync");
        otherService.pid = 4101;
        ActivityManager.RunningServiceInfo systemService = new ActivityManager.RunningServiceInfo();
        systemService.service = new ComponentName("com.android.systemui", "com.android.systemui.Keyguard");
        systemService.pid = 4102;
        ActivityManager.RunningTaskInfo samsungTask = new ActivityManager.RunningTaskInfo();
        samsungTask.topActivity = new ComponentName("com.samsung.launcher", "com.samsung.launcher.Home");
        samsungTask.id = 4201;
        ActivityManager.RunningTaskInfo otherTask = new ActivityManager.RunningTaskInfo();
        otherTask.topActivity = new ComponentName("com.other.game", "com.other.game.Main");
        otherTask.id = 4202;
        // The running services, tasks and processes mix packages the app may end (the com.other
        // ones) with ones it must spare: a system UI service, a launcher task, process 4302 and
        // the app's own process.
        shadowOf(am).setServices(Arrays.asList(otherService, systemService));
        shadowOf(am).setTasks(Arrays.asList(samsungTask, otherTask));
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("com.sec.android.app.music", 4302, null),
                new ActivityManager.RunningAppProcessInfo("com.brivetor.kino.online", 4303, null),
                new ActivityManager.RunningAppProcessInfo("com.other.music", 4301, null)));
        serve();
        start();
        // Waits until process 4301 is killed, then checks the rest by pid: service 4101 and task
        // 4202 are killed, while 4102, 4201, 4302 and 4303 survive.
        waitFor(() -> ShadowProcess.wasKilled(4301));
        assertTrue(ShadowProcess.wasKilled(4101));
        assertTrue(ShadowProcess.wasKilled(4202));
        for (int pid : new int[]{4102, 4201, 4302, 4303})
            assertFalse(ShadowProcess.wasKilled(pid));
        // getBackgroundPackage holds the last package passed to killBackgroundProcesses.
        assertEquals("com.other.music", shadowOf(am).getBackgroundPackage());
        // The first RAM log line gives the total memory with a unit from KB to TB, followed by the
        // free memory.
        assertTrue(ShadowLog.getLogsForTag("RAM").get(0).msg.matches("Total: [\\d.,]+ [KMGT]B Free: .+"));
    }
}

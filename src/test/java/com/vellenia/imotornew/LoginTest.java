/*
 * Exercises the password dialog that appears once the app is connected to a bike. A wrong or short
 * password brings up a fresh dialog. The right one sets BleDataparsActivity.PWD_CHECKED and is
 * saved under the MAC plus "pwd". Cancel forgets the bike, and a dialog closed by back or
 * destroyed with its screen is shown again on the next connection. Two tests check that login
 * retries started by data broadcasts stay bounded and open nothing after their screen is gone. The
 * bike, preferences and dialog helpers come from BikeTestBase.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.vellenia.imotornew.activity.BleDataparsActivity;
import com.vellenia.imotornew.activity.DetailActivity;
import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.SeachActivity;
import com.vellenia.imotornew.bean.DataBean;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.dialog.PwdDialog;
import com.vellenia.imotornew.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The password dialog against the bike's password. */
public class LoginTest extends BikeTestBase {

    /**
     * For tests that need the activity rather than its controller.
     */
    private MainActivity connect() {
        return connectFromFirstStart().get();
    }

    @Test
    public void wrongPasswordAndWrongLengthAskAgainThenTheRightOneLogsIn() {
        MainActivity main = connect();
        AlertDialog first = dialog();
        // The bike rejects this four-digit password, so login stays unchecked and a new dialog
        // replaces the first one.
        answer(first, R.id.pwd_tv, "9999", DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(BleDataparsActivity.PWD_CHECKED);
        AlertDialog second = dialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // A two-digit answer is rejected with the pwd_err toast right away, without settling, and
        // a third dialog replaces the second.
        answer(second, R.id.pwd_tv, "12", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.pwd_err), ShadowToast.getTextOfLatestToast());
        AlertDialog third = dialog();
        assertNotSame(second, third);

        answer(third, R.id.pwd_tv, "1234", DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(BleDataparsActivity.PWD_CHECKED);
        // The accepted password is stored under the key MAC + "pwd", so a later connection can log
        // in with it.
        assertEquals("1234", spm.getStringValue(MAC + "pwd", ""));
    }

    @Test
    public void cancelDisconnectsForgetsTheBikeAndOpensTheSearchScreen() {
        MainActivity main = connect();
        // The negative button is the cancel path, and it must disconnect the bike as well as
        // closing the dialog.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0.1);
        assertFalse(bike.isLinked());
        assertEquals("", spm.getDeviceMac());
        assertEquals(SeachActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPasswordDialogClosedByBackOrWithItsScreenIsShownOnTheNextConnection() {
        ActivityController<MainActivity> first = connectFromFirstStart();
        AlertDialog backed = dialog();
        // Back closes the dialog without an answer. After the link drops and the test settles, a
        // new dialog must be showing.
        backed.onBackPressed();
        bike.dropLink();
        settle();
        AlertDialog second = dialog();
        assertNotSame(backed, second);
        assertTrue(second.isShowing());

        // Destroying the activity takes its dialog with it, so the new MainActivity must show a
        // dialog of its own.
        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNotSame(second, dialog());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void dataBeforeLoginKeepsOneRetryOfTheSavedPasswordGoing() throws InterruptedException {
        spm.putNameAndMac("E-bike", MAC);
        // With a wrong saved password, every automatic login fails, so retries keep running for
        // the whole test.
        spm.putStringValue(MAC + "pwd", "9999");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Three data broadcasts before login must not start three parallel retry loops.
        for (int i = 0; i < 3; i++) {
            main.sendBroadcast(new Intent("ACTION.ACTION_DATA_AVAILABLE").putExtra("dataBean", new DataBean()));
        }
        idle(0.1);
        // The count is reset after the broadcasts are handled, so only the frames from retries are
        // counted.
        bike.logins = 0;
        // Three seconds on the looper and in real time: one retry a second, each sending the
        // password twice.
        for (int i = 0; i < 30; i++) {
            idle(0.1);
            Thread.sleep(100);
        }
        // One loop over three seconds sends at most 3 × 2 = 6 login frames; three loops would send
        // about 18.
        assertTrue(bike.logins <= 6);
    }

    @Test
    public void aRetryDueAfterItsScreenIsClosedOpensNoDialog() throws InterruptedException {
        spm.putNameAndMac("E-bike", MAC);
        // Here DetailActivity is the screen whose retry is checked after it is destroyed.
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class).setup();
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.CONNECT)
                .putExtra(BLeService.ADDRESS, MAC));
        Host.deliverStartCommand();
        settle();
        detail.get().sendBroadcast(new Intent("ACTION.ACTION_DATA_AVAILABLE").putExtra("dataBean", new DataBean()));
        idle(0.1);
        // A wrong password is refused, which leaves a new dialog showing and a retry due.
        answer(dialog(), R.id.pwd_tv, "9999", DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = dialog();
        detail.pause().stop().destroy();
        // Sleeping and idling together move past the one-second retry in both real time and looper
        // time.
        Thread.sleep(1200);
        idle(1.5);
        // The dialog is the same one as before, so the retry that fell due after the screen closed
        // opened none.
        assertSame(refused, dialog());
    }

    @Test
    public void pwdDialogAsksAgainOnAWrongLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PwdDialog is called directly on a bare activity, so no bike or connection is involved.
        PwdDialog.showPwdDialog(activity);
        AlertDialog first = dialog();
        // Three digits fails the length check just as two does.
        answer(first, R.id.pwd_tv, "123", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.pwd_err), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
    }
}

package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellenia.imotornew.activity.BleDataparsActivity;
import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.SeachActivity;
import com.vellenia.imotornew.dialog.PwdDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J5 and J19: the password dialog against the bike's password. */
public class LoginTest extends BikeTestBase {

    private MainActivity connect() {
        return connectFromFirstStart().get();
    }

    @Test
    public void wrongPasswordAndWrongLengthAskAgainThenTheRightOneLogsIn() {
        MainActivity main = connect();
        AlertDialog first = dialog();
        answer(first, R.id.pwd_tv, "9999", DialogInterface.BUTTON_POSITIVE);
        settle();
        assertFalse(BleDataparsActivity.PWD_CHECKED);
        AlertDialog second = dialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        answer(second, R.id.pwd_tv, "12", DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.pwd_err), ShadowToast.getTextOfLatestToast());
        AlertDialog third = dialog();
        assertNotSame(second, third);

        answer(third, R.id.pwd_tv, "1234", DialogInterface.BUTTON_POSITIVE);
        settle();
        assertTrue(BleDataparsActivity.PWD_CHECKED);
        assertEquals("1234", spm.getStringValue(MAC + "pwd", ""));
    }

    @Test
    public void cancelDisconnectsForgetsTheBikeAndOpensTheSearchScreen() {
        MainActivity main = connect();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0.1);
        assertFalse(bike.isLinked());
        assertEquals("", spm.getDeviceMac());
        assertEquals(SeachActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pwdDialogAsksAgainOnAWrongLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PwdDialog.showPwdDialog(activity);
        AlertDialog first = dialog();
        answer(first, R.id.pwd_tv, "123", DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.pwd_err), ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        assertTrue(dialog().isShowing());
    }
}

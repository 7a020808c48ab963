/*
 * Drives the settings screen (DetailActivity) with a logged-in bike, together with the screens
 * that it and MoreActivity open. Stored values are shown, and the unit, zero-start, maximum-speed,
 * wheel, pole and grade choices are saved and reach the bike. The riding-time, description, map
 * and change-password screens are checked as well. open() clicks a button and sets up the activity
 * that the click started through Host.launchStarted. choose() picks a value in the list dialog the
 * wheel, pole and grade rows open.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellenia.imotornew.activity.ChangPwdActivity;
import com.vellenia.imotornew.activity.DescActivity;
import com.vellenia.imotornew.activity.DetailActivity;
import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.MapActivity;
import com.vellenia.imotornew.activity.MoreActivity;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/** The settings, more, description, map and change-password screens. */
public class SettingsTest extends BikeTestBase {

    /**
     * Clicks the button, then builds and returns the activity that Host.launchStarted finds the
     * click started.
     */
    private static Activity open(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        return Host.launchStarted(from).get();
    }

    /** Picks a value in the open list dialog and confirms it. */
    private static void choose(String value) {
        AlertDialog dialog = dialog();
        ListView list = dialog.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Some rows hold negative values, as the -8 at index 1 of the wheel list shows, so the
            // match compares absolute values; every matching row is clicked.
            if (Math.abs((Integer) list.getAdapter().getItem(i)) == Integer.parseInt(value)) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Nothing is saved until the positive button confirms the choice.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0.1);
    }

    @Test
    public void settingsScreenShowsTheStoredStateAndSendsUnitZeroStartAndMaxSpeed() {
        MainActivity main = startAndLogIn();
        // 2000 turns make the total distance that is checked below.
        bike.turns = 2000;
        settle();
        Activity detail = open(main, R.id.menuBtn);
        assertEquals(DetailActivity.class, detail.getClass());
        // 1020 / (36 × 0.85) = 33.3 V, stored in tenths.
        assertEquals("33.3V", text(detail, R.id.voltageTV));
        assertEquals("8 inch", text(detail, R.id.diameterTV));
        assertEquals("30", text(detail, R.id.telecomTV));
        assertEquals("1", text(detail, R.id.gradeTV));
        // 2000 turns × 8 × 0.079796 = 1276 m.
        assertEquals("1.27km", text(detail, R.id.totalTV));
        assertEquals("km/h", text(detail, R.id.textView1));

        ((RadioButton) detail.findViewById(R.id.miRB)).performClick();
        // After switching to miles the unit label changes and the total converts, so 1.27 km reads
        // 0.79 mi.
        assertFalse(spm.isKM());
        assertEquals("mph", text(detail, R.id.textView1));
        assertEquals("0.79mi", text(detail, R.id.totalTV));

        ((RadioButton) detail.findViewById(R.id.notZeroStartRB)).performClick();
        assertFalse(spm.isZeroStart());
        // The bike stores its zeroStart from bit 0x10 of the settings frame, so this shows the
        // choice was written to it.
        assertFalse(bike.zeroStart);

        SeekBar seekBar = detail.findViewById(R.id.speedMaxSeekBar);
        // Mimics a drag: start tracking, move the bar to 80, then stop.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        seekBar.setProgress(80);
        // Progress 80 is stored as a maximum speed of 40, and it reads 24 because miles were
        // chosen above.
        assertEquals(40, spm.getMaxSpeed());
        assertEquals("24", text(detail, R.id.speedMaxTextView));
        ShadowBluetoothGatt gatt = shadowOf(BluetoothLeService.getInstance(context).getBluetoothGatt());
        // The latest written array is taken before onStopTrackingTouch and compared after it,
        // which shows that releasing the bar writes to the bike.
        byte[] before = gatt.getLatestWrittenBytes();
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertNotSame(before, gatt.getLatestWrittenBytes());
    }

    @Test
    public void wheelSizePoleCountAndGradeDialogsSaveAndReachTheBike() {
        MainActivity main = startAndLogIn();
        Activity detail = open(main, R.id.menuBtn);
        ((View) detail.findViewById(R.id.diameterTV).getParent()).performClick();
        ListView list = dialog().findViewById(R.id.listview);
        assertEquals(-8, list.getAdapter().getItem(1));
        choose("20");
        assertEquals(20, spm.getDiameter());
        assertEquals("20 inch", text(detail, R.id.diameterTV));
        // The bike takes the wheel size from byte 5 of the settings frame written to it.
        assertEquals(20, bike.wheel);

        ((View) detail.findViewById(R.id.telecomTV).getParent()).performClick();
        choose("16");
        assertEquals(16, spm.getTelecom());
        assertEquals(16, bike.poles);

        ((View) detail.findViewById(R.id.gradeTV).getParent()).performClick();
        choose("3");
        assertEquals("3", text(detail, R.id.gradeTV));

        // Later frames carry the new wheel and poles and are still accepted: 20 × 288 / 100 = 57.
        bike.speedTime = 100;
        settle();
        // "30" is what the dashboard shows for speed time 100 with the new wheel and poles.
        assertEquals("30", text(main, R.id.speedTextView));
        // Frames that report the new wheel leave the stored diameter at 20.
        assertEquals(20, spm.getDiameter());

        // In mode 2 the grade row refuses the change and shows the gmsxbnggdw toast.
        spm.putMode(2);
        ((View) detail.findViewById(R.id.gradeTV).getParent()).performClick();
        assertEquals(detail.getString(R.string.gmsxbnggdw), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ridingTimeDialogShowsThisRideAndTheTotal() {
        startAndLogIn();
        bike.speedTime = 100;
        // 181 seconds of frames with a nonzero speed time read as "3 min" for both this ride and
        // the total.
        idle(181);
        Activity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        tap(detail, R.string.yunxingshijian);
        AlertDialog dialog = dialog();
        assertEquals("3 min", ((TextView) dialog.findViewById(R.id.cur_time_tv)).getText().toString());
        assertEquals("3 min", ((TextView) dialog.findViewById(R.id.all_time_tv)).getText().toString());
    }

    @Test
    public void moreScreenSizesTheImageAndOpensItsPages() {
        Activity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        View image = more.findViewById(R.id.introduce_iv);
        int width = image.getLayoutParams().width;
        assertTrue(width > 0);
        // The height follows a 1700 × 1133 ratio, so a width of 1700 gives 1133; it is also stored
        // under "introduceH".
        assertEquals(width * 1133 / 1700, image.getLayoutParams().height);
        assertEquals(image.getLayoutParams().height, spm.getIntValue("introduceH", 0));

        tap(more, R.string.chang_pwd);
        assertEquals(ChangPwdActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        tap(more, R.string.desc2);
        Intent page = shadowOf(more).getNextStartedActivity();
        // The page's title travels as the "title" extra, and DescActivity shows it and loads the
        // matching asset page.
        assertEquals(more.getString(R.string.desc2), page.getStringExtra("title"));
        DescActivity desc = Robolectric.buildActivity(DescActivity.class, page).setup().get();
        assertEquals(more.getString(R.string.desc2), text(desc, R.id.titleTx));
        assertEquals("file:///android_asset/desc2.html", shadowOf((WebView) desc.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void descriptionWithoutExtrasShowsTheFirstPage() throws Exception {
        Activity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        // Opened without extras, DescActivity falls back to the desc title and desc.html.
        tap(detail, R.string.desc);
        DescActivity desc = (DescActivity) Host.launchStarted(detail).get();
        assertEquals(desc.getString(R.string.desc), text(desc, R.id.titleTx));
        assertEquals("file:///android_asset/desc.html", shadowOf((WebView) desc.findViewById(R.id.webview)).getLastLoadedUrl());
        // read() returns -1 on an empty stream, so a result above zero shows that the asset has
        // content.
        assertTrue(desc.getAssets().open("desc.html").read() > 0);
    }

    @Test
    public void mapScreenShowsThePlaceholderAndGoesBack() {
        Activity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        tap(detail, R.string.map);
        Activity map = Host.launchStarted(detail).get();
        assertEquals(MapActivity.class, map.getClass());
        // The map view is visible as a placeholder, and back finishes the screen.
        assertEquals(View.VISIBLE, map.findViewById(R.id.bmapsView).getVisibility());
        map.findViewById(R.id.backBtn).performClick();
        assertTrue(map.isFinishing());
    }

    @Test
    public void changePasswordAgainstTheBike() {
        // Before any login the confirm button is hidden, so no change can be sent.
        assertEquals(View.INVISIBLE, Robolectric.buildActivity(ChangPwdActivity.class).setup().get()
                .findViewById(R.id.sure).getVisibility());
        startAndLogIn();
        ChangPwdActivity change = Robolectric.buildActivity(ChangPwdActivity.class).setup().get();
        View sure = change.findViewById(R.id.sure);
        assertEquals(View.VISIBLE, sure.getVisibility());

        // New passwords that differ are refused with the pwd_no_same toast.
        type(change, "1234", "5678", "5679");
        sure.performClick();
        assertEquals(change.getString(R.string.pwd_no_same), ShadowToast.getTextOfLatestToast());

        // A wrong old password hides the button while the bike answers, then brings the chang_fail
        // toast, shows the button again and leaves the bike's password as it was.
        type(change, "0000", "5678", "5678");
        sure.performClick();
        assertEquals(View.INVISIBLE, sure.getVisibility());
        idle(0.5);
        assertEquals(change.getString(R.string.chang_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sure.getVisibility());
        assertEquals("1234", bike.password);

        // With the right old password the bike takes 5678, the app saves it under MAC + "pwd",
        // shows chang_secc and finishes.
        type(change, "1234", "5678", "5678");
        sure.performClick();
        idle(0.5);
        assertEquals("5678", bike.password);
        assertEquals("5678", spm.getStringValue(MAC + "pwd", ""));
        assertEquals(change.getString(R.string.chang_secc), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
    }

    /**
     * Fills the old-password field and the two new-password fields in that order.
     */
    private static void type(Activity activity, String old, String new1, String new2) {
        ((TextView) activity.findViewById(R.id.old_pwd)).setText(old);
        ((TextView) activity.findViewById(R.id.new_pwd)).setText(new1);
        ((TextView) activity.findViewById(R.id.new1_pwd)).setText(new2);
    }
}

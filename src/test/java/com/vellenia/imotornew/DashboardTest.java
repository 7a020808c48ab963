/*
 * Tests the dashboard against the simulated bike. Readings stay blank until login, then follow the
 * bike's frames in km or miles. The speed arc's measured size, receiver registration across
 * resumes, and the mode buttons are checked. So are the reaction to a dropped link (reset, toast,
 * other screens, reconnect or not by device model) and the trip distance and minutes stored in the
 * database. Each test starts from the base class's fresh process.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.vellenia.imotornew.activity.ChangPwdActivity;
import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.SeachActivity;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.db.dao.JourneyDao;
import com.vellenia.imotornew.db.dao.TimesDao;
import com.vellenia.imotornew.widget.SpeedPorgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/** The live dashboard, assist mode, a dropped link and the trip records. */
public class DashboardTest extends BikeTestBase {

    /**
     * Gives the resource id the ImageView's drawable was inflated from, to compare against
     * R.drawable ids.
     */
    private static int drawableId(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dashboardFollowsTheBikeOnlyAfterLogin() {
        // With a remembered name and MAC, the test opens the dashboard directly, without the
        // search step that connectFromFirstStart takes.
        spm.putNameAndMac("E-bike", MAC);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        bike.speedTime = 100;
        settle();
        // No password saved: the dialog waits and the bike's frames are dropped.
        assertEquals("0", text(main, R.id.speedTextView));
        assertEquals("", text(main, R.id.batteryTextView));
        // Logging in with the bike's own password lets its frames through from here on.
        answer(dialog(), R.id.pwd_tv, "1234", android.content.DialogInterface.BUTTON_POSITIVE);
        bike.turns = 60000;
        settle();
        // Wheel 8 (the app's stored size, sent at login): 8 × 288 / 100 = 23 km/h.
        assertEquals("23", text(main, R.id.speedTextView));
        assertEquals(186, ((SpeedPorgress) main.findViewById(R.id.speedPorgress)).getProgress());
        assertEquals("60%", text(main, R.id.batteryTextView));
        assertEquals(R.drawable.battery_level3, drawableId(main, R.id.batteryImageView));
        // 60000 turns × 8 × 0.079796 = 38302 m.
        assertEquals("000038", text(main, R.id.viameterTextView));
        assertEquals(R.drawable.ble_conntected_icon, drawableId(main, R.id.ble_status_icon));

        // Back from the settings screen in miles: 46 km/h shows as 29 mph; below 20% the battery blinks.
        spm.putKM(false);
        // The pause and resume make the dashboard reread the unit setting, as it would after
        // returning from another screen.
        controller.pause().resume();
        bike.speedTime = 50;
        bike.voltage = 900;
        // Four seconds let new frames carrying the changed speed and voltage arrive.
        idle(4);
        assertEquals("29", text(main, R.id.speedTextView));
        assertEquals("000023", text(main, R.id.viameterTextView));
        assertEquals("3%", text(main, R.id.batteryTextView));
        assertTrue(((ImageView) main.findViewById(R.id.batteryImageView)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void speedArcKeepsItsShapeInAScrollingParent() {
        SpeedPorgress arc = new SpeedPorgress(context);
        // An exact width with an unspecified height, as a scrolling parent gives. The arc must
        // choose its own height from the width rather than collapse or take all the space.
        arc.measure(View.MeasureSpec.makeMeasureSpec(624, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(624, arc.getMeasuredWidth());
        assertEquals(542, arc.getMeasuredHeight());
    }

    @Test
    public void aScreenListensOnceHoweverOftenItResumesAndMayCloseBeforeItsFirstResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Three resumes in total; the receiver must still be registered exactly once.
        controller.pause().resume().pause().resume();
        Object receiver = ReflectionHelpers.getField(controller.get(), "receiver");
        List<BroadcastReceiver> listening = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("ACTION.ACTION_DATA_AVAILABLE"));
        // Counts the dashboard's own receiver among everything that would receive the data
        // broadcast.
        assertEquals(1, Collections.frequency(listening, receiver));
        // A screen created and destroyed without ever resuming must close without throwing.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
    }

    @Test
    public void modeButtonsChangeTheImageAndTheBikesMode() {
        MainActivity main = startAndLogIn();
        main.findViewById(R.id.model2).performClick();
        // The mode image and the bike's mode both change right after the click, with no looper
        // time needed.
        assertEquals(R.drawable.level2_icon, drawableId(main, R.id.modelbg));
        assertEquals(2, bike.mode);
        main.findViewById(R.id.model3).performClick();
        assertEquals(3, bike.mode);
        // The stored mode is checked only after settle, so it may be written later than the bike
        // receives the mode.
        settle();
        assertEquals(3, spm.getMode());
    }

    @Test
    public void aDroppedLinkResetsTheDashboardAndReconnects() {
        MainActivity main = startAndLogIn();
        // Opened so the test can check how the change-password and search screens each react to
        // the drop.
        Activity changePwd = Robolectric.buildActivity(ChangPwdActivity.class).setup().get();
        Activity search = Robolectric.buildActivity(SeachActivity.class).setup().get();
        idle(11);
        bike.speedTime = 100;
        idle(1);
        assertEquals("23", text(main, R.id.speedTextView));
        bike.dropLink();
        idle(0.1);
        // Right after the drop the speed resets and the link icon goes back to its disconnected
        // image.
        assertEquals("0", text(main, R.id.speedTextView));
        assertEquals(R.drawable.ble_icon, drawableId(main, R.id.ble_status_icon));
        assertEquals(context.getString(R.string.yiduankai), ShadowToast.getTextOfLatestToast());
        // The change-password screen closes itself on a dropped link.
        assertTrue(changePwd.isFinishing());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_status_message).getVisibility());
        settle();
        assertTrue(bike.isLinked());
        // Two connections in all: the first and the automatic reconnect, after which the readings
        // resume.
        assertEquals(2, bike.connections);
        assertEquals("23", text(main, R.id.speedTextView));
    }

    @Test
    public void aDroppedLinkIsNotReconnectedOnGtModels() {
        // Robolectric's ShadowBuild changes Build.MODEL. With this model the app leaves the
        // dropped link alone, so the bike keeps only its first connection.
        ShadowBuild.setModel("GT-I9505");
        startAndLogIn();
        bike.dropLink();
        settle();
        assertFalse(bike.isLinked());
        assertEquals(1, bike.connections);
    }

    @Test
    public void ridingStoresTheJourneyAndTheRidingTime() {
        startAndLogIn();
        bike.speedTime = 100;
        bike.turns = 1000;
        // The first 61 s pass at 1000 turns, then 60 s more at 3000, so the stored figure must
        // follow the latest count.
        idle(61);
        bike.turns = 3000;
        idle(60);
        // 3000 turns × 8 × 0.079796 = 1915 m; about two minutes moving.
        assertEquals(1915, new JourneyDao(context).getJourneyByMac(MAC));
        assertEquals(2, (int) new TimesDao(context).getMinuteByMac(MAC));
        // The in-memory riding time agrees with the stored minutes.
        assertEquals(2, BLeService.getCurrTime());
    }
}

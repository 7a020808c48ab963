/*
 * Base for the Robolectric tests. Before each test it clears the app's static fields, builds fresh
 * preferences and a BLeService through Host, then creates and powers on a simulated bike with a
 * known MAC and password. Its helpers drive the first-start flow (scan list tap, then password
 * dialog) and advance the main looper. They also find views by id or visible text, and answer
 * dialogs.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vellenia.imotornew.activity.BleDataparsActivity;
import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.SeachActivity;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.ble.BluetoothLeService;
import com.vellenia.imotornew.db.DatabaseHelper;
import com.vellenia.imotornew.stubs.Bike;
import com.vellenia.imotornew.stubs.Host;
import com.vellenia.imotornew.util.SharedPreferencesManager;
import com.vellenia.imotornew.util.ToBLEDateUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Starts each test on a fresh host with the stand-in bike in range. Robolectric keeps the
 * app's static singletons between tests, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BikeTestBase {
    /**
     * The bike's address. Tests store it in preferences and look records up by it.
     */
    protected static final String MAC = "C4:7F:51:00:12:34";
    protected Bike bike;
    protected BLeService service;
    protected Context context;
    protected SharedPreferencesManager spm;

    /**
     * Statics are reset before the bike exists, so nothing from a previous test sees this test's
     * bike.
     */
    @Before
    public void startHost() {
        startProcess();
        // Name, MAC and the password "1234" that startAndLogIn types into the dialog.
        bike = new Bike("E-bike", MAC, "1234");
        bike.powerOn();
    }

    /** Starts the app's process: its static state fresh, and a new BLeService from the host. */
    protected void startProcess() {
        // Each singleton is nulled so its next getInstance call builds it again against this
        // test's Application.
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "spm", null);
        ReflectionHelpers.setStaticField(ToBLEDateUtil.class, "preferences", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "helper", null);
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "instance", null);
        ReflectionHelpers.setStaticField(BLeService.class, "times", null);
        // The connection and password flags live in statics too, and would otherwise carry a login
        // from one test into the next.
        ReflectionHelpers.setStaticField(BleDataparsActivity.class, "isConnected", false);
        ReflectionHelpers.setStaticField(BleDataparsActivity.class, "PWD_DIALOG_SHOWING", false);
        ReflectionHelpers.setStaticField(BleDataparsActivity.class, "pwdStr", "");
        BleDataparsActivity.PWD_CHECKED = false;
        BLeService.macFirst = true;
        BLeService.journey = null;
        SeachActivity.isTop = false;
        // Robolectric supplies a new Application per test, which the rebuilt singletons now hold.
        context = RuntimeEnvironment.getApplication();
        spm = SharedPreferencesManager.getInstance(context);
        service = Host.start();
    }

    /**
     * First start: the search screen lists the bike and a tap connects; the search screen closes,
     * Android brings the dashboard back, and the password logs in.
     */
    protected MainActivity startAndLogIn() {
        ActivityController<MainActivity> main = connectFromFirstStart();
        // Answers the password dialog the dashboard shows after connecting, using the bike's own
        // password.
        answer(dialog(), R.id.pwd_tv, bike.password, DialogInterface.BUTTON_POSITIVE);
        settle();
        return main.get();
    }

    protected ActivityController<MainActivity> connectFromFirstStart() {
        // setup drives MainActivity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<? extends Activity> search = Host.launchStarted(main.get());
        // Two seconds of looper time let scan results reach the list before the tap.
        idle(2);
        // Taps the first row; the bike must be the first device listed.
        shadowOf((ListView) search.get().findViewById(R.id.list)).performItemClick(0);
        settle();
        assertTrue(search.get().isFinishing());
        // Robolectric does not move other activities through their lifecycle, so the test ends the
        // search screen and re-resumes the dashboard the way Android would.
        search.pause().stop().destroy();
        main.pause().resume();
        return main;
    }

    protected static void idle(double seconds) {
        // Advances only the main looper's clock; fractions become whole milliseconds, so 0.1 gives
        // 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Runs the main looper until the connection has gone through its background threads. */
    protected static void settle() {
        // Twenty rounds give 10 s of looper time and at least 0.4 s of real time, so background
        // threads can finish and post back between idles.
        for (int i = 0; i < 20; i++) {
            idle(0.5);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, including the title bar views.
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        // Throws if the id is missing or does not belong to a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static AlertDialog dialog() {
        // The most recent dialog shown in this test; the cast fails if it is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and taps one of its buttons. */
    protected static void answer(AlertDialog dialog, int fieldId, String typed, int button) {
        ((TextView) dialog.findViewById(fieldId)).setText(typed);
        dialog.getButton(button).performClick();
        // 100 ms of looper time lets work posted by the click run before the next assertion.
        idle(0.1);
    }

    /** Taps the view of the screen that shows the given string. */
    protected static void tap(Activity activity, int stringId) {
        View view = find(activity.getWindow().getDecorView(), activity.getString(stringId));
        // Throws if no view shows that text, which makes a wrong label fail the test at once.
        view.performClick();
        idle(0.1);
    }

    private static View find(View view, String label) {
        // contentEquals compares the text as a CharSequence, so styled text matches too. The view
        // itself is checked before its children.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first search in child order, so the first matching view in layout order
                // wins.
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached only when neither this view nor any descendant shows the label.
        return null;
    }
}

/*
 * Runs the app once from a launcher intent with a bike in range, and moves to the activity
 * MainActivity started, if it started one. It then lets the main looper run for five seconds and
 * prints the bike's name, MAC and password, the top activity's name, and every visible non-empty
 * text in its view tree. It asserts nothing, so it passes whatever the screen shows.
 */
package com.vellenia.imotornew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.stubs.Bike;
import com.vellenia.imotornew.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as the launcher would, under Robolectric with the stand-in bike in range, lets
 * it run and prints what the screen on top shows. Run it with: mvn -B -q test -Dtest=Start 2>/dev/null
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host.start();
        Bike bike = new Bike("E-bike", "C4:7F:51:00:12:34", "1234");
        bike.powerOn();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity top = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // launchStarted can return null when MainActivity started nothing, and then MainActivity
        // itself is the screen printed.
        ActivityController<? extends Activity> started = Host.launchStarted(top);
        if (started != null) {
            top = started.get();
        }
        // Five seconds of looper time let the bike's once-a-second adverts and its posted
        // connection callbacks run before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("Bike in range: " + bike.name + "  " + bike.mac + "  password " + bike.password);
        System.out.println("On top: " + top.getClass().getSimpleName());
        print(top.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible ends the walk for its whole subtree, since its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every visible TextView with text is printed, and this includes buttons and other
        // TextView subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first in layout order, so the output follows the view
            // tree from top to bottom.
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}

package com.vellenia.imotornew.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.vellenia.imotornew.ble.BLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

/**
 * Stand-in for the parts of Android that the app leans on and that Robolectric, its host here,
 * leaves off: Bluetooth switched on, the Bluetooth and location permissions granted, BLeService
 * created for whoever binds it, the running task that names the activity on top, and the
 * launching of the activity that an activity starts.
 */
public final class Host {
    private static ServiceController<BLeService> service;

    private Host() {
    }

    /** Sets up the host for a new run; returns the BLeService that binding delivers. */
    public static BLeService start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        service = Robolectric.buildService(BLeService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLeService.class), service.get().onBind(null));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.topActivity = activity.getComponentName();
                shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
        return service.get();
    }

    /** Destroys BLeService, as Android does when the app's process ends. */
    public static void stop() {
        service.destroy();
    }

    /** Hands the next startService intent, if any, to BLeService as Android would. */
    public static boolean deliverStartCommand() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        service.withIntent(intent).startCommand(0, 1);
        return true;
    }

    /** Launches the activity that the given one started last, or null when it started none. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launchStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

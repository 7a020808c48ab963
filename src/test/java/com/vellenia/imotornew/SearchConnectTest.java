/*
 * Covers how the app finds a bike and links to it. The search screen lists scan results and saves
 * and connects the tapped bike. A failed connection shows a toast and forgets the bike, and a
 * second launch reconnects with the saved password without opening the search screen. The
 * BLeService start commands SEARCH, CONNECT and SEARCH_CONNECT scan or link as asked. Each service
 * test follows startService with Host.deliverStartCommand before it checks the result.
 */
package com.vellenia.imotornew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.vellenia.imotornew.activity.MainActivity;
import com.vellenia.imotornew.activity.SeachActivity;
import com.vellenia.imotornew.ble.BLeService;
import com.vellenia.imotornew.stubs.Bike;
import com.vellenia.imotornew.stubs.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Launch, search, connect, reconnect at start, the service's start commands. */
public class SearchConnectTest extends BikeTestBase {

    @Test
    public void firstLaunchOpensTheSearchScreenOverTheDashboard() {
        // On a first launch the dashboard starts SeachActivity right away, and its speed still
        // reads 0.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SeachActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", text(main, R.id.speedTextView));
    }

    @Test
    public void searchListsTheBikeOnceAndHidesProgressWhenTheScanStops() {
        Activity search = Robolectric.buildActivity(SeachActivity.class).setup().get();
        // The bike advertises once a second, so after four seconds it has been heard several
        // times; one row means repeats are merged.
        idle(4);
        ListView list = search.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("E-bike", text(row, R.id.deviceName));
        assertEquals(MAC, text(row, R.id.deviceMacAddress));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_status_message).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.connect_status).getVisibility());
        // Seven more seconds, eleven in all, must see the scan end and both progress views go.
        idle(7);
        assertEquals(View.GONE, search.findViewById(R.id.search_status_message).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.connect_status).getVisibility());
        search.findViewById(R.id.backBtn).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void tappingAddBeforeTheServiceIsBoundSearchesOnceItIs() {
        // Only create() has run, so add is tapped before the service can be bound; the search must
        // still happen once start and resume follow.
        ActivityController<SeachActivity> search = Robolectric.buildActivity(SeachActivity.class).create();
        search.get().findViewById(R.id.addBtn).performClick();
        search.start().resume();
        idle(4);
        assertEquals(1, ((ListView) search.get().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void tappingTheBikeConnectsSavesItAndClosesTheSearchScreen() {
        Activity search = Robolectric.buildActivity(SeachActivity.class).setup().get();
        idle(2);
        // Tapping the only row must connect to the bike, save its name and MAC, and finish the
        // screen.
        shadowOf((ListView) search.findViewById(R.id.list)).performItemClick(0);
        settle();
        assertTrue(bike.isLinked());
        assertEquals(MAC, spm.getDeviceMac());
        assertEquals("E-bike", spm.getDeviceName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void aFailedConnectionShowsTheToastAndForgetsTheBike() {
        Activity search = Robolectric.buildActivity(SeachActivity.class).setup().get();
        spm.putNameAndMac("E-bike", MAC);
        // A services-discovered broadcast with succeed false is how a failed connection reaches
        // the search screen.
        Intent failed = new Intent("ACTION.ACTION_GATT_SERVICES_DISCOVERED");
        failed.putExtra(BLeService.DEVICEMAC, MAC).putExtra("succeed", false);
        search.sendBroadcast(failed);
        idle(0.1);
        assertEquals(search.getString(R.string.ljsblong), ShadowToast.getTextOfLatestToast());
        assertEquals("", spm.getDeviceMac());
        // The search screen stays open so the user can try again.
        assertFalse(search.isFinishing());
    }

    @Test
    public void aSecondStartReconnectsAndLogsInWithTheSavedPassword() {
        ActivityController<MainActivity> first = connectFromFirstStart();
        // Logging in once stores "1234" as the bike's password for the second launch.
        answer(dialog(), R.id.pwd_tv, "1234", DialogInterface.BUTTON_POSITIVE);
        settle();
        // Both the first activity and the host are taken down, so the second launch has to connect
        // on its own.
        first.pause().stop().destroy();
        Host.stop();
        startProcess();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        // No search screen is started, and the bike counts a second connection, so the saved bike
        // was reconnected directly.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(2, bike.connections);
        // A nonzero speed time makes the bike's frames carry a speed, which the dashboard shows as
        // 23.
        bike.speedTime = 100;
        settle();
        assertEquals("23", text(main, R.id.speedTextView));
    }

    @Test
    public void searchCommandAndScanBroadcastReportTheBike() {
        final List<String> found = new ArrayList<>();
        // Collects the MAC from each device-searched broadcast; runtime receivers must state
        // whether they are exported, hence RECEIVER_NOT_EXPORTED.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                found.add(intent.getStringExtra(BLeService.DEVICEMAC));
            }
        }, new IntentFilter("action_gatt_device_searched"), Context.RECEIVER_NOT_EXPORTED);
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.SEARCH));
        // deliverStartCommand returning true shows that the SEARCH command reached the service.
        assertTrue(Host.deliverStartCommand());
        idle(1);
        assertTrue(found.contains(MAC));
        // Ten more seconds let the first scan end, so the scan broadcast below has to start a new
        // scan for the bike to be found again.
        idle(10);
        found.clear();
        context.sendBroadcast(new Intent("bluetooth.le.ACTION_GATT_SCAN"));
        idle(3);
        assertTrue(found.contains(MAC));
    }

    @Test
    public void connectCommandConnectsToTheAddress() {
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.CONNECT)
                .putExtra(BLeService.ADDRESS, MAC));
        Host.deliverStartCommand();
        settle();
        assertTrue(bike.isLinked());
    }

    @Test
    public void searchConnectCommandConnectsToTheSavedBike() {
        spm.putDevicemac(MAC);
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.SEARCH_CONNECT));
        Host.deliverStartCommand();
        settle();
        assertTrue(bike.isLinked());
    }

    @Test
    public void searchConnectAfterAConnectDuringASearchLinksTheSavedBike() {
        // A second bike at another address, so that SEARCH_CONNECT has a different saved bike to
        // link to.
        Bike other = new Bike("E-bike 2", "C4:7F:51:00:56:78", "1234");
        other.powerOn();
        // A scan is still running when CONNECT links the first bike, and SEARCH_CONNECT must then
        // link the newly saved one anyway.
        context.sendBroadcast(new Intent("bluetooth.le.ACTION_GATT_SCAN"));
        idle(2);
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.CONNECT)
                .putExtra(BLeService.ADDRESS, MAC));
        Host.deliverStartCommand();
        settle();
        assertTrue(bike.isLinked());
        spm.putDevicemac(other.mac);
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.SEARCH_CONNECT));
        Host.deliverStartCommand();
        settle();
        assertTrue(other.isLinked());
    }

    @Test
    public void searchConnectStopsScanningWhenTheSavedBikeIsNotFound() {
        // No bike advertises this address, so the scan never finds the saved bike.
        spm.putDevicemac("C4:7F:51:00:56:78");
        context.startService(new Intent(context, BLeService.class).putExtra(BLeService.SERVICEMARK, BLeService.SEARCH_CONNECT));
        Host.deliverStartCommand();
        // After 16 seconds the service must have stopped scanning and removed every LE scan
        // callback from the adapter.
        idle(16);
        assertFalse(service.isScanning());
        assertTrue(shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).getLeScanCallbacks().isEmpty());
    }
}

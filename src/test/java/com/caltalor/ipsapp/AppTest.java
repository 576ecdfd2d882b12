/*
 * Drives the whole app under Robolectric: start builds MainActivity and drains the main looper so
 * the scan, connection and reads finish, then each test taps views of the fragment on top of
 * R.id.container and checks what they show and what Wheel recorded. Wheel and BLEService keep
 * static state across tests, so stop() destroys the activity, disconnects and resets Wheel after
 * each one; the upgrade tests also run an HttpServer from UpdateService and stop it in finally.
 */
package com.caltalor.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltalor.ipsapp.backgroundservices.BLEService;
import com.caltalor.ipsapp.fragments.BalanceAdjustFragment;
import com.caltalor.ipsapp.fragments.BattaryCellsFragment;
import com.caltalor.ipsapp.fragments.BmsUpgradeFragment2;
import com.caltalor.ipsapp.fragments.BmsVersionFragment;
import com.caltalor.ipsapp.fragments.BmsVersionFragment2;
import com.caltalor.ipsapp.fragments.CurrentFragment;
import com.caltalor.ipsapp.fragments.DriverVersionFragment;
import com.caltalor.ipsapp.fragments.SettingsFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.UpdateService;
import stubs.Wheel;

/** The app's uses, started from MainActivity against the wheel and update service stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Null until start(); the top-speed test starts once and then reuses it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume; the intent is null or one
        // the app itself started.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stop() {
        // Assumes every test called start(); the activity ends first, then the link, then Wheel's
        // values.
        controller.pause().stop().destroy();
        BLEService.disconnect();
        Wheel.reset();
    }

    private static void idle() {
        // Runs the tasks waiting on the main looper, which Robolectric holds until asked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the background tasks and the main looper run until done holds, four seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 20 ms; on time-out it returns quietly, and the assertions after it fail
        // instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("BLE_Device", 0);
    }

    private Fragment top() {
        // The fragment added last to the container, so a screen added over settings is what this
        // finds.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        return top().getView().findViewById(id);
    }

    private String text(int id) {
        // Throws if the view is missing or not a TextView, failing the test.
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id, int times) {
        for (int i = 0; i < times; i++)
            view(id).performClick();
        // One drain after all the taps, so repeated taps land back to back, as the tap sequences
        // below need.
        idle();
    }

    @Test
    public void startFindsSavesAndReadsTheWheel() {
        start(null);
        // With no saved wheel, the address and name of the wheel the scan finds are saved.
        assertEquals(Wheel.ADDRESS, prefs().getString("DeviceAddress", ""));
        assertEquals("IPS-S5", prefs().getString("DeviceName", ""));
        int[] ids = {R.id.txtDeviceName, R.id.txtVehicleType, R.id.txtBattaryWH, R.id.txtSN, R.id.txtBleVersion,
                R.id.txtTopSpeed, R.id.txtBattaryLevel, R.id.txtBattaryVoltage, R.id.txtBattaryLevel2,
                R.id.txtBattaryVoltage2, R.id.txtDriverVersion, R.id.txtBmsVersion, R.id.txtBmsVersion2};
        // Each string is the text expected for the id at the same index: "518 WH" for
        // txtBattaryWH, "0021A17B00342516" for txtSN.
        String[] shown = {"IPS-S5", "S5", "518 WH", "0021A17B00342516", "1.0.3.0", "25 km/h", "87", "83.54", "85",
                "83.21", "2.1.0.205", "1.4.0.2", "1.4.0.3"};
        for (int i = 0; i < ids.length; i++)
            assertEquals(shown[i], text(ids[i]));
    }

    @Test
    public void startConnectsToTheSavedWheelWithoutScanning() {
        // The application's preferences, since no activity exists yet; the same file and keys
        // BLEService reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("BLE_Device", 0).edit()
                .putString("DeviceAddress", Wheel.ADDRESS).putString("DeviceName", "saved").commit();
        start(null);
        assertEquals("IPS-S5", text(R.id.txtDeviceName));
        // The saved name is unchanged, so no scan overwrote it, while the screen still shows the
        // wheel's own name.
        assertEquals("saved", prefs().getString("DeviceName", ""));
    }

    @Test
    public void renameFiltersWrites903aAndSkipsAnEmptyName() {
        start(null);
        click(R.id.rowDeviceName, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.txtDeviceName);
        name.setText("Ab c-1é");
        // The field filters as typed: the space, the hyphen and the accented letter go, leaving
        // Abc1.
        assertEquals("Abc1", name.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Written padded with zeros to 8 bytes, and the screen shows the new name.
        assertArrayEquals("Abc1\0\0\0\0".getBytes(), Wheel.values.get("903a"));
        assertEquals("Abc1", Wheel.name);
        assertEquals("Abc1", text(R.id.txtDeviceName));

        // Cleared so the next check sees whether a second write happens at all.
        Wheel.values.remove("903a");
        click(R.id.rowDeviceName, 1);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txtDeviceName)).setText(" -");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // " -" filters to an empty name, and nothing is written.
        assertNull(Wheel.values.get("903a"));
    }

    @Test
    public void topSpeedOffersSpeedsByModelCodeAndWrites900a() {
        String[] codes = {"0021", "0003", "0100"};
        Wheel.values.put("900a", new byte[]{99});
        for (int entries = 4; entries >= 2; entries--) {
            // Puts each model code over the first four serial bytes of 900d, at offset 12; the
            // codes should offer 4, 3 and 2 speeds in turn.
            System.arraycopy(codes[4 - entries].getBytes(), 0, Wheel.values.get("900d"), 12, 4);
            // Later passes pause and resume the same activity, relying on resume to read the new
            // 900d.
            if (controller == null)
                start(null);
            else
                controller.pause().resume();
            idle();
            if (entries == 4)
                assertEquals("20 km/h", text(R.id.txtTopSpeed));
            click(R.id.rowTopSpeed, 1);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(entries, dialog.getListView().getCount());
            // Picks the last offered speed; its text from R.array.top_speed must show, and its
            // number must reach 900a as one byte.
            shadowOf(dialog).clickOnItem(entries - 1);
            idle();
            String speed = activity.getResources().getStringArray(R.array.top_speed)[entries - 1];
            assertEquals(speed, text(R.id.txtTopSpeed));
            assertEquals(speed, Wheel.values.get("900a")[0] + " km/h");
        }
    }

    @Test
    public void tapsAndRowsOpenTheirScreensAndBackReturns() {
        start(null);
        View row = view(R.id.rowDriverVersion);
        // Pressing a row dims its background to alpha 136; cancelling restores 255.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(136, row.getBackground().getAlpha());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(255, row.getBackground().getAlpha());

        // Two taps on txtBattaryLevel and two on txtBattaryLevel2 leave settings in place; one
        // more on txtBattaryLevel2 opens CurrentFragment.
        click(R.id.txtBattaryLevel, 2);
        click(R.id.txtBattaryLevel2, 2);
        assertTrue(top() instanceof SettingsFragment);
        click(R.id.txtBattaryLevel2, 1);
        assertTrue(top() instanceof CurrentFragment);
        click(R.id.back, 1);

        int[] rows = {R.id.rowDriverVersion, R.id.bmsVersion, R.id.bmsVersion2, R.id.rowBalance};
        Class<?>[] screens = {DriverVersionFragment.class, BmsVersionFragment.class, BmsVersionFragment2.class, BalanceAdjustFragment.class};
        // The version each screen should show from its arguments; null skips the check for the
        // balance screen.
        String[] versions = {"2.1.0.205", "1.4.0.2", "1.4.0.3", null};
        for (int i = 0; i < rows.length; i++) {
            assertTrue(top() instanceof SettingsFragment);
            click(rows[i], 1);
            assertEquals(screens[i], top().getClass());
            if (versions[i] != null)
                assertEquals(versions[i], text(R.id.txtVersion));
            click(R.id.back, 1);
        }
        click(R.id.setting_back, 1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cellsScreenShowsVoltagesAndVersionAndReadsAgain() {
        start(null);
        // Three taps on txtBattaryVoltage and then two on txtBattaryVoltage2 open the cells
        // screen.
        click(R.id.txtBattaryVoltage, 3);
        click(R.id.txtBattaryVoltage2, 2);
        assertTrue(top() instanceof BattaryCellsFragment);
        assertEquals("3.90", text(R.id.txtV1));
        assertEquals("4.05", text(R.id.txtV16));
        assertEquals("4.06", text(R.id.txtV2_1));
        assertEquals("4.21", text(R.id.txtV2_16));
        assertEquals("3.0.1.0", text(R.id.txtBmsTemperature));
        assertEquals("3.0.1.0", text(R.id.txtID4));

        // Changes the last byte of 9007; a tap on parent reads it again, and txtV2_16 must then
        // show 0.00.
        Wheel.values.get("9007")[127] = 0;
        click(R.id.parent, 1);
        assertEquals("0.00", text(R.id.txtV2_16));
        click(R.id.battary_cells_back, 1);
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void lostConnectionShowsOneAlertOnEveryScreen() {
        start(null);
        click(R.id.txtBattaryVoltage, 5);
        // Wheel.drop() ends the link; exactly one connection-lost alert must show, and OK must
        // close it.
        Wheel.drop();
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.connection_lost), shadowOf(alert).getMessage().toString());
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void bmsUpgradeWritesTheFileThenOkForgetsTheWheelAndScansAgain() throws Exception {
        File folder = new File("stubs/firmware");
        byte[] file = Files.readAllBytes(new File(folder, "1.4.0.3.bin").toPath());
        start(null);
        // Listens at the port and path of the app's own service URL.
        HttpServer service = UpdateService.start(activity.getString(R.string.bmsservice_url), folder);
        try {
            click(R.id.bmsVersion2, 1);
            click(R.id.btnUpgrade, 1);
            assertTrue(top() instanceof BmsUpgradeFragment2);
            // A pause and resume mid-upgrade; btnOK stays hidden until the upgrade ends.
            controller.pause().resume();
            idle();
            assertEquals(View.GONE, view(R.id.btnOK).getVisibility());
            await(() -> view(R.id.btnOK).getVisibility() == View.VISIBLE);
        } finally {
            // Stops the server even when await or a view lookup throws.
            service.stop(0);
        }
        assertEquals(activity.getString(R.string.upgrade_finished), text(R.id.txtStatus));
        assertArrayEquals(file, Wheel.upgrade.toByteArray());
        byte sum = 0;
        // The 8-bit sum, wrapping as Utils.checkSum does.
        for (byte b : file)
            sum += b;
        // The upgrade descriptor gets {0, 3} first and {1, checksum} last, with the file written
        // in order between them.
        assertArrayEquals(new byte[]{0, 3}, Wheel.upgradeDescriptor.get(0));
        assertArrayEquals(new byte[]{1, sum}, Wheel.upgradeDescriptor.get(1));
        ProgressBar bar = (ProgressBar) view(R.id.barDownload);
        // A 2000-byte file, for instance, needs a max of at least 100, and the bar must end full.
        assertTrue(bar.getMax() >= file.length / 20);
        assertEquals(bar.getMax(), bar.getProgress());

        // OK finishes the activity, clears the saved address to an empty string and starts a
        // restart intent.
        click(R.id.btnOK, 1);
        assertTrue(activity.isFinishing());
        assertEquals("", prefs().getString("DeviceAddress", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        Wheel.name = "IPS-S5b";
        // The restarted activity finds no saved address, scans again and saves the wheel's new
        // name.
        start(restart);
        assertEquals("IPS-S5b", prefs().getString("DeviceName", ""));
        assertEquals("IPS-S5b", text(R.id.txtDeviceName));
    }

    @Test
    public void bmsUpgradeStopsAndSaysSoWhenTheDownloadKeepsFailing() throws Exception {
        start(null);
        HttpServer service = UpdateService.start(activity.getString(R.string.bmsservice_url), new File("stubs/firmware"));
        // Without the file handler no download succeeds, so the upgrade must report failure and
        // write nothing to the wheel.
        service.removeContext("/files/");
        String failed = activity.getString(R.string.upgrade_failed);
        try {
            click(R.id.bmsVersion2, 1);
            click(R.id.btnUpgrade, 1);
            await(() -> text(R.id.txtStatus).equals(failed));
        } finally {
            service.stop(0);
        }
        assertEquals(failed, text(R.id.txtStatus));
        assertEquals(0, Wheel.upgrade.size());
    }
}

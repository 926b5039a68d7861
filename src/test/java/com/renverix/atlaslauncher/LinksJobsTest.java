/*
 * Drives LinksActivity's Wi-Fi, Bluetooth and hotspot tabs against shadow system services. Each
 * test opens the activity on a tab through the "tab" extra, clicks rows found by their text and
 * checks the shadow manager's state or the binder registered by Hosts. Bluetooth is switched on
 * before every test, so the Bluetooth tab starts from an enabled adapter.
 */
package com.renverix.atlaslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LinksJobsTest extends JobTest {
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Both the state and the enabled flag are set, so getState() and isEnabled() agree.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
    }

    private LinksActivity open(int tab) {
        // Tab 0 holds Wi-Fi and hotspot, and tab 1 holds Bluetooth, as the tests below use them.
        LinksActivity links = Robolectric.buildActivity(LinksActivity.class,
                new Intent(app, LinksActivity.class).putExtra("tab", tab)).setup().get();
        // Runs work that onCreate or onResume posted, so the rows exist before any lookup.
        ShadowLooper.idleMainLooper();
        return links;
    }

    private static void clickRow(LinksActivity links, String title) {
        // Looks only inside contentLayout, so the row text must be unique there. Tabs and
        // title-bar buttons sit outside it and are found through the decor view instead.
        Views.click(Views.byText(links.contentLayout, title));
    }

    private BluetoothDevice phone(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void wifiJoinsAnOpenNetworkAndSwitchesOff() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        // The capabilities carry no security marker, so the network counts as open and joins
        // without asking for a password.
        cafe.capabilities = "[ESS]";
        cafe.level = -50;
        shadowOf(wifi).setScanResults(List.of(cafe));
        LinksActivity links = open(0);
        clickRow(links, "Cafe");
        // WifiConfiguration stores an SSID in double quotes, hence the quoted form in the match.
        assertTrue(wifi.getConfiguredNetworks().stream().anyMatch(c -> "\"Cafe\"".equals(c.SSID)));
        clickRow(links, "Вкл");
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void wifiToggleIsIgnoredWhileWifiIsSwitching() {
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Only the state is set. ENABLING is between off and on, so the activity must treat the
        // toggle as busy.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        LinksActivity links = open(0);
        assertTrue(Views.shows(links.contentLayout, "Переключается…"));
        clickRow(links, "…");
        // The state stays ENABLING, so the click did not call setWifiEnabled.
        assertEquals(WifiManager.WIFI_STATE_ENABLING, wifi.getWifiState());
    }

    @Test
    public void bluetoothSearchListsNearbyPhones() {
        LinksActivity links = open(1);
        // Opening the Bluetooth tab alone starts discovery.
        assertTrue(adapter.isDiscovering());
        BluetoothDevice device = phone("00:11:22:33:44:55", "Phone");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the broadcast to the activity's receiver before the list is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(Views.shows(links.contentLayout, "Phone"));
        clickRow(links, "Остановить поиск");
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void pairedPhoneBecomesTheMusicSource() throws Exception {
        BluetoothDevice device = phone("00:11:22:33:44:66", "Phone");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        LinksActivity links = open(1);
        clickRow(links, "Phone");
        // The worker switches the source, then reports on the screen.
        Hosts.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("00:11:22:33:44:66", Hosts.mediaCenter.musicDevice);
        // The same source value that the media panel's Bluetooth tab sets.
        assertEquals(2, Hosts.mediaCenter.source);
        assertEquals("Подключаю «Phone»", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgettingAPhoneAsksFirstAndAPressOverTheRebuildIsKept() {
        BluetoothDevice device = phone("00:11:22:33:44:77", "Phone");
        // setCreatedBond(true) makes createBond() report success, so the device counts as paired
        // here too.
        shadowOf(device).setCreatedBond(true);
        device.createBond();
        shadowOf(adapter).setBondedDevices(Set.of(device));
        LinksActivity links = open(1);
        // The finger comes down just before the list's next rebuild, every 2 s, and is held past it.
        ShadowLooper.idleMainLooper(1800, TimeUnit.MILLISECONDS);
        int[] phone = Views.center(Views.byText(links.contentLayout, "Phone"));
        long down = Views.down(phone[0], phone[1]);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Views.up(down, phone[0], phone[1]);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        Views.click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        // The bond is removed only after the positive button, which shows that forgetting asks
        // first.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
    }

    @Test
    public void hotspotTabAsksForTheSystemSettingsRightFirst() {
        // MODE_ERRORED for WRITE_SETTINGS makes the app lack the right to change system settings,
        // which the hotspot toggle needs.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(List.of());
        LinksActivity links = open(0);
        assertTrue(Views.shows(links.getWindow().getDecorView(), "Связь"));
        Views.click(Views.byText(links.getWindow().getDecorView(), "Точка доступа"));
        clickRow(links, "Выкл");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Разрешите изменение системных настроек"));
        // getNextStartedActivity also removes the intent, so a later call would not see it again.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        Views.click(Views.byText(links.getWindow().getDecorView(), "Закрыть"));
        // The close button finishes the activity; isFinishing() is true once finish() has been
        // called.
        assertTrue(links.isFinishing());
    }
}

/*
 * Each test builds a new CordovaHost and one unpaired thermometer at address A, then drives the
 * plugin with host.exec and JSON argument strings. It checks the result lines the host collects,
 * each of the form "callbackId STATUS message keepCallback=...". The helpers messages and last
 * pull out one callback's payloads. The helpers init, connect and activate build up, in that
 * order, the state later steps need: permission granted, a scan run, a link up after a second on
 * the looper, and transmitting. written() gives the last bytes the plugin wrote through the
 * device's first GATT client.
 */
package com.syrolio.thermometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The plugin's jobs, and the rules they rest on, through Cordova's PluginManager.exec. */
@RunWith(RobolectricTestRunner.class)
public class ThermometerPluginTest {

    /**
     * call() and written() always act on this address.
     */
    private static final String A = "00:11:22:33:44:01";

    private CordovaHost host;
    private Blue2Thermometer thermometer;

    @Before
    public void setUp() throws Exception {
        new Blue2DeviceList(); // the plugin's device list is static: each test starts with an empty one
        host = new CordovaHost();
        // Unpaired, so the plugin can only learn of it from the scan result it advertises. This is
        // why connect() scans before connecting.
        thermometer = new Blue2Thermometer(A, "Blue2", false);
    }

    // ---- helpers ----

    private List<String> messages(String callbackId) {
        List<String> messages = new ArrayList<>();
        // The list is a synchronizedList, but iterating it still needs its lock, because plugin
        // threads may add lines meanwhile.
        synchronized (host.results) {
            for (String line : host.results) {
                // The trailing space keeps callback "init1" from matching lines of "init10".
                if (line.startsWith(callbackId + " ")) {
                    // The payload starts after the space that follows the status word and ends
                    // before the last " keepCallback=". So "init1 OK {"message":"Initialized"}
                    // keepCallback=false" gives the JSON object alone.
                    messages.add(line.substring(line.indexOf(' ', callbackId.length() + 1) + 1, line.lastIndexOf(" keepCallback=")));
                }
            }
        }
        return messages;
    }

    private JSONObject last(String callbackId) throws Exception {
        List<String> messages = messages(callbackId);
        // Gives null when the callback has had no result. It throws if the last payload is not a
        // JSON object, which is why plain string results are read through messages().
        return messages.isEmpty() ? null : new JSONObject(messages.get(messages.size() - 1));
    }

    /** An action on thermometer A, with any further args; returns its last result. */
    private JSONObject call(String action, String moreArgs) throws Exception {
        // moreArgs must start with a comma: call("setSleepTime", ", 15") sends
        // ["00:11:22:33:44:01", 15].
        return last(host.exec(action, "[\"" + A + "\"" + moreArgs + "]"));
    }

    private String init(boolean allow) throws Exception {
        String id = host.exec("init", "[]");
        // init waits on a permission request, so it is answered here, and before any later exec.
        host.answerPermissions(allow);
        return id;
    }

    private String connect() throws Exception {
        init(true);
        host.exec("startScan", "[5]");
        String id = host.exec("connect", "[\"" + A + "\", false]");
        // The link is reported through a post to the main looper, so time has to pass there before
        // the plugin sees the connection.
        host.pass(1000);
        return id;
    }

    private String activate() throws Exception {
        connect();
        return host.exec("activate", "[\"" + A + "\"]");
    }

    private byte[] written() {
        // Always the first client, so after a reconnect this still reads what went through the
        // first link.
        BluetoothGatt gatt = shadowOf(thermometer.device).getBluetoothGatts().get(0);
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    // ---- jobs ----

    @Test
    public void startUp() throws Exception {
        assertEquals("Initialized", last(init(true)).getString("message"));
        // Below API 23 there are no runtime permissions, so init must answer without a request
        // being answered. It is set back in finally because the static field would otherwise carry
        // over into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22); // permissions granted at install
        try {
            assertEquals("Initialized", last(host.exec("init", "[]")).getString("message"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void findThermometers() throws Exception {
        init(true);
        String scan = host.exec("startScan", "[2]");
        // Checked with contains, since other results on the same callback may come in any order
        // between these two.
        assertTrue(messages(scan).contains("{\"scanState\":\"Started\"}"));
        assertTrue(messages(scan).contains("{\"devices\":[{\"deviceName\":\"Blue2\",\"address\":\"" + A + "\"}]}"));
        // Two seconds is the scan length asked for above, so the scan's own stop is due by now.
        host.pass(2000);
        assertEquals("Stopped", last(scan).getString("scanState"));
        // The advertised manufacturer bytes after the company id, logged in the space-separated
        // form HexDump.createString gives.
        assertTrue(ShadowLog.getLogsForTag("Blue2Test").stream().anyMatch(log -> log.msg.equals("Device manufacturer Data:B2 01")));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        String connect = connect();
        assertEquals("Connecting", new JSONObject(messages(connect).get(0)).getString("state"));
        assertEquals("Connected", last(connect).getString("state"));
        // The disconnect answers on its own callback and also on the connect's callback, which is
        // kept open.
        assertEquals("Disconnected", call("disconnect", "").getString("state"));
        assertEquals("Disconnected", last(connect).getString("state"));
        connect = host.exec("connect", "[\"" + A + "\", false]");
        host.pass(1000);
        assertEquals("Connected", last(connect).getString("state"));
        List<BluetoothGatt> clients = shadowOf(thermometer.device).getBluetoothGatts();
        // A second connect opens a new GATT client rather than reusing the first, and only the
        // first was closed by the disconnect.
        assertEquals(List.of(true, false), List.of(shadowOf(clients.get(0)).isClosed(), shadowOf(clients.get(1)).isClosed()));
    }

    @Test
    public void startTransmitting() throws Exception {
        assertEquals("Transmitting", last(activate()).getString("state"));
    }

    @Test
    public void connectedDevices() throws Exception {
        connect();
        String subscription = host.exec("subscribeConnectedDevices", "[]");
        JSONObject list = last(host.exec("connectedDevices", "[]"));
        assertEquals(A, list.getJSONArray("devices").getJSONObject(0).getString("address"));
        // "OnScan" marks a device found by the scan; a bonded one shows "PairedDevice", as the
        // scan test below checks.
        assertEquals("OnScan", list.getJSONArray("availableDevices").getJSONObject(0).getString("source"));
        call("disconnect", "");
        // The subscription callback receives the changed list when the link drops, without another
        // connectedDevices call.
        assertEquals(0, last(subscription).getJSONArray("devices").length());
        // This result is a JSON string, not an object, so it is compared raw instead of through
        // last().
        assertEquals("\"unsubscribed\"", messages(host.exec("unsubscribeConnectedDevices", "[]")).get(0));
    }

    @Test
    public void deviceInformation() throws Exception {
        activate();
        assertEquals("Blue2", call("getDeviceName", "").getString("name"));
        assertEquals("Stand-in Instruments", call("getManufacturerName", "").getString("manufacturer"));
        assertEquals("BLUE2-STANDIN", call("getModelNumber", "").getString("model"));
        // The serial number is built from the address with its colons removed.
        assertEquals("SN001122334401", call("getSerialNumber", "").getString("serial"));
        assertEquals("1.0.0", call("getFirmwareVersion", "").getString("firmware"));
    }

    @Test
    public void readTheTemperature() throws Exception {
        activate();
        JSONObject ascii = call("readASCIITemperature", "");
        assertEquals(List.of("72.5", "F", "read"), List.of(ascii.getString("temperature"), ascii.getString("scale"), ascii.getString("state")));
        assertEquals("72.5", call("readFloatTemperature", "").getString("temperature"));
    }

    @Test
    public void temperatureFeedSendsReadingsToItsCallbackUntilStopped() throws Exception {
        activate();
        // A single read is started before the feed, so the check at the end can tell the read's
        // callback from the feed's.
        String read = host.exec("readASCIITemperature", "[\"" + A + "\"]");
        String feed = host.exec("startASCIITemperatureFeed", "[\"" + A + "\"]");
        host.pass(1000);
        assertTrue(messages(feed).size() >= 2);
        assertEquals("72.5", last(feed).getString("temperature"));
        // Stopping answers on the stop call's own callback; the feed callback gets no
        // "FeedStopped".
        assertEquals("FeedStopped", call("stopASCIITemperatureFeed", "").getString("state"));
        int readings = messages(feed).size();
        // This count is taken only after a second has passed, so that readings already under way
        // at the stop are included. The final pass then shows that neither callback grows further.
        host.pass(1000); // a read under way at the stop may still land, on the read's own callback
        int reads = messages(read).size();
        host.pass(1000);
        assertEquals(List.of(readings, reads), List.of(messages(feed).size(), messages(read).size()));
    }

    @Test
    public void measurementSettings() throws Exception {
        activate();
        assertEquals("F", call("getMeasurementScale", "").getString("scale"));
        // The scale is sent in lower case and is read back in upper case; the bytes written are
        // checked in writesSendTheBytesTheDeviceExpects.
        JSONObject written = call("setMeasurementScale", ", \"c\"");
        assertEquals(List.of("C", "updated"), List.of(written.getString("response"), written.getString("message")));
        assertEquals("C", call("getMeasurementScale", "").getString("scale"));
        assertEquals("1", call("getMeasurementTiming", "").getString("measurementInterval"));
        written = call("setMeasurementTiming", ", 2");
        assertEquals(List.of("2", "updated"), List.of(written.getString("response"), written.getString("message")));
        // The interval goes out as a single byte holding the number, not as text.
        assertArrayEquals(new byte[] {2}, written());
        assertEquals("2", call("getMeasurementTiming", "").getString("measurementInterval"));
    }

    @Test
    public void powerSettings() throws Exception {
        activate();
        assertEquals("10", call("getAutoOffInterval", "").getString("autoOffInterval"));
        assertEquals("20", call("setAutoOffInterval", ", 20").getString("response"));
        assertEquals("20", call("getAutoOffInterval", "").getString("autoOffInterval"));
        assertEquals("updated", call("resetAutoOff", "").getString("message"));
        assertEquals("updated", call("forceSleep", "").getString("message"));
        // forceSleep writes the single byte 0xFF.
        assertArrayEquals(new byte[] {(byte) 0xFF}, written());
        assertEquals("5", call("getSleepTime", "").getString("sleepTime"));
        assertEquals("15", call("setSleepTime", ", 15").getString("response"));
        assertEquals("15", call("getSleepTime", "").getString("sleepTime"));
    }

    @Test
    public void battery() throws Exception {
        activate();
        assertEquals("87", call("getBatteryStatus", "").getString("status"));
    }

    @Test
    public void probeDescriptionIsReadBackAsWritten() throws Exception {
        activate();
        assertEquals("Probe 1", call("getCustomProbeDescription", "").getString("customProbeDescription"));
        assertEquals("updated", call("setCustomProbeDescription", ", \"Walk-in cooler\"").getString("message"));
        assertEquals("Walk-in cooler", call("getCustomProbeDescription", "").getString("customProbeDescription"));
    }

    // ---- start up ----

    @Test
    public void startUpWithBluetoothOffInitializesOnlyOnStateOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is switched off directly rather than through host.bluetoothOff, so settle()
        // sends no STATE_ON broadcast and the test sends it by hand below.
        shadowOf(adapter).setEnabled(false);
        String subscription = host.exec("subscribeConnectedDevices", "[]");
        String init = init(true);
        // init turns the adapter on but sends nothing until STATE_ON arrives.
        assertTrue(adapter.isEnabled());
        assertTrue(messages(init).isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertEquals("Initialized", last(init).getString("message"));
        // By the time STATE_ON is handled, the subscription made before init has received two
        // results in all.
        assertEquals(2, messages(subscription).size());
    }

    @Test
    public void startUpDeniedOrDismissedIsAnError() throws Exception {
        String init = init(false);
        assertEquals("Permissions not granted", last(init).getString("error"));
        // The denial arrives with ERROR status and is the host's very first result, so nothing
        // else was sent before it.
        assertTrue(host.results.get(0).startsWith(init + " ERROR "));
        String dismissed = host.exec("init", "[]");
        // Android reports a dismissed request with empty arrays, and the plugin treats it the same
        // as a denial.
        host.dismissPermissions();
        assertEquals("Permissions not granted", last(dismissed).getString("error"));
    }

    // ---- find thermometers ----

    @Test
    public void scanListsPairedBlue2AndLeavesOtherNamesOut() throws Exception {
        // One bonded Blue2 is created, and one advertiser with a different name.
        new Blue2Thermometer("00:11:22:33:44:02", "Blue2", true);
        new Blue2Thermometer("00:11:22:33:44:03", "Thermo-X", false);
        init(true);
        String scan = host.exec("startScan", "[0]");
        JSONArray listed = null;
        // The scan may send several device lists; only the last one is kept.
        for (String message : messages(scan)) {
            if (message.startsWith("{\"devices\"")) {
                listed = new JSONObject(message).getJSONArray("devices");
            }
        }
        // Two devices: A, found by the scan, and the bonded Blue2 at ...:02. Thermo-X is left out
        // by its name.
        assertEquals(2, listed.length());
        assertFalse(listed.toString().contains("00:11:22:33:44:03"));
        JSONObject available = last(host.exec("connectedDevices", "[]"));
        assertTrue(available.getJSONArray("availableDevices").toString().contains(
                "{\"deviceName\":\"Blue2\",\"address\":\"00:11:22:33:44:02\",\"source\":\"PairedDevice\"}"));
    }

    @Test
    public void stopScanSendsStoppedAndScanBeforeInitSendsNothing() throws Exception {
        // Before init, a scan gets no result at all, not even an error.
        String early = host.exec("startScan", "[0]");
        assertTrue(messages(early).isEmpty());
        init(true);
        String scan = host.exec("startScan", "[0]");
        host.exec("stopScan", "[]");
        // stopScan reports "Stopped" on the callback of the scan it ends.
        assertEquals("Stopped", last(scan).getString("scanState"));
    }

    // ---- connect ----

    @Test
    public void connectToAnAddressNeverSeenIsAnError() throws Exception {
        init(true);
        String connect = host.exec("connect", "[\"00:11:22:33:44:09\", false]");
        host.pass(1000);
        // Exactly one result, an error, with no "Connecting" before it.
        assertEquals(List.of("{\"error\":\"device not connected\"}"), messages(connect));
    }

    // ---- the ASCII temperature ----

    @Test
    public void asciiTemperatureReadings() throws Exception {
        activate();
        // Each probe text is paired with the JSON expected for it. A trailing S gives "record" and
        // none gives "read". LOW and high come out in lower case, and surrounding spaces are
        // dropped. A reading without the degree sign gives an empty object.
        String[][] cases = {
            {"72.5°FS", "{\"temperature\":\"72.5\",\"scale\":\"F\",\"state\":\"record\"}"},
            {"-3.5°C", "{\"temperature\":\"-3.5\",\"scale\":\"C\",\"state\":\"read\"}"},
            {"LOW", "{\"state\":\"low\"}"},
            {"high", "{\"state\":\"high\"}"},
            {" sleeping ", "{\"state\":\"sleeping\"}"},
            {"72.5F", "{}"},
        };
        for (String[] c : cases) {
            thermometer.setProbe(c[0]);
            JSONObject reading = call("readASCIITemperature", "");
            // Name and address are removed, so only the parsed reading is compared. The probe text
            // serves as the failure message.
            reading.remove("deviceName");
            reading.remove("address");
            assertEquals(c[0], new JSONObject(c[1]).toString(), reading.toString());
        }
    }

    // ---- writes ----

    @Test
    public void writesSendTheBytesTheDeviceExpects() throws Exception {
        activate();
        call("setMeasurementScale", ", \"c\"");
        // "c" goes out as the single byte 0x43, ASCII "C".
        assertArrayEquals(new byte[] {0x43}, written());
        call("setMeasurementScale", ", \"F\"");
        assertArrayEquals(new byte[] {0x46}, written());
        int results = host.results.size();
        call("setMeasurementScale", ", \"k\"");
        // A scale other than C or F gets no result and writes nothing, so the last written byte is
        // still 0x46.
        assertEquals(results, host.results.size());
        assertArrayEquals(new byte[] {0x46}, written());
        call("setSleepTime", ", 5");
        assertArrayEquals(new byte[] {0x05}, written());
        call("setSleepTime", ", 300");
        // 300 goes out as two bytes and 5 as one, the same bytes that HexDump.toHexString gives as
        // "012C" and "05".
        assertArrayEquals(new byte[] {0x01, 0x2C}, written());
        call("awake", ", \"0A1F\"");
        // awake takes its value as hex text, two digits a byte, as hexStringToByteArray reads it.
        assertArrayEquals(new byte[] {0x0A, 0x1F}, written());
    }

    // ---- Blue2DeviceList and Blue2GattAttributes ----

    @Test
    public void deviceListKeepsOneEntryAnAddressAndUpdatesOnlyKnownOnes() {
        Blue2DeviceList list = new Blue2DeviceList();
        list.add("Blue2", A, thermometer.device, "OnScan");
        // A second add at the same address is ignored, so the entry from the first add, with
        // source "OnScan", stays.
        list.add(new Blue2Device("Blue2", A, thermometer.device, "PairedDevice"));
        assertEquals(1, list.size());
        assertEquals("OnScan", list.get(A).getSource());
        // Updates at an address not in the list give null and add no entry.
        assertNull(list.updateGatt("00:11:22:33:44:09", null));
        assertNull(list.updateCallbackContext("00:11:22:33:44:09", null));
        assertNull(list.get("00:11:22:33:44:09"));
    }

    @Test
    public void attributeNamesNeedTheExactLowerCaseUuid() {
        assertEquals("ASCII Temperature", Blue2GattAttributes.nameLookup(Blue2GattAttributes.ASCII_TEMPERATURE, "unknown"));
        // The lookup matches the UUID string exactly, so the upper-case form is not found.
        assertEquals("unknown", Blue2GattAttributes.nameLookup(Blue2GattAttributes.ASCII_TEMPERATURE.toUpperCase(), "unknown"));
        // This UUID is a constant of the class but not in its name table.
        assertEquals("unknown", Blue2GattAttributes.nameLookup(Blue2GattAttributes.CLIENT_CHARACTERISTIC_CONFIG, "unknown"));
    }
}

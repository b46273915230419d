/*
 * Tests the Bluetooth printer path through SyPushModule as the host calls it, and print broadcasts
 * handled by SyPrintService. Each test gets a fresh Host, pairs shadow devices, and reads the
 * answer codes through Host.code or Host.answer. The print service must be made bindable before
 * the module's first call that binds it. Bytes sent to the printer are read back from the shadow
 * socket's output-stream sink. The after hook closes the Host, which stops the push connection and
 * server only if serve was called.
 */
package wang.kuaidang.sy_pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth printer through SyPushModule as the host calls it, and print broadcasts through SyPrintService. */
@RunWith(RobolectricTestRunner.class)
public class SyPushModuleBluetoothTest {
  private static final String ADDRESS = "00:11:22:33:44:55";
  private final Host host = new Host();
  /**
   * The shadowed default adapter, so setEnabled here changes what the module sees.
   */
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

  @After
  public void close() throws Exception {
    host.close();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Drains all available bytes and asserts that one read got them all, so a later call returns
   * only newer writes.
   */
  private static byte[] written(InputStream sink) throws IOException {
    byte[] bytes = new byte[sink.available()];
    assertEquals(bytes.length, sink.read(bytes));
    return bytes;
  }

  /** The print service bound as the module binds it: its first call answers "2" (retry) and binds. */
  private SyPrintService bindPrintService() {
    SyPrintService print = host.bindable(SyPrintService.class);
    assertEquals("2", Host.code(cb -> host.module.connectBluetoothDevice(ADDRESS, cb)));
    // Idling runs the service-connected callback on the main looper before the caller's next
    // module call.
    idle();
    return print;
  }

  @Test
  public void openBluetoothAsksToEnableAndForwardsAdapterStates() throws Exception {
    host.module.openBluetooth();
    // With the adapter off, the module asks for ACTION_REQUEST_ENABLE through the activity; once
    // the adapter is on, no activity is started.
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
    shadowOf(adapter).setEnabled(true);
    host.module.openBluetooth();
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());

    host.serve("seller-1");
    Host.startMainService(host.module, "seller-1");
    // The state broadcast is sent after startMainService with the server serving, and reaches the
    // page as an onBluetoothAdapterStateChange event.
    host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    idle();
    assertTrue(host.events.contains("onBluetoothAdapterStateChange {\"state\":\"STATE_ON\"}"));
  }

  @Test
  public void discoveryReportsEachFoundDeviceOnce() throws Exception {
    host.serve("seller-1");
    Host.startMainService(host.module, "seller-1");
    shadowOf(adapter).setEnabled(true);
    host.module.startBluetoothDevicesDiscovery();
    assertTrue(adapter.isDiscovering());

    BluetoothDevice first = adapter.getRemoteDevice(ADDRESS);
    shadowOf(first).setName("Printer-58");
    BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(second).setName("Printer-80");
    // The first device is found twice. Three broadcasts give three events, and each event carries
    // the list so far.
    for (BluetoothDevice device : new BluetoothDevice[] {first, first, second}) {
      host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
      idle();
    }
    List<String> found = host.events.stream().filter(e -> e.startsWith("onBluetoothDeviceFound "))
        .map(e -> JSON.parseObject(e.substring("onBluetoothDeviceFound ".length())).getString("data"))
        .collect(Collectors.toList());
    String both = "[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer-58\"},"
        + "{\"address\":\"66:77:88:99:AA:BB\",\"name\":\"Printer-80\"}]";
    assertEquals(3, found.size());
    // The second event still holds one device, because the repeated device was not added again.
    assertEquals(1, JSON.parseArray(found.get(1)).size());
    assertEquals(both, found.get(2));

    host.module.stopBluetoothDevicesDiscovery();
    assertFalse(adapter.isDiscovering());
  }

  @Test
  public void getPairedPrinterDevicesListsPairedPrintersOnly() {
    Host.pairedPrinter(ADDRESS, "Printer-58");
    // The second device's class fails the IMAGING filter, so only the first is listed.
    Host.paired("66:77:88:99:AA:BB", "Headset", 0x0404);

    JSONObject answer = Host.answer(host.module::getPairedPrinterDevices);
    assertEquals("1", answer.getString("code"));
    assertEquals("[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer-58\"}]", answer.getJSONArray("data").toJSONString());

    // With the adapter off, the answer is code "0" with an empty array.
    shadowOf(adapter).setEnabled(false);
    answer = Host.answer(host.module::getPairedPrinterDevices);
    assertEquals("0", answer.getString("code"));
    assertEquals(0, answer.getJSONArray("data").size());
  }

  @Test
  public void connectAskStateAndDisconnect() {
    Host.pairedPrinter(ADDRESS, "Printer-58");
    SyPrintService print = bindPrintService();
    Host.answer(host.module::getPairedPrinterDevices);

    assertEquals("1", Host.code(cb -> host.module.connectBluetoothDevice(ADDRESS, cb)));
    assertEquals("1", Host.code(host.module::getBluetoothDeviceState));
    JSONObject client = Host.answer(host.module::getClientDevice);
    assertEquals("{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer-58\"}", client.getJSONObject("data").toJSONString());

    // Closing answers "1", disconnects the service's socket, and the state then reads "0".
    assertEquals("1", Host.code(host.module::closeBluetoothDevice));
    assertFalse(print.mSocket.isConnected());
    assertEquals("0", Host.code(host.module::getBluetoothDeviceState));
  }

  @Test
  public void printDataReachesTheConnectedPrinter() throws Exception {
    Host.pairedPrinter(ADDRESS, "Printer-58");
    // The code depends on the state. It is "3" before any print service is bound, "0" once bound
    // with no printer connected, "1" when connected, and "2" after the adapter is turned off.
    assertEquals("3", Host.code(cb -> host.module.bluetoothPrindData("AAE=", cb)));
    SyPrintService print = bindPrintService();
    assertEquals("0", Host.code(cb -> host.module.bluetoothPrindData("AAE=", cb)));

    Host.answer(host.module::getPairedPrinterDevices);
    Host.code(cb -> host.module.connectBluetoothDevice(ADDRESS, cb));
    byte[] ticket = {0x1B, 0x40, 'h', 'i', '\n', 0x1D, 0x56, 0x01};
    assertEquals("1", Host.code(cb -> host.module.bluetoothPrindData(Base64.encodeToString(ticket, Base64.DEFAULT), cb)));
    // The sink must hold exactly the decoded ticket: nothing is added, lost or reordered.
    assertArrayEquals(ticket, written(shadowOf(print.mSocket).getOutputStreamSink()));

    shadowOf(adapter).setEnabled(false);
    assertEquals("2", Host.code(cb -> host.module.bluetoothPrindData("AAE=", cb)));
  }

  @Test
  public void printBroadcastConnectsToTheFirstPairedPrinterAndPrints() throws Exception {
    BluetoothDevice printer = Host.pairedPrinter(ADDRESS, "Printer-58");
    // The service is only created, not bound. The print broadcast alone makes it pick the first
    // paired printer and connect.
    SyPrintService print = Robolectric.buildService(SyPrintService.class).create().get();
    byte[] ticket = {0x1B, 0x40, 'O', 'r', 'd', 'e', 'r', '\n'};

    printBroadcast(ticket);
    assertEquals(printer, print.mDevice);
    assertArrayEquals(ticket, written(shadowOf(print.mSocket).getOutputStreamSink()));

    // The printer goes away: the failed ticket stays queued, and the next one reconnects and prints both.
    shadowOf(print.mSocket).getOutputStreamSink().close();
    ShadowBluetoothDevice.reset(); // so that a new socket comes for the next connect, as on Android
    printBroadcast("second\n".getBytes(StandardCharsets.US_ASCII));
    printBroadcast("third\n".getBytes(StandardCharsets.US_ASCII));
    String reprinted = new String(written(shadowOf(print.mSocket).getOutputStreamSink()), StandardCharsets.US_ASCII);
    // 13 is "second\n" (7 bytes) plus "third\n" (6 bytes). The sink belongs to the new socket, so
    // both tickets went out after the reconnect and the first ticket is not repeated.
    assertEquals(13, reprinted.length());
    assertTrue(reprinted.contains("second\n") && reprinted.contains("third\n"));
  }

  private void printBroadcast(byte[] ticket) {
    // PrintData carries the ticket as Base64; idling lets the service's receiver run before the
    // caller checks the sink.
    host.app.sendBroadcast(new Intent("SyPushModule.Print").putExtra("PrintData", Base64.encodeToString(ticket, Base64.DEFAULT)));
    idle();
  }
}

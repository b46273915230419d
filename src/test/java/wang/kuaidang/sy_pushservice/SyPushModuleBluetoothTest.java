package wang.kuaidang.sy_pushservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth printer jobs M7–M11 through SyPushModule as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class SyPushModuleBluetoothTest {
  private final Host host = new Host();

  @Test
  public void getPairedPrinterDevicesListsPairedPrintersOnly() {
    BluetoothDevice printer = Host.pairedPrinter("00:11:22:33:44:55", "Printer-58");
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(headset).setBluetoothClass(
        ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, 0x0404)));
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(headset);
    shadowOf(adapter).setBondedDevices(bonded);

    JSONObject answer = Host.answer(host.module::getPairedPrinterDevices);
    assertEquals("1", answer.getString("code"));
    assertEquals("[{\"address\":\"00:11:22:33:44:55\",\"name\":\"Printer-58\"}]", answer.getJSONArray("data").toJSONString());

    shadowOf(adapter).setEnabled(false);
    answer = Host.answer(host.module::getPairedPrinterDevices);
    assertEquals("0", answer.getString("code"));
    assertEquals(0, answer.getJSONArray("data").size());
  }
}

/*
 * Static helpers around the default Bluetooth adapter. They check whether it is on, list the
 * bonded devices whose major class is IMAGING, open an RFCOMM socket to the serial-port service
 * record, and start or cancel discovery. Each method looks up the adapter itself and no state is
 * kept between calls, so they can be called in any order. When there is no adapter, they give
 * false, an empty list or do nothing.
 */
package wang.kuaidang.sy_pushservice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 默认蓝牙适配器上的打印机工具
 */
public class BluetoothUtil {
  private static final String TAG = "BluetoothUtil";
  // 串口服务(SPP)的UUID，蓝牙打印机通用
  private static final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public static boolean isBluetoothOn() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null && adapter.isEnabled();
  }

  // 已配对的打印设备(IMAGING类)，返回的列表可追加扫描结果
  public static List<BluetoothDevice> getPairedPrinterDevices() {
    List<BluetoothDevice> printers = new ArrayList<>();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter == null) {
      return printers;
    }
    // Bonded devices without a BluetoothClass are skipped. Only the major class is compared, so
    // any imaging device passes, not just printers.
    for (BluetoothDevice device : adapter.getBondedDevices()) {
      BluetoothClass bluetoothClass = device.getBluetoothClass();
      if (bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
        printers.add(device);
      }
    }
    return printers;
  }

  // 连接设备，失败时返回null
  public static BluetoothSocket connectDevice(BluetoothDevice device) {
    BluetoothSocket socket = null;
    try {
      socket = device.createRfcommSocketToServiceRecord(PRINTER_UUID);
      // connect() blocks until the link is up or throws IOException.
      socket.connect();
      return socket;
    } catch (IOException e) {
      Log.e(TAG, "连接失败:" + e.getMessage());
      // The socket is null here only when creating it threw. A socket that failed to connect is
      // closed before null is returned, so the caller gets either a connected socket or null.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
      }
      return null;
    }
  }

  public static void startBluetoothDevicesDiscovery() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      // The boolean result is ignored. Devices found arrive later as ACTION_FOUND broadcasts.
      adapter.startDiscovery();
    }
  }

  public static void stopBluetoothDevicesDiscovery() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      adapter.cancelDiscovery();
    }
  }
}

package wang.kuaidang.sy_pushservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

/** The test's side: the hybrid-app host that creates and calls the module, and Android's part. */
class Host {
  final Application app = RuntimeEnvironment.getApplication();
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /** Global events as the page receives them: name, then the JSON of the params. */
  final List<String> events = new ArrayList<>();
  /** The order-sound and print broadcasts, as the system delivers them. */
  final List<Intent> broadcasts = new ArrayList<>();
  final SyPushModule module = new SyPushModule();

  Host() {
    module.mWXSDKInstance = new WXSDKInstance(activity) {
      @Override
      public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        events.add(eventName + " " + JSON.toJSONString(params));
      }
    };
    IntentFilter filter = new IntentFilter("SyPushModule.OrderAudioPlayer");
    filter.addAction("SyPushModule.Print");
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  static String startMainService(SyPushModule module, String token) {
    JSONObject data = new JSONObject();
    data.put("token", token);
    return code(cb -> module.startMainService(data, cb));
  }

  static String code(Consumer<JSCallback> call) {
    return answer(call).getString("code");
  }

  /** Calls a @JSMethod that answers through a JSCallback and returns the answer. */
  static JSONObject answer(Consumer<JSCallback> call) {
    JSONObject[] answer = new JSONObject[1];
    call.accept(data -> answer[0] = (JSONObject) data);
    return answer[0];
  }

  PushServer server;
  SyPushService push;
  SyPrintService print;

  /** Android's part for startMainService: the push server replacement, the settings pointed at it, the real services. */
  void serve(String sellerToken) throws Exception {
    server = new PushServer(sellerToken);
    server.start();
    ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
    ai.metaData = new Bundle();
    ai.metaData.putString("WEBSOCKET_URL", server.webSocketUrl());
    ai.metaData.putString("PRINT_DATA_API_DDOAMIN", server.printApiPrefix());
    print = bindable(SyPrintService.class);
    push = bindable(SyPushService.class);
  }

  void close() throws Exception {
    if (server != null) {
      push.closeConnect();
      server.stop();
    }
  }

  /** Android's part of bindService: the real service, created, answers binds to its class. */
  <T extends Service> T bindable(Class<T> serviceClass) {
    ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, serviceClass), new ComponentName(app, serviceClass), controller.get().onBind(null));
    return controller.get();
  }

  /** Bluetooth on, with one paired printer (device class IMAGING / printer). */
  static BluetoothDevice pairedPrinter(String address, String name) {
    return paired(address, name, 0x0680);
  }

  /** Bluetooth on, with one more paired device of the given class. */
  static BluetoothDevice paired(String address, String name, int deviceClass) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(
        ReflectionHelpers.callConstructor(BluetoothClass.class, ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
    Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
    bonded.add(device);
    shadowOf(adapter).setBondedDevices(bonded);
    return device;
  }

  /** Runs the main looper until the condition holds; callbacks come from the socket's and OkHttp's threads. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("condition not met within 10 s", condition.getAsBoolean());
  }
}

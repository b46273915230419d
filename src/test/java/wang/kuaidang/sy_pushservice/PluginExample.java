/*
 * A walk-through that prints rather than asserts. It sets up Host with the push server replacement
 * and a paired printer, plus a page that prints its global events. It then calls SyPushModule in
 * the order a page would: paper width, startMainService, then Bluetooth connect and a raw print, a
 * socket message, a pushed order and notice, and finally stopWebSocket. Callbacks, notifications,
 * sounds and the bytes the printer socket receives all go to standard output. Host.await drives
 * the main looper while the socket and HTTP threads deliver.
 */
package wang.kuaidang.sy_pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: plays the hybrid-app host and Android around the plug-in and prints what it does.
 * Run with: mvn -B test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
  private static final String TOKEN = "seller-1";
  private static final String PRINTER = "00:11:22:33:44:55";
  /**
   * Read by the media info provider each time a sound opens, so it is assigned before the audio
   * service is created.
   */
  private OrderAudioService audio;

  private static JSCallback print(String method) {
    return data -> System.out.println("callback " + method + " " + data);
  }

  private static void printNotification(NotificationManager manager) {
    for (Notification n : shadowOf(manager).getAllNotifications()) {
      System.out.println("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
  }

  private static void printBytes(InputStream sink) throws IOException {
    // Reads whatever the sink holds now, so each call shows only bytes written since the last one.
    byte[] bytes = new byte[sink.available()];
    sink.read(bytes);
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) {
      text.append(b >= 0x20 && b < 0x7f ? String.valueOf((char) b) : String.format("<%02x>", b));
    }
    System.out.println("printer received " + bytes.length + " bytes: " + text);
  }

  @Test
  public void run() throws Exception {
    Host host = new Host();
    // Android's part: every sound has a duration; the server replacement, the settings and the bound services.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      System.out.println("sound played " + audio.AudioSrc);
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });
    host.serve(TOKEN);
    Host.pairedPrinter(PRINTER, "Printer-58");
    NotificationManager notifications = host.app.getSystemService(NotificationManager.class);

    // The page: a WXSDKInstance on the Activity, printing each global event.
    SyPushModule module = host.module;
    // Replaces the instance Host installed, so events are printed and host.events stays empty.
    module.mWXSDKInstance = new WXSDKInstance(host.activity) {
      @Override
      public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println("event " + eventName + " " + JSON.toJSONString(params));
      }
    };

    module.setDevicePrintPaperWidth("58");
    JSONObject start = new JSONObject();
    start.put("token", TOKEN);
    start.put("isPrintFront", true);
    start.put("isPrintAfter", true);
    module.startMainService(start, print("startMainService"));
    // Robolectric only records the service the module started. The test builds and starts
    // OrderAudioService itself from that same intent.
    Intent audioIntent = shadowOf(host.app).getNextStartedService();
    ServiceController<OrderAudioService> audioService = Robolectric.buildService(OrderAudioService.class, audioIntent);
    audio = audioService.get();
    audioService.create().startCommand(0, 1);
    // bound: the client pings after the server's answer to its bind message
    Host.await(() -> host.server.received().stream().anyMatch(m -> m.contains("ping")));

    module.getPairedPrinterDevices(print("getPairedPrinterDevices"));
    module.connectBluetoothDevice(PRINTER, print("connectBluetoothDevice"));
    module.getClientDevice(print("getClientDevice"));
    // Taken after connectBluetoothDevice, so it is the sink of the socket the print service
    // opened.
    InputStream sink = shadowOf(host.print.mSocket).getOutputStreamSink();
    byte[] hello = "\u001b@Hello, printer\n".getBytes(StandardCharsets.US_ASCII);
    // The page passes bytes to the module as Base64; the decoded bytes are what reach the socket.
    module.bluetoothPrindData(Base64.encodeToString(hello, Base64.DEFAULT), print("bluetoothPrindData"));
    printBytes(sink);
    System.out.println("isOpenServiceSync " + module.isOpenServiceSync());
    JSONObject data = new JSONObject();
    data.put("action", "hello");
    module.sendSocketData(data, print("sendSocketData"));

    System.out.println("server pushes order 1001: " + host.server.pushOrder(TOKEN, 1001, "You have a new order", true, true) + " client");
    // Two print broadcasts are expected, one front and one after ticket, because both were enabled
    // in startMainService.
    Host.await(() -> host.broadcasts.stream().filter(i -> i.getAction().equals("SyPushModule.Print")).count() == 2);
    printNotification(notifications);
    printBytes(sink);
    // Three seconds of looper time let the queued sounds, each 1000 ms long, finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

    System.out.println("server pushes a notice: " + host.server.pushNotify(TOKEN, "The shop closes at 22:00") + " client");
    Host.await(() -> shadowOf(notifications).getAllNotifications().stream()
        .anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("22:00")));
    printNotification(notifications);

    module.stopWebSocket(print("stopWebSocket"));
    // Closing is asynchronous, so the walk-through waits until the module reports the socket
    // closed.
    Host.await(() -> !module.isOpenServiceSync());
    System.out.println("isOpenServiceSync " + module.isOpenServiceSync());
    host.close();
  }
}

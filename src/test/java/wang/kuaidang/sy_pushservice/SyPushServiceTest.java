package wang.kuaidang.sy_pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import pushserver.PushServer;

/** The push service and the module's push methods, against the push server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyPushServiceTest {
  private final Host host = new Host();
  private PushServer server;
  private SyPushService push;

  @Before
  public void startServer() throws Exception {
    host.serve("seller-1");
    server = host.server;
    push = host.push;
  }

  @After
  public void stopServer() throws Exception {
    host.close();
  }

  private void startMainService(String token) {
    assertEquals("1", Host.startMainService(host.module, token));
  }

  /** startMainService with the seller token, then the wait until the server has bound the socket. */
  private void startBound() throws InterruptedException {
    startMainService("seller-1");
    Host.await(() -> sounds().contains("service_online.mp3"));
  }

  private long binds(String token) {
    return server.received().stream().filter(m -> m.contains("bind_client_id") && m.contains(token)).count();
  }

  private List<String> sounds() {
    return host.broadcasts.stream().filter(i -> i.getAction().equals("SyPushModule.OrderAudioPlayer"))
        .map(i -> i.getStringExtra("AudioSrc")).collect(Collectors.toList());
  }

  private List<String> tickets() {
    return host.broadcasts.stream().filter(i -> i.getAction().equals("SyPushModule.Print"))
        .map(i -> new String(Base64.decode(i.getStringExtra("PrintData"), Base64.DEFAULT), StandardCharsets.US_ASCII))
        .collect(Collectors.toList());
  }

  private List<String> notificationTexts() {
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    return shadowOf(manager).getAllNotifications().stream()
        .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).collect(Collectors.toList());
  }

  private static void heartbeat() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
  }

  @Test
  public void connectsBindsAndReconnectsOnHeartbeat() throws Exception {
    startBound();
    assertEquals(1, binds("seller-1"));
    assertTrue(server.received().contains("{\"action\":\"ping\"}"));

    server.dropConnections();
    Host.await(() -> push.client.isClosed());
    heartbeat();
    Host.await(() -> binds("seller-1") == 2 && sounds().size() == 2);

    push.onDestroy();
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void orderNotifiesPlaysAndPrintsAsTheStoredStatesAllow() throws Exception {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    host.module.setDevicePrintPaperWidth("80");
    startBound();

    assertEquals(1, server.pushOrder("seller-1", 7, "new order 7", true, true));
    Host.await(() -> tickets().size() == 2);
    assertTrue(notificationTexts().contains("new order 7"));
    assertTrue(sounds().contains("new_order.mp3"));
    String rule = "\n" + "-".repeat(48) + "\n";
    assertTrue(tickets().contains("\u001b@FRONT TICKET\nOrder 7" + rule + "\u001bd\u0004\u001dV\u0001"));
    assertTrue(tickets().contains("\u001b@AFTER TICKET\nOrder 7" + rule + "\u001bd\u0004\u001dV\u0001"));

    host.module.setFrontPrintState(false);
    server.pushOrder("seller-1", 8, "new order 8", true, true);
    Host.await(() -> tickets().size() == 3);
    host.module.setAfterPrintState(false);
    server.pushOrder("seller-1", 9, "new order 9", true, true);
    Host.await(() -> notificationTexts().contains("new order 9"));
    Thread.sleep(500);
    Host.await(() -> tickets().size() == 3);
    assertTrue(tickets().get(2).startsWith("\u001b@AFTER TICKET\nOrder 8\n"));
  }

  @Test
  public void notifyShowsNotification() throws Exception {
    startBound();
    server.pushNotify("seller-1", "shop closes at 22:00");
    Host.await(() -> notificationTexts().stream().anyMatch(t -> t.contains("shop closes at 22:00")));
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25); // Android 7.1
    server.pushNotify("seller-1", "open at 8:00");
    Host.await(() -> notificationTexts().stream().anyMatch(t -> t.contains("open at 8:00")));
  }

  @Test
  public void printApiErrorPageIsNoCrash() throws Exception {
    List<Throwable> uncaught = new CopyOnWriteArrayList<>(); // on Android each of these ends the app
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    try {
      startBound();
      push.getPrintData(server.printApiPrefix() + "no_such_api", "{}"); // answered by the server's 404 page
      Thread.sleep(500);
      assertEquals(List.of(), uncaught);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(previous);
    }
  }

  @Test
  public void unknownTokenIsAnAccountErrorAndStopsReconnecting() throws Exception {
    startMainService("nobody");
    Host.await(() -> sounds().contains("accout_error.mp3"));
    assertEquals(null, push.client);
    heartbeat();
    Thread.sleep(300);
    assertEquals(1, binds("nobody"));
  }

  @Test
  public void socketStateReachesThePage() throws Exception {
    startMainService("seller-1");
    Host.await(() -> host.events.contains("onSocketStateChange {\"state\":\"on\"}"));
    server.dropConnections();
    Host.await(() -> host.events.contains("onSocketStateChange {\"state\":\"off\"}"));

    host.module.closeSocketReceiver();
    heartbeat();
    Host.await(() -> binds("seller-1") == 2);
    assertEquals(2, host.events.stream().filter(e -> e.startsWith("onSocketStateChange")).count());
  }

  @Test
  public void startMainServiceStartsAudioBindsBothAndOpensTheSocketOnce() throws Exception {
    assertEquals("2", Host.startMainService(host.module, null));
    SyPushModule outsideActivity = new SyPushModule();
    outsideActivity.mWXSDKInstance = new WXSDKInstance(host.app);
    assertEquals("3", Host.startMainService(outsideActivity, "seller-1"));

    startMainService("seller-1");
    Intent started = shadowOf(host.app).getNextStartedService();
    assertEquals(OrderAudioService.class.getName(), started.getComponent().getClassName());
    Host.await(() -> sounds().contains("service_online.mp3"));
    assertEquals(1, binds("seller-1"));
    startMainService("seller-1");
    assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
  }

  @Test
  public void stopAndStartWebSocket() throws Exception {
    startBound();
    JWebSocketClient first = push.client;
    assertEquals("1", Host.code(host.module::stopWebSocket));
    Host.await(first::isClosed);

    assertEquals("1", Host.code(host.module::startWebSocket));
    Host.await(() -> binds("seller-1") == 2);
    SyPushModule withoutToken = new SyPushModule();
    withoutToken.mWXSDKInstance = host.module.mWXSDKInstance;
    assertEquals("0", Host.code(withoutToken::startWebSocket));
  }

  @Test
  public void openStateFollowsTheSocket() throws Exception {
    assertFalse(host.module.isOpenServiceSync());
    startBound();
    assertTrue(host.module.isOpenServiceSync());
    assertEquals("1", Host.code(host.module::isOpenService));

    server.dropConnections();
    Host.await(() -> !host.module.isOpenServiceSync());
    assertEquals("0", Host.code(host.module::isOpenService));
  }

  @Test
  public void sendSocketDataReachesTheServer() throws Exception {
    startBound();
    JSONObject data = new JSONObject();
    data.put("action", "hello");
    assertEquals("1", Host.code(cb -> host.module.sendSocketData(data, cb)));
    Host.await(() -> server.received().contains("{\"action\":\"hello\"}"));

    Host.code(host.module::stopWebSocket);
    Host.await(() -> !host.module.isOpenServiceSync());
    assertEquals("0", Host.code(cb -> host.module.sendSocketData(data, cb)));
  }
}

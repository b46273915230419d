/*
 * Drives OrderAudioService with order-sound broadcasts and moves the main looper's clock to check
 * its play queue. broadcast() idles the looper so the receiver runs before the next assertion.
 * playFor() advances time so that the shadow media player finishes sounds. A second test checks
 * three services: when restarted without an intent, each returns START_STICKY and shows a
 * foreground notification.
 */
package wang.kuaidang.sy_pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Order sounds from assets/audio, one after another. */
@RunWith(RobolectricTestRunner.class)
public class OrderAudioServiceTest {
  private static void broadcast(String audioSrc) {
    RuntimeEnvironment.getApplication().sendBroadcast(
        new Intent("SyPushModule.OrderAudioPlayer").putExtra("AudioSrc", audioSrc));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void playFor(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void broadcastSoundsPlayInTurn() {
    AtomicInteger opened = new AtomicInteger();
    // Every data source gets a 1000 ms duration, so a sound completes after 1 s of looper time.
    // The counter records how many sources were opened.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      opened.incrementAndGet();
      return new ShadowMediaPlayer.MediaInfo(1000, 0);
    });
    OrderAudioService service = Robolectric.buildService(OrderAudioService.class).create().startCommand(0, 1).get();

    broadcast("service_online.mp3");
    // The first broadcast starts playing at once rather than waiting in the queue.
    assertEquals("service_online.mp3", service.AudioSrc);
    broadcast("service_online.mp3"); // the one playing is not queued again
    broadcast("accout_error.mp3");
    broadcast(""); // falls back to the new-order sound
    playFor(500);
    // After 500 ms the first sound still plays; 500 ms later its 1000 ms are up and the next
    // queued sound starts.
    assertEquals("service_online.mp3", service.AudioSrc);
    playFor(500);
    assertEquals("accout_error.mp3", service.AudioSrc);
    playFor(1000);
    assertEquals("new_order.mp3", service.AudioSrc);
    playFor(1000);
    // Three opens, one for each distinct sound, show that the repeated service_online.mp3 was
    // never queued.
    assertEquals(3, opened.get());
  }

  /** Android restarts a killed sticky service with no intent, each time it is killed; it goes foreground each time. */
  @Test
  public void stickyRestartsWithoutAnIntentGoForeground() {
    for (Class<? extends Service> c : List.of(OrderAudioService.class, SyPushService.class, SyPrintService.class)) {
      Service service = Robolectric.buildService(c).create().get();
      for (int restart = 1; restart <= 2; restart++) {
        // onStartCommand is called directly, twice, with a null intent and the retry flag, as a
        // restart would deliver it.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, restart));
      }
      assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
  }
}

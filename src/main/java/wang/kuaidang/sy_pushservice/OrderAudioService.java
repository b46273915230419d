/*
 * Runs as a foreground service that plays audio clips from the app's assets when a broadcast with
 * action SyPushModule.OrderAudioPlayer arrives. Only one MediaPlayer exists at a time, and the
 * mediaPlayer field doubles as the busy flag: requests that arrive while it is set go into
 * audioQueue instead. When a clip completes or fails to prepare, playSuccessAfter releases the
 * player and builds a fresh one for the head of the queue. The receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package wang.kuaidang.sy_pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class OrderAudioService extends Service {
  String TAG = "OrderAudioService";
  private MediaPlayer mediaPlayer;
  private static final int GRAY_SERVICE_ID = 1001;
  /**
   * File names waiting for the current clip to finish; entries are taken from index 0, so they
   * play in arrival order.
   */
  private ArrayList<String> audioQueue = new ArrayList<>();

  private OrderAudioServiceBinder mBinder = new OrderAudioServiceBinder();
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public class OrderAudioServiceBinder extends Binder {
    public OrderAudioService getService() {
      return OrderAudioService.this;
    }
  }
  /**
   * Name last passed successfully to setAudioSrc; the receiver compares new requests against it,
   * not against its own local variable of the same name.
   */
  String AudioSrc ;


  void registerBroadcast(){
    IntentFilter myIntentFilter = new IntentFilter();
    myIntentFilter.addAction("SyPushModule.OrderAudioPlayer");
    //注册广播
    registerReceiver(mReceiver, myIntentFilter);
  }
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      //intent可以获取已注册的广播
      String AudioSrc = intent.getStringExtra("AudioSrc");
      Log.d(TAG,"OrderAudioService 收到广播:"+AudioSrc);
      // A null player means nothing is playing, so this request starts at once; a missing or empty
      // AudioSrc extra falls back to new_order.mp3.
      if(mediaPlayer == null) {
        Log.d(TAG,"准备初始化");
        initMediaPlayer();
        if(AudioSrc != null && !AudioSrc.isEmpty()){
          setAudioSrc(AudioSrc);
        }else{
          setAudioSrc("new_order.mp3");
        }
        onPlay();
      }else{
        Log.d(TAG,"OrderAudioService 写入队列");
        if(AudioSrc != null && !AudioSrc.isEmpty()){
          // Only the current file is compared: with a.mp3 playing, another a.mp3 is dropped, but
          // two b.mp3 broadcasts both queue, and the default file is queued without any check.
          if(!AudioSrc.equals(OrderAudioService.this.AudioSrc)){
            audioQueue.add(AudioSrc);
          }
        }else{
          audioQueue.add("new_order.mp3");
        }
      }
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    registerBroadcast();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (Build.VERSION.SDK_INT < 18) {
      //Android4.3以下 ，隐藏Notification上的图标
      startForeground(GRAY_SERVICE_ID, new Notification());
    } else if(Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT <= 25) {
      //Android4.3 - 7.1，隐藏Notification上的图标
      Intent innerIntent = new Intent(this, SyPushService.GrayInnerService.class);
      startService(innerIntent);
      startForeground(GRAY_SERVICE_ID, new Notification());
    } else if(Build.VERSION.SDK_INT > 25) {
      // A null intent, which START_STICKY restarts can deliver, is replaced by an empty one so the
      // PendingIntent can still be built.
      PendingIntent Pintent = PendingIntent.getActivity(this, 0, intent != null ? intent : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      // Channel id 1003 must match the id given to the builder below for the notification to post
      // on this channel.
      NotificationChannel notificationChannel = new NotificationChannel("1003", "语音播报", NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(notificationChannel);
      Notification notification = new NotificationCompat.Builder(this, "1003")
          .setContentTitle("语音播报服务")
          .setContentIntent(Pintent)
          .build();
      startForeground(GRAY_SERVICE_ID, notification);

    }
    // START_STICKY asks the system to recreate the service after it is killed, which is why the
    // intent above may be null.
    return START_STICKY;
  }


  /**
   * Creates a player only if none exists; both completion and errors end in playSuccessAfter,
   * which advances the queue.
   */
  public void initMediaPlayer() {
    if(mediaPlayer == null){
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
        @Override
        public void onCompletion(MediaPlayer mp)
        {
          Log.d(TAG,"播报完毕");
          playSuccessAfter();
        }
      });
      mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          try {
            mediaPlayer.reset() ;//返回false后会回调onCompletion，在那里释放
          }catch (Exception e){
            e.printStackTrace();
          }
          return false;
        }
      });
    }
  }

  /**
   * Resolves the name under the assets audio folder, so new_order.mp3 becomes audio/new_order.mp3,
   * and passes the asset's offset and length because the file lies inside the package. If openFd
   * throws, the player gets no data source, so the following prepare throws and onPlay skips to
   * the next entry.
   */
  private void setAudioSrc(String fileName) {
    try {
      String audioSrc = "audio/"+fileName;
      Log.d(TAG,"播放文件："+audioSrc);
      //获取资产目录的管理对象
      AssetManager assets = this.getAssets();
      //获取指定的文件
      AssetFileDescriptor fileDescriptor = assets.openFd(audioSrc);
      // Set only after openFd succeeds, so a missing asset leaves the previous name in place.
      this.AudioSrc = fileName;
      mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),fileDescriptor.getStartOffset(),fileDescriptor.getLength());
      fileDescriptor.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  private void setAudioLink(String AudioUrl) {
    try {
      Log.d(TAG,"播放地址："+AudioUrl);
      mediaPlayer.setDataSource(AudioUrl);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Prepares synchronously on the calling thread, then starts; if prepare throws, the entry is
   * skipped by releasing the player and moving on to the next queued file.
   */
  public void onPlay() {
    if(mediaPlayer != null ){
      try {
        mediaPlayer.prepare();
      } catch (IllegalStateException e) {
        e.printStackTrace();
        playSuccessAfter();//未能准备，跳过这条
        return;
      } catch (IOException e) {
        e.printStackTrace();
        playSuccessAfter();
        return;
      }
      mediaPlayer.start();
    }
  }

  /**
   * Expects mediaPlayer to be non-null. With [b.mp3, c.mp3] queued, b.mp3 is set, removed and
   * started, leaving one entry. A prepare failure in onPlay re-enters here, so a run of bad files
   * is skipped recursively until one plays or the queue empties.
   */
  private void playSuccessAfter() {
    mediaPlayer.reset();
    mediaPlayer.release();
    mediaPlayer = null;
    Log.d(TAG,"释放资源");
    if(audioQueue.size() > 0) {
      String playSrc = audioQueue.get(0);
      initMediaPlayer();
      setAudioSrc(playSrc);
      // Removed after setAudioSrc, so the head is dropped whether or not its asset opened.
      audioQueue.remove(0);
      Log.d(TAG, "播报下一条,还剩" + audioQueue.size() + "条");
      onPlay();
    }else{
      Log.d(TAG, "队列播报完毕");
    }
  }
  @Override
  public boolean onUnbind(Intent intent) {
    // The queue is not cleared here, so queued names start playing only after the next broadcast's
    // clip finishes.
    if (mediaPlayer != null) {
      // 关闭并释放资源
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    return super.onUnbind(intent);
  }

  @Override
  public void onDestroy() {
    if (mediaPlayer != null) {
      // 关闭并释放资源
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    // Pairs with the registration in onCreate.
    unregisterReceiver(mReceiver);
    stopForeground(true);
    super.onDestroy();

  }

}

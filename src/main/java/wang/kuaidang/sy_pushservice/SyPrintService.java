/*
 * Runs as a foreground service that sends Base64-encoded print jobs, received by broadcast with
 * action SyPushModule.Print, to a paired Bluetooth printer. Decoded jobs go into printQueue.
 * runPrintTask pops the head and hands it to printData, which writes it to mSocket and then calls
 * runPrintTask again, so the queue drains through nested calls. When the socket is missing or not
 * connected, the job is queued again and reConnect reopens the last device or falls back to
 * initBluetooth, which connects to the first paired printer and resumes the queue.
 */
package wang.kuaidang.sy_pushservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SyPrintService extends Service {
  String TAG = "SyPrintService";

  private static final int GRAY_SERVICE_ID = 1001;

  /**
   * Jobs waiting to be written, with index 0 next; a job whose write threw is put back at the
   * front.
   */
  private ArrayList<byte[]> printQueue = new ArrayList<>();

  private SyPrintServiceBinder mBinder = new SyPrintServiceBinder();
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public class SyPrintServiceBinder extends Binder {
    public SyPrintService getService() {
      return SyPrintService.this;
    }
  }


  void registerBroadcast(){
    IntentFilter myIntentFilter = new IntentFilter();
    myIntentFilter.addAction("SyPushModule.Print");
    //注册广播
    registerReceiver(mReceiver, myIntentFilter);
  }
  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String data = intent.getStringExtra("PrintData");
      Log.d(TAG,"SyPrintService 收到广播:"+data);
      // Each broadcast adds one job and starts draining the queue; a null or empty PrintData extra
      // is ignored.
      if(data != null && !data.isEmpty()){
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        printQueue.add(bytes);
        runPrintTask();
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
      PendingIntent Pintent = PendingIntent.getActivity(this, 0, intent != null ? intent : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      // Channel 1002 is separate from the audio service's channel, but both services use
      // foreground id 1001.
      NotificationChannel notificationChannel = new NotificationChannel("1002", "蓝牙打印", NotificationManager.IMPORTANCE_HIGH);
      notificationManager.createNotificationChannel(notificationChannel);
      Notification notification = new NotificationCompat.Builder(this, "1002")
          .setContentTitle("蓝牙打印服务")
          .setContentIntent(Pintent)
          .build();
      startForeground(GRAY_SERVICE_ID, notification);

    }
    return START_STICKY;
  }

  /**
   * mDevice outlives a failed write so reConnect can try the same printer again.
   */
  public BluetoothSocket mSocket;
  public BluetoothDevice mDevice;

  /**
   * Takes the first paired printer from BluetoothUtil and resumes the queue once connected; when
   * Bluetooth is off or no printer is paired, it only shows a toast and the queue stays as it is.
   */
  private void initBluetooth() {
    Toast.makeText( this,"初始化蓝牙...", Toast.LENGTH_LONG).show();
    //蓝牙初始化
    if(BluetoothUtil.isBluetoothOn()){
      List<BluetoothDevice> printers = BluetoothUtil.getPairedPrinterDevices();
      //获取配对设备
      if(printers.size() > 0) {
        mDevice = printers.get(0);
        mSocket = BluetoothUtil.connectDevice(mDevice);
        // 连接是否失败
        if (mSocket == null) {
          Toast.makeText( this,"蓝牙连接失败", Toast.LENGTH_LONG).show();
        }else{
          runPrintTask();
          Toast.makeText( this,"蓝牙已连接", Toast.LENGTH_LONG).show();
        }
      }else {
        Toast.makeText(this, "未开启蓝牙", Toast.LENGTH_LONG).show();
      }
    }else{
      Toast.makeText(this, "未开启蓝牙", Toast.LENGTH_LONG).show();
    }
  }


  // 关闭链接
  public void closeSocket(){
    if (mSocket != null) {
      try {
        mSocket.close();
      } catch (IOException e) {
        // mSocket is cleared only when close throws; after a normal close the field keeps the
        // closed socket, so printData's isConnected check fails and sends later jobs to reConnect.
        mSocket = null;
        e.printStackTrace();
      }
    }
  }
  // 连设备
  public void connectDevice(BluetoothDevice device){
    mSocket = BluetoothUtil.connectDevice(device);
    if (mSocket == null) {
      Toast.makeText( this,"蓝牙连接失败", Toast.LENGTH_LONG).show();
    }else{
      mDevice= device;
      Toast.makeText( this,"蓝牙已连接", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Tries the remembered device first; if that fails, it forgets the device and initBluetooth
   * picks the first paired printer instead.
   */
  private void reConnect() {
    if(mDevice != null){
      mSocket = BluetoothUtil.connectDevice(mDevice);
      if (mSocket == null) {
        mDevice = null;
        initBluetooth();
      }else{
        runPrintTask();
      }
    }else{
      initBluetooth();
    }
  }

  // 打印
  public void printData(byte[] data) {
    if (mSocket != null && mSocket.isConnected() == true) {
      try {
        OutputStream os  = mSocket.getOutputStream();
        os.write(data);
        os.flush();
        runPrintTask();
      } catch (IOException e) {
        e.printStackTrace();
        printQueue.add(0, data);//写入失败，留在队列中，下次打印时重连
        closeSocket();
      }
    } else {
      // Appended at the back: with [A, B] queued and no socket, runPrintTask pops A and this puts
      // it behind B, giving [B, A] before reConnect runs.
      printQueue.add(data);
      reConnect();
    }
  }

  /**
   * With [A, B] queued and a live socket, A is popped and written, then printData calls back here
   * to pop B, so each job adds a stack frame until the queue is empty.
   */
  private void runPrintTask() {
    Log.d(TAG,"打印完成");
    if(printQueue.size() > 0){
      byte[] printData = printQueue.get(0);
      printQueue.remove(0);
      printData(printData);
      Log.d(TAG,"打印下一条,还剩"+printQueue.size()+"条");
    }else{
      Log.d(TAG,"队列打印完毕");
    }
  }

  @Override
  public void onDestroy() {
    // Undoes onCreate's registration and closes the socket; jobs still in printQueue are not kept
    // once the service is destroyed.
    unregisterReceiver(mReceiver);
    closeSocket();
    stopForeground(true);
    super.onDestroy();

  }
}

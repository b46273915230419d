/*
 * Keeps a foreground Android service that holds a WebSocket connection and turns incoming JSON
 * messages into notifications, audio broadcasts and print broadcasts. It also fetches printable
 * order content over HTTP. onCreate may replace the default endpoints from manifest meta-data.
 * initSocketClient builds the client, starts a background connect, schedules the heartbeat and
 * takes a partial wake lock. The heartbeat runnable on mHandler shares the client field with the
 * socket callbacks and closeConnect: it rebuilds the client when it is null, reconnects when it is
 * closed, and reposts itself every 35 seconds. Messages pass through handleMessage, which
 * dispatches on "type"; for orders it calls getPrintData, whose asynchronous reply is rebroadcast
 * for printing.
 */
package wang.kuaidang.sy_pushservice;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URI;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Neither onCreate nor onStartCommand opens the socket. The connection starts only when a caller,
 * for example one bound through SyPushServiceBinder, invokes initSocketClient; after that the
 * heartbeat keeps it going.
 */
public class SyPushService extends Service {

    String TAG="SyPushService";
    /**
     * 35 * 1000 = 35000 ms. It serves both as the delay before the first heartbeat and as the
     * interval for every later one.
     */
    private static final long HEART_BEAT_RATE = 35 * 1000;//心跳间隔时间(毫秒)
    /**
     * The same id is passed to startForeground here and in GrayInnerService.
     */
    private static final int GRAY_SERVICE_ID = 1001;//灰色服务id
		/**
		 * Base address only: getPrintData callers append the relative path, so this value must end
		 * with a slash. onCreate overrides it from meta-data under the same key name.
		 */
		private String  PRINT_DATA_API_DDOAMIN="https://v3.api-host.example/seller/";//打印数据请求地址
		private String  WEBSOCKET_URL="wss://v3.api-host.example:8282";//websocket连接地址
    /**
     * One client is reused for all print requests. Its enqueue callbacks run on OkHttp worker
     * threads, not on the main thread.
     */
    private OkHttpClient okClient = new OkHttpClient();//获取打印数据的http客户端
		/**
		 * 绑定服务时返回的Binder
		 */
		private SyPushServiceBinder mBinder = new SyPushServiceBinder();
		/**
		 * Returns the outer instance, so a locally bound caller can call initSocketClient, sendMsg
		 * or closeConnect directly.
		 */
		public class SyPushServiceBinder extends Binder {
			public SyPushService getService() {
				return SyPushService.this;
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			return mBinder;
		}

		/*
        websocket客户端
         */
    public JWebSocketClient client;

    @Override
    public void onCreate() {
        super.onCreate();

			// If the lookup fails, ai stays null, both meta-data reads below yield null, and the
			// hard-coded defaults remain.
			ApplicationInfo ai = null;
			try {
				ai = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			//获取meta-data配置的请求地址
			String print_data_api_domain = (ai != null && ai.metaData != null) ? ai.metaData.getString("PRINT_DATA_API_DDOAMIN") : null;
			if(print_data_api_domain != null && print_data_api_domain != ""){//如果配置了
				this.PRINT_DATA_API_DDOAMIN=print_data_api_domain;
			}
			String websocket_url = (ai != null && ai.metaData != null) ? ai.metaData.getString("WEBSOCKET_URL") : null;
			if(websocket_url != null && !websocket_url.isEmpty()){//如果配置了
				this.WEBSOCKET_URL=websocket_url;
			}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
			// The three branches cover every SDK level, so startForeground is always called with
			// GRAY_SERVICE_ID.
			if (Build.VERSION.SDK_INT < 18) {
				//API 18以下隐藏notification
				startForeground(GRAY_SERVICE_ID, new Notification());
			} else if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT <= 25) {
				//API 18-25通过灰色服务隐藏notification
				startService(new Intent(this, GrayInnerService.class));
				startForeground(GRAY_SERVICE_ID, new Notification());
			}else if(Build.VERSION.SDK_INT > 25){
				// The intent is null when the system restarts this sticky service, so an empty
				// Intent is used instead.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent != null ? intent : new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// The channel id "1001" must match the id given to the builder below.
				// sendNotification creates the same channel again, which Android treats as an
				// update of the existing channel.
				NotificationChannel notificationChannel = new NotificationChannel("1001", "消息通知", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(notificationChannel);

				Notification notification = new NotificationCompat.Builder(this, "1001")
					.setContentTitle("消息推送服务")
					.setContentIntent(pendingIntent)
					.build();
				startForeground(GRAY_SERVICE_ID, notification);
			}

        return START_STICKY;//如果Service被终止，系统将一直重建Service，直到stopService调用。
    }

    @Override
    public void onDestroy() {
        // closeConnect also removes the pending heartbeat. Without that, the runnable would see a
        // null client after destruction and build a new one.
        closeConnect();
			// wakeLock is non-null only if initSocketClient ran at least once.
			if (wakeLock != null) {
				wakeLock.release();
			}
			stopForeground(true);
        super.onDestroy();
    }

    /**
     * 初始化websocket连接
     */
    public void initSocketClient() {

        String wsUrl=WEBSOCKET_URL;
				URI uri = URI.create(wsUrl);

			// Every callback below runs on the WebSocket library's own threads and touches the
			// shared client field and mHandler from there.
			client = new JWebSocketClient(uri) {
            @Override
            public void onMessage(String message) {
				Log.e(TAG, "收到的消息：" + message);
                super.onMessage(message);

				// Each received message is answered with a ping before it is handled. Because send
				// is overridden below, this reply is also logged.
				JSONObject data = new JSONObject();
                data.put("action","ping");
                String sendData = String.valueOf(data);
				Log.e(TAG + "->sendData", sendData);
                send(sendData);

                //处理数据-NoticeMessage
                handleMessage(message);
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                super.onOpen(handshakedata);

                // The token is read on every open, so a token saved after the first connection is
                // used on the next reconnect.
                SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
							  final String user_token = sharedPreferences.getString("userToken", "");

                Log.e(TAG, "websocket连接成功");
                Log.e(TAG, "userToken->" + (user_token.isEmpty() ? "empty" : "set"));

                JSONObject data = new JSONObject();
                JSONObject param = new JSONObject();

                param.put("token",user_token);
                data.put("param",param);
                data.put("route","server/CaterSeller/bind_client_id");
                String sendData = String.valueOf(data);
                //绑定消息含token，不经过记录日志的send发送
                super.send(sendData);

			/*连接成功之后发送广播*/
                Intent intent = new Intent();
                // The open and close broadcasts carry the same action and extra. Receivers learn
                // only that the state changed, not which state it is now.
                intent.setAction(JWebSocketClient.SOCKET_CLIENT_STATE);
                intent.putExtra(BluetoothAdapter.EXTRA_STATE, JWebSocketClient.EXTRA_STATE);
                sendBroadcast(intent);
            }

            @Override
            public void onError(Exception ex) {
				Log.e(TAG + "->ERROR", String.valueOf(ex.getMessage()));
                super.onError(ex);
            }

            @Override
            public void send(String text) {
				Log.e(TAG + "->send", text);
                super.send(text);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
				Log.e(TAG, TAG + "->onClose:code" + String.valueOf(code));
				Log.e(TAG, TAG + "->onClose:reason" + String.valueOf(reason));
				Log.e(TAG, TAG + "->onClose:remote" + String.valueOf(remote));

                // Codes 404 and 1001 null the client and cancel the heartbeat, so nothing
                // reconnects until initSocketClient is called again. Any other code, for example
                // 1006, leaves the heartbeat scheduled; within 35 s it sees isClosed() and calls
                // reconnectWs.
                if (code == 404 || code == 1001) { //404或1001时停止心跳重连，1001为账户信息异常
                    client = null;
                    mHandler.removeCallbacks(heartBeatRunnable);
                    //异常提醒
                    if(code == 1001){
                        Intent intent = new Intent();
                        intent.setAction("SyPushModule.OrderAudioPlayer");
                        intent.putExtra("AudioText","服务已断开，账户信息异常");
                        intent.putExtra("AudioSrc","accout_error.mp3");
                        sendBroadcast(intent);
                    }
                }
                super.onClose(code, reason, remote);

							/*连接关闭之后发送广播*/
                Intent intent = new Intent();
                intent.setAction(JWebSocketClient.SOCKET_CLIENT_STATE);
                intent.putExtra(BluetoothAdapter.EXTRA_STATE, JWebSocketClient.EXTRA_STATE);
                sendBroadcast(intent);
            }
        };

        connect();
        // The first check happens 35 s after initialization. Later checks repost themselves from
        // inside the runnable.
        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);//开启心跳检测
			// Safe to repeat on every re-initialization, because acquireWakeLock only creates and
			// acquires a lock while the field is null.
			acquireWakeLock();
    }


    /**
     * 处理数据
     */
    private void handleMessage(String noticeMessage) {
        // Malformed JSON throws here and propagates out of onMessage, after the ping reply has
        // already been sent.
        JSONObject dataMap =  JSONObject.parseObject(noticeMessage);
        String type = dataMap.getString("type");

        if(type=="onConnect"||type==null){//首次实例化，忽略

        }else{
            // data may be null. Only the "order" branch reads it, and that branch expects the
            // server to include it.
            JSONObject data =dataMap.getJSONObject("data");
            switch (type) {
                //心跳包
                case "ping":
                    break;
                //绑定标识返回
                case "bind_client_id":
							// Announces a successful bind by asking the audio player to speak the
							// text and play the bundled file.
							Intent intent1 = new Intent();
							intent1.setAction("SyPushModule.OrderAudioPlayer");
							intent1.putExtra("AudioText","服务连接成功");
							intent1.putExtra("AudioSrc","service_online.mp3");
							sendBroadcast(intent1);
							Log.d(TAG, "发送广播");
                    break;
                //订单数据
                case "order":
									JSONObject order_data=data.getJSONObject("order_data");
									String audio_text = data.getString("audio_text");//播放语音

									// Any order carrying audio text also posts a system
									// notification, waking the screen first if the device is
									// locked.
									if(audio_text != null && audio_text != ""){//语音信息存在
										checkLockAndShowNotification(audio_text);
									}

									if(order_data!=null){
										String order_table=order_data.getString("order_table");//主表名

										Boolean is_print_front = order_data.getBoolean("is_print_front");//是否打印前台订单
										Boolean is_print_after = order_data.getBoolean("is_print_after");//是否打印后台订单
										Log.e(TAG, "orderTable->" + order_table);
										if(order_table.equals("cater_order")){ //新点餐app订单
											if(audio_text!=null&&audio_text!=""){//如果存在播放语音文件
												Intent intent = new Intent();
												intent.setAction("SyPushModule.OrderAudioPlayer");
												intent.putExtra("AudioText",audio_text);
												intent.putExtra("AudioSrc","new_order.mp3");
												sendBroadcast(intent);
												Log.d(TAG, "发送广播");
											}

											////////////////////////打印订单////////////////////////////////////
											//先检查蓝牙是否开启
											if(BluetoothUtil.isBluetoothOn()){
												SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
												// The width is kept as the stored string, "58" by
												// default, and sent unchanged in the request body.
												final String paper_width = sharedPreferences.getString("devicePrintPaperWidth", "58");//蓝牙打印机纸张宽度(58 80) 默认-58

												final Boolean frontPrintState=sharedPreferences.getBoolean("frontPrintState", true);//获取店铺前台打印机状态
												final Boolean afterPrintState=sharedPreferences.getBoolean("afterPrintState", true);//获取店铺后台打印机状态

												//打印前台订单
												if(is_print_front&&frontPrintState){
													Log.d(TAG, "打印前台订单");
													JSONObject printParams = new JSONObject();
													printParams.put("location","front");
													printParams.put("order_id",order_data.getInteger("id"));
													printParams.put("width",paper_width);

													String jsondatas = printParams.toJSONString();
													getPrintData(PRINT_DATA_API_DDOAMIN + "cater_order/buildEscPrinterContent",jsondatas);
												}
												//打印后台订单
												if(is_print_after&&afterPrintState){
													Log.d(TAG, "打印后台订单");
													JSONObject printParams = new JSONObject();
													printParams.put("location","after");
													printParams.put("order_id",order_data.getInteger("id"));
													printParams.put("width",paper_width);

													String jsondatas = printParams.toJSONString();
													getPrintData(PRINT_DATA_API_DDOAMIN + "cater_order/buildEscPrinterContent",jsondatas);
												}
											}
											///////////////////////////////////////////////////////////////////////////

										}else if(order_table.equals("cater_cashier")){//收银台订单

										}

									}
                    break;
							//app通知
							case "notify":
							// The whole raw JSON message, not just a field from it, becomes the
							// notification text.
							checkLockAndShowNotification(noticeMessage);
							break;
						}
        }
	}

	/**
	 * 获取打印数据
	 * */
	public void getPrintData(final String requestDataUrl,String jsonData){
		Log.d(TAG, "获取打印数据:url->" + requestDataUrl);
		Log.d(TAG, "获取打印数据:body->" + jsonData);

		MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
		try {
			SharedPreferences sharedPreferences = getSharedPreferences("data", Context.MODE_PRIVATE);
			String user_token = sharedPreferences.getString("userToken", "");
			// With no stored token, the method returns before any request is built, so the print
			// job is dropped.
			if(user_token == ""){
				Log.d(TAG, "token不存在，无法获取打印数据");
				return;
			}

			Request request = new Request.Builder()
				.url(requestDataUrl)
				.header("token",user_token)
				.post(RequestBody.create(mediaType, jsonData))
				.build();

			// The call is asynchronous, so this method returns at once. The print broadcast, if
			// any, is sent later from an OkHttp thread.
			okClient.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Request request, IOException e) {
					Log.d(TAG, "获取打印数据失败:" + e.getMessage());
					System.out.println(request.body());
				}

				@Override
				public void onResponse(Response response) throws IOException {
						String responseBody=response.body().string();//response.body().string==后面就会自动close()
						Log.d(TAG, "获取打印数据成功:response.body->" + responseBody);

							JSONObject responseJSONObject = null;
							try {
								// A parse failure is caught and leaves the object null, so the
								// null check below handles bad bodies and empty bodies the same
								// way.
								responseJSONObject = JSONObject.parseObject(responseBody);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(responseJSONObject == null){//错误页或空应答，没有打印数据
								Log.d(TAG, "获取打印数据失败:" + responseBody);
								return;
							}
							Integer code = responseJSONObject.getInteger("code");
							String data = responseJSONObject.getString("data");

							// Only a numeric code of exactly 1 triggers printing. The "data" field
							// is passed on in its string form, whether it arrived as text or as a
							// nested JSON object.
							if(code != null && code==1){//获取成功
								  Intent intent = new Intent();
                  intent.setAction("SyPushModule.Print");
                  intent.putExtra("PrintData",data);
                  sendBroadcast(intent);

							}
						}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * 开启重连
     */
    private void reconnectWs() {
        // When called from the heartbeat, nothing is pending at this point. The runnable reposts
        // itself right after this call returns, so the schedule continues.
        mHandler.removeCallbacks(heartBeatRunnable);
        // reconnectBlocking waits for the handshake, so it runs on a new thread instead of the
        // heartbeat's handler thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    Log.e(TAG,"开启重连");
                    client.reconnectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    /**
     * connectBlocking blocks until the handshake finishes. The new thread keeps initSocketClient
     * from blocking its caller.
     */
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    client.connectBlocking();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The message is dropped silently when no client exists. It goes through the overridden send,
     * so it is logged twice.
     */
    public void sendMsg(String msg) {
        if (null != client) {
            Log.e(TAG, "发送的消息：" + msg);
            client.send(msg);
        }
    }

    /**
     * 断开连接
     */
    public void closeConnect() {
        // finally clears the field even if close throws. The heartbeat is removed afterwards, so
        // it cannot rebuild the connection.
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client = null;
        }
        mHandler.removeCallbacks(heartBeatRunnable);
    }

    //-----------------------心跳检测--------------------------------------------------------
    private Handler mHandler = new Handler();

    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG,"心跳包检测websocket连接状态");
            // Three outcomes: an open client is left alone, a closed client is reconnected in
            // place, and a missing client is rebuilt from scratch.
            if (client != null) {
                if (client.isClosed()) {
                    reconnectWs();
                }
            } else {
                    client = null;
                    initSocketClient();
            }
            //每隔一定的时间，对长连接进行一次心跳检测
            mHandler.postDelayed(this, HEART_BEAT_RATE);
        }
    };

    //保持CPU运行
    PowerManager.WakeLock wakeLock;
    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {
        // The lock is created and acquired at most once, then held until onDestroy releases it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                "PostLocationService");
            if (wakeLock != null) {
							wakeLock.acquire();
            }
        }
    }

    /**
     * 锁屏且屏幕未点亮时先点亮屏幕，然后显示通知栏
     */
    private void checkLockAndShowNotification(String noticeMessage) {
        // 管理锁屏的一个服务
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing, i.e. the device is locked.
        if (km.inKeyguardRestrictedInputMode()) {// 锁屏
            //唤醒屏幕了，才显示通知
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) {
                // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. Releasing immediately
                // afterwards leaves the screen to its normal timeout.
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
                wakeLock.acquire();
                wakeLock.release();
            }
            // Both branches post the notification; the lock state only decides whether the screen
            // is woken first.
            sendNotification(noticeMessage);
        } else {// 开屏
            sendNotification(noticeMessage);
        }
    }

    /**
     * 发送通知
     */
    private void sendNotification(String content) {
			// Below SDK 16 neither branch matches and no notification is shown.
			if(Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 25){
				final Intent intent1 = new Intent();
				intent1.setClass(SyPushService.this, SyPushModule.class);

				NotificationManager notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification  = new Notification.Builder(SyPushService.this)
					.setContentTitle("消息通知")
					.setContentText(content)
					.setSmallIcon(R.raw.push)
					.setTicker(content)
					.setContentIntent(PendingIntent.getActivity(SyPushService.this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT))
					.setPriority(Notification.PRIORITY_DEFAULT)
					.build();
				// The fixed id 1 means each new notification replaces the previous one instead of
				// stacking.
				notificationManager.notify(1, notification);

			}else if(Build.VERSION.SDK_INT > 25){
				final Intent intent1 = new Intent();
				intent1.setClass(SyPushService.this, SyPushModule.class);
				PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// Same channel id and settings as the foreground notification in onStartCommand.
				NotificationChannel mChannel = new NotificationChannel("1001", "消息通知", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(mChannel);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"1001")
					.setAutoCancel(true)
					.setSmallIcon(R.raw.push)
					.setContentTitle("消息通知")
					.setContentText(content)
					.setWhen(System.currentTimeMillis())
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(pIntent);
				notificationManager.notify(1, mBuilder.build());

			}

    }

	/**
	 * A static nested service so it can be started by class without an outer instance; it must
	 * also be declared in the manifest.
	 */
	public static class GrayInnerService extends Service{
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Shares GRAY_SERVICE_ID with SyPushService. stopForeground(true) then removes its
			// notification, and stopSelf ends the service right after starting it.
			startForeground(GRAY_SERVICE_ID, new Notification());
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

}

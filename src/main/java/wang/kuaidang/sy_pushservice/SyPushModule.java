/*
 * Bridges a Weex JavaScript page to three Android services: a push service holding a WebSocket
 * client, a Bluetooth print service, and an order-audio service. startMainService must run first:
 * it needs a token and an Activity context, registers the Bluetooth and socket broadcast
 * receivers, starts the audio service and binds the push and print services. Binding is
 * asynchronous, so the binders and PushClient fill in later through the ServiceConnection
 * callbacks, and the push callback then opens the socket. JS-facing methods reply through a
 * JSCallback with a JSON object holding string "code" and "msg" fields. Broadcasts are relayed to
 * the page as global events, and print and token settings go to the private "data"
 * SharedPreferences file.
 */
package wang.kuaidang.sy_pushservice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One module instance keeps all the state below, so every JS call on the same instance sees the
 * binders, flags and device list set by earlier calls and by the service callbacks.
 */
public class SyPushModule extends WXModule {
    String TAG = "SyPushModule";

    private BluetoothStateReceiver mBluetoothStateReceiver;
    private SocketStateReceiver mSocketStateReceiver;

    /**
     * Becomes true once startMainService has run its startup branch, and nothing in this class
     * sets it back to false. A later startMainService call therefore only updates settings and
     * replies "already started".
     */
    private Boolean isOpenService = false;
    /**
     * Set by setToken or by startMainService. openWebSocket refuses to connect while it is null or
     * empty.
     */
    private String TOKEN;// 用户的token

    /**
     * Null until onServiceConnected of PushServiceConnection runs. PushClient is only ever taken
     * from this binder's service.
     */
    private SyPushService.SyPushServiceBinder PushBinder;// 推送服务
    /**
     * Null until the print service connects. The print methods test it first and report "service
     * not started" (code 2 or 3) while it is null.
     */
    private SyPrintService.SyPrintServiceBinder PrintBinder;// 打印服务

    /**
     * Called by the system after bindWebSocketService, not inside startMainService. The socket is
     * therefore opened after startMainService has already replied to JS.
     */
    private ServiceConnection PushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "推送服务与活动成功绑定");
            showToast("推送服务服务成功绑定");
            PushBinder = (SyPushService.SyPushServiceBinder) service;
            SyPushService mService = PushBinder.getService();
            // Takes the service's current client so the status checks have something to read.
            // openWebSocket replaces it right after with the client that initSocketClient creates.
            PushClient = mService.client;
            // The boolean result is dropped. With no token, the only effect is a toast.
            openWebSocket();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "推送服务与活动断开");
            showToast("推送服务服务断开");
        }
    };

    /**
     * Only stores the binder. Connecting to a printer happens later through
     * connectBluetoothDevice.
     */
    private ServiceConnection SyPrintServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e("MainActivity", "服务与活动成功绑定");
            showToast("打印服务绑定成功");
            PrintBinder = (SyPrintService.SyPrintServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("MainActivity", "服务与活动成功断开");
            showToast("打印服务绑定断开");
        }
    };

    // 弹出提示
    public void showToast(String text) {
        // Every call site depends on mWXSDKInstance and its context being present, because this
        // dereferences them directly.
        Toast.makeText(mWXSDKInstance.getContext(), text, Toast.LENGTH_LONG).show();
    }

    // 设置token------------------------------token------------------------------token------------------------------token------------------------------token------------------------------
    @JSMethod(uiThread = true)
    public void setToken(String token) {
        // Only stores the value. An already-open socket keeps its old token until openWebSocket
        // runs again through startWebSocket or a new push binding.
        this.TOKEN = token;
    }

    // 设置前置打印状态------------------------------设置前置打印状态------------------------------设置前置打印状态------------------------------设置前置打印状态------------------------------
    @JSMethod(uiThread = true)
    public void setFrontPrintState(Boolean isFrontPrintState) {
        // Stored under "frontPrintState" in the "data" file. A null Boolean cannot be unboxed for
        // putBoolean, which is why startMainService checks for null before calling this.
        SharedPreferences sp_status = mWXSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_status = sp_status.edit();
        editor_status.putBoolean("frontPrintState", isFrontPrintState);
        // commit writes synchronously before returning, and this method runs on the UI thread.
        editor_status.commit();
    }

    // 设置后置打印状态------------------------------设置后置打印状态------------------------------设置后置打印状态------------------------------设置后置打印状态------------------------------
    @JSMethod(uiThread = true)
    public void setAfterPrintState(Boolean isAfterPrintState) {
        // Same as the front flag, stored under "afterPrintState". A null argument fails the same
        // way on unboxing.
        SharedPreferences sp_status = mWXSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor_status = sp_status.edit();
        editor_status.putBoolean("afterPrintState", isAfterPrintState);
        editor_status.commit();
    }

    // 设置打印机打印纸张宽度------------------------------设置打印机打印纸张宽度------------------------------设置打印机打印纸张宽度------------------------------设置打印机打印纸张宽度------------------------------
    @JSMethod(uiThread = true)
    public void setDevicePrintPaperWidth(String paperWidth) {
        // A null or empty width is skipped, so the stored value from an earlier call stays in
        // place.
        if (paperWidth != null && !paperWidth.isEmpty()) {
            SharedPreferences sp_status = mWXSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_status = sp_status.edit();
            editor_status.putString("devicePrintPaperWidth", paperWidth);
            editor_status.commit();
        }
    }

    // 启动服务immediately------------------------------启动服务immediately------------------------------启动服务immediately------------------------------启动服务immediately------------------------------
    private boolean isUseToken() {
        // True only for a non-null, non-empty token. For example, "" gives false and "abc" gives
        // true.
        return TOKEN != null && !TOKEN.isEmpty();
    }

    /**
     * Reads "token", "isPrintFront" and "isPrintAfter" from data. It replies code 2 when no token
     * is set anywhere, 3 when the context is not an Activity, and 1 when the services start or are
     * already running. When callback is null, the same message is shown as a toast.
     */
    @JSMethod(uiThread = true)
    public void startMainService(JSONObject data, JSCallback callback) {
        int code;
        String msg;

        // With fastjson, a missing key yields null here. The null checks below treat null as
        // "leave the current setting unchanged".
        String newTOKEN = data.getString("token");
        Boolean isPrintFront = data.getBoolean("isPrintFront");
        Boolean isPrintAfter = data.getBoolean("isPrintAfter");

        // token未设置，又未传入
        if (!isUseToken() && (newTOKEN == null || newTOKEN.isEmpty())) {
            // 回调信息-----------------------------------
            if (callback != null) {
                JSONObject resdata = new JSONObject();
                code = 2;
                msg = "未设置token";
                resdata.put("code", code + "");
                resdata.put("msg", msg);
                callback.invoke(resdata);
            } else {
                msg = "未设置token";
                showToast(msg);
            }
            return;
        }

        // These settings are written before the isOpenService test, so a repeated call still
        // updates the print flags and the token even when no service is restarted.
        if (isPrintFront != null) {
            setFrontPrintState(isPrintFront);
        }
        if (isPrintAfter != null) {
            setAfterPrintState(isPrintAfter);
        }
        // The token is stored before bindWebSocketService. The later onServiceConnected →
        // openWebSocket step then finds it through isUseToken.
        if (newTOKEN != null && !newTOKEN.isEmpty()) {
            setToken(newTOKEN);
            Log.e(TAG, "设置token");
        }
        if(!isOpenService){
            // Everything below casts the context to Activity. Any other context gets code 3 and
            // leaves isOpenService false, so a later call can try the startup again.
            if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
                // 获取电池优化白名单
                Intent powerIntent = new Intent();
                // Opens the system prompt asking the user to exempt this package from battery
                // optimisation. It runs on every first startup of this module instance.
                powerIntent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                Uri packageUri = Uri.parse("package:" + mWXSDKInstance.getContext().getOpPackageName());
                powerIntent.setData(packageUri);
                ((Activity) mWXSDKInstance.getContext()).startActivity(powerIntent);
                Log.e(TAG, "获取电池优化白名单");

                // The receivers are registered before the services are started and bound, so state
                // broadcasts sent while the services come up have a listener.
                initBluetoothStateReceiver();
                startOrderAudioServiceService();
                bindBluetoothService();

                initSocketStateReceiver();
                bindWebSocketService();

                // Set as soon as the bind requests are issued, before either connection callback.
                // isOpenServiceSync can stay false until the push service connects and PushClient
                // is filled.
                isOpenService = true;

                // 回调信息-----------------------------------
                if (callback != null) {
                    JSONObject resdata = new JSONObject();
                    code = 1;
                    msg = "已开启听单服务";
                    resdata.put("code", code + "");
                    resdata.put("msg", msg);
                    callback.invoke(resdata);
                } else {
                    msg = "已开启听单服务";
                    showToast(msg);
                }
            }else{
                if (callback != null) {
                    JSONObject resdata = new JSONObject();
                    code = 3;
                    msg = "mWXSDKInstance不存在";
                    resdata.put("code", code + "");
                    resdata.put("msg", msg);
                    callback.invoke(resdata);
                } else {
                    msg = "mWXSDKInstance不存在";
                    showToast(msg);
                }
            }

        }else {
            // 回调信息-----------------------------------
            if (callback != null) {
                JSONObject resdata = new JSONObject();
                code = 1;
                msg = "已开启服务";
                resdata.put("code", code + "");
                resdata.put("msg", msg);
                callback.invoke(resdata);
            } else {
                msg = "已开启服务";
                showToast(msg);
            }
        }
    }

    // 听单语音服务---------------------听单语音服务---------------------听单语音服务---------------------听单语音服务---------------------听单语音服务---------------------

    private void startOrderAudioServiceService() {
        // Requires an Activity context, which startMainService has already checked.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // 启动听单语音服务
        if (Build.VERSION.SDK_INT > 25) {
            // Android 8.0 及以上以前台服务方式启动
            activity.startForegroundService(new Intent(mWXSDKInstance.getContext(), OrderAudioService.class));
        } else {
            // On API 25 and below, a plain started service is used. Because the service is started
            // rather than only bound, it keeps running independently of this module's bindings.
            activity.startService(new Intent(mWXSDKInstance.getContext(), OrderAudioService.class));
        }
    }


    // 服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------
    // 推送服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------
    private JWebSocketClient PushClient;

    /**
     * BIND_AUTO_CREATE creates SyPushService if it is not running. The result arrives later in
     * PushServiceConnection.
     */
    private void bindWebSocketService() {
        Context context = mWXSDKInstance.getContext();
        // 通过binder实现调用者client与Service之间的通信
        Activity activity = (Activity) mWXSDKInstance.getContext();
        activity.bindService(
                new Intent(context, SyPushService.class),
                this.PushServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    // 消息推送-停止
    @JSMethod(uiThread = true)
    public void stopWebSocket(JSCallback callback) {
        // closeConnect is called only when isOpenServiceSync reports an open client. The reply is
        // code 1 either way, and callback must not be null.
        JSONObject resdata = new JSONObject();
        // 关闭连接
        if (isOpenServiceSync()) {
            this.PushBinder.getService().closeConnect();
        }
        resdata.put("code", "1");
        resdata.put("msg", "success");
        callback.invoke(resdata);
    }

    /**
     * Returns true once a new client has been requested from the bound service, not when the
     * connection is actually open. It returns false with a toast when the token is missing or the
     * push service is not bound yet.
     */
    private boolean openWebSocket() {
        if (isUseToken()) {
            if (this.PushBinder != null) {
                // 设置推送用户token
                SharedPreferences sp = mWXSDKInstance.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("userToken", TOKEN);
                editor.commit();
                this.PushBinder.getService().initSocketClient();
                // initSocketClient creates a new client each time: take it, or the checks read a stale one.
                PushClient = this.PushBinder.getService().client;
                return true;
            } else {
                showToast("未绑定服务");
                return false;
            }
        } else {
            showToast("未绑定token：" + TOKEN);
            return false;
        }
    }

    // 消息推送-启动
    @JSMethod(uiThread = true)
    public void startWebSocket(JSCallback callback) {
        // Code 1 means openWebSocket issued a new client and 0 means it refused. "msg" is
        // "success" in both cases.
        JSONObject resdata = new JSONObject();
        if (openWebSocket()) {
            resdata.put("code", "1");
        } else {
            resdata.put("code", "0");
        }
        resdata.put("msg", "success");
        callback.invoke(resdata);
    }

    // ------------------------------------------------------------------------------------------------------------------

    // 消息推送---同步获取状态
    @JSMethod(uiThread = true)
    public boolean isOpenServiceSync() {
        // Exposed to JS as a synchronous call returning the boolean directly. Startup must have
        // run, the push service must have supplied a client, and that client must not be closed.
        if (this.isOpenService &&
                this.PushClient != null &&
                !this.PushClient.isClosed()) {
            return true;
        } else {
            return false;
        }
    }

    // 消息推送---异步
    @JSMethod(uiThread = true)
    public void isOpenService(JSCallback callback) {
        // Same three-part test as isOpenServiceSync, delivered as code "1" or "0" through the
        // callback.
        JSONObject resdata = new JSONObject();
        if (this.isOpenService &&
                this.PushClient != null &&
                !this.PushClient.isClosed()) {
            resdata.put("code", "1");
        } else {
            resdata.put("code", "0");
        }
        resdata.put("msg", "success");
        callback.invoke(resdata);
    }

    // 消息推送---异步
    @JSMethod(uiThread = true)
    public void sendSocketData(JSONObject data, JSCallback callback) {
        JSONObject resdata = new JSONObject();
        // data is sent as JSON text over the open socket.
        if (this.isOpenService &&
                this.PushClient != null &&
                !this.PushClient.isClosed()) {
            // PushBinder cannot be null here, because PushClient is only ever assigned after
            // PushBinder has been set.
            this.PushBinder.getService().sendMsg(data.toJSONString());
            resdata.put("code", "1");
            resdata.put("msg", "已发送");
        } else {
            resdata.put("code", "0");
            resdata.put("msg", "服务未开启或者已断开");
        }
        callback.invoke(resdata);
    }

    // 消息推送---注销Socket广播接收器
    @JSMethod(uiThread = true)
    public void closeSocketReceiver() {
        // Precondition: the receiver must currently be registered. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered, so this
        // must not run before initSocketStateReceiver or twice in a row.
        Activity activity = (Activity) mWXSDKInstance.getContext();
        activity.unregisterReceiver(this.mSocketStateReceiver);
    }

    // 消息推送---Socket广播接收器
    @JSMethod(uiThread = true)
    public void initSocketStateReceiver() {
        // Also called once by startMainService. Each call builds a fresh receiver and keeps only
        // the newest one in mSocketStateReceiver, which closeSocketReceiver later unregisters.
        this.mSocketStateReceiver = new SocketStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(JWebSocketClient.SOCKET_CLIENT_STATE);
        Activity activity = (Activity) mWXSDKInstance.getContext();
        // 注册广播
        activity.registerReceiver(this.mSocketStateReceiver, filter);
    }

    /**
     * Turns the socket client's state broadcasts into the "onSocketStateChange" global event for
     * the page, with "state" set to "on" or "off".
     */
    class SocketStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int socketState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            JSONObject data = new JSONObject();
            // Only the STATE_ON and STATE_OFF values fire onSocketStateChange. Any other
            // value, including the -1 default for a missing extra, fires nothing.
            switch (socketState) {
                case JWebSocketClient.STATE_ON:
                    data.put("state", "on");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", data);
                    break;
                case JWebSocketClient.STATE_OFF:
                    data.put("state", "off");
                    mWXSDKInstance.fireGlobalEventCallback("onSocketStateChange", data);
                    break;
            }
            onSocketStateChanged(intent);
        }
    }

    private void onSocketStateChanged(Intent intent) {
    }

    // 消息推送---服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------服务绑定---------------------

    // 打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------
    // 蓝牙设备列表
    private List<BluetoothDevice> BluetoothDeviceList;

    // 打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------打印服务---------------------
    // 蓝牙广播接收器---------------------蓝牙广播接收器---------------------蓝牙广播接收器---------------------蓝牙广播接收器---------------------

    private void initBluetoothStateReceiver() {
        // Registered only from startMainService. Scan results and adapter events reach the page
        // only after that startup has run.
        this.mBluetoothStateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 蓝牙状态改变广播
        filter.addAction(BluetoothDevice.ACTION_FOUND);// 扫描到设备的广播
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);//配对请求监听广播
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED); //开始查找
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED); //结束查找

        Activity activity = (Activity) mWXSDKInstance.getContext();
        // 注册广播
        activity.registerReceiver(this.mBluetoothStateReceiver, filter);
    }

    /**
     * Dispatches on the broadcast action. Any exception, including from findDevice, is caught and
     * printed, so one bad broadcast does not stop later ones.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

                    Log.d(TAG, "正在扫描设备，请稍候...");

                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    Log.d(TAG, "设备搜索完毕");

                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    findDevice(intent);

                } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                    // 状态改变的广播
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Bond changes are only logged; nothing is sent to the page for them.
                    Log.d(TAG, device.getName() + "蓝牙配对广播:" + device.getBondState());
                    switch (device.getBondState()) {
                        case BluetoothDevice.BOND_BONDING:
                            Log.d(TAG, device.getName() + "蓝牙配对广播 正在配对......");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.d(TAG, device.getName() + "蓝牙配对广播 完成配对,本机自动配对");
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Log.d(TAG, device.getName() + "蓝牙配对广播 取消配对");
                        default:
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Maps the adapter state to the "onBluetoothAdapterStateChange" event with the
                    // constant's name as "state". Values other than the four listed, including the
                    // -1 default, send no event.
                    int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    JSONObject data = new JSONObject();
                    switch (blueState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e(TAG, "蓝牙状态：" + ",蓝牙正在打开");
                            data.put("state", "STATE_TURNING_ON");
                            mWXSDKInstance.fireGlobalEventCallback("onBluetoothAdapterStateChange", data);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.e(TAG, "蓝牙状态：" + ",蓝牙打开");
                            data.put("state", "STATE_ON");
                            mWXSDKInstance.fireGlobalEventCallback("onBluetoothAdapterStateChange", data);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e(TAG, "蓝牙状态：" + ",蓝牙正在关闭");
                            data.put("state", "STATE_TURNING_OFF");
                            mWXSDKInstance.fireGlobalEventCallback("onBluetoothAdapterStateChange", data);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Log.e(TAG, "蓝牙状态：" + ",蓝牙关闭");
                            data.put("state", "STATE_OFF");
                            mWXSDKInstance.fireGlobalEventCallback("onBluetoothAdapterStateChange", data);
                            break;
                    }
                    onBluetoothStateChanged(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void onBluetoothStateChanged(Intent intent) {
    }

    // 蓝牙设备扫描
    @JSMethod(uiThread = true)
    public void startBluetoothDevicesDiscovery() {
        // Results arrive as ACTION_FOUND broadcasts, which go through BluetoothStateReceiver to
        // findDevice and then to the "onBluetoothDeviceFound" event.
        BluetoothUtil.startBluetoothDevicesDiscovery();
    }

    @JSMethod(uiThread = true)
    public void stopBluetoothDevicesDiscovery() {
        BluetoothUtil.stopBluetoothDevicesDiscovery();
    }

    /**
     * Each found device is added once and the whole accumulated list is sent each time. For
     * example, finding A then B sends [A] and then [A, B]. Duplicates are caught by contains,
     * which uses BluetoothDevice.equals and compares addresses.
     */
    private void findDevice(Intent intent) throws Exception {
        // 获取扫描到的蓝牙设备
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String deviceData = device.getName() + "|" + device.getAddress();
        Log.e(TAG, "扫描到设备：" + deviceData);

        // The list is created lazily, because it stays null until a scan result or a paired-device
        // query arrives.
        if (this.BluetoothDeviceList == null) {
            this.BluetoothDeviceList = new ArrayList<>();
        }
        if (!this.BluetoothDeviceList.contains(device)) {
            this.BluetoothDeviceList.add(device);
        }
        JSONObject jdata = new JSONObject();
        JSONArray ldata = new JSONArray();
        for (BluetoothDevice item : this.BluetoothDeviceList) {
            JSONObject idata = new JSONObject();
            idata.put("name", item.getName());
            idata.put("address", item.getAddress());
            ldata.add(idata);
        }
        jdata.put("code", "1");
        jdata.put("msg", "获取成功");
        jdata.put("data", ldata);
        mWXSDKInstance.fireGlobalEventCallback("onBluetoothDeviceFound", jdata);
        Log.e("error", "搜索完毕，准备刷新!");
    }

    /**
     * Also called from connectBluetoothDevice while PrintBinder is still null. The binder then
     * arrives later through SyPrintServiceConnection.
     */
    private void bindBluetoothService() {
        Context context = mWXSDKInstance.getContext();
        // 通过binder实现调用者client与Service之间的通信
        Activity activity = (Activity) mWXSDKInstance.getContext();
        activity.bindService(
                new Intent(context, SyPrintService.class),
                this.SyPrintServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    // JS要调用的接口方法----------------------------------JS要调用的接口方法---------------------------------------JS要调用的接口方法-------------------------------------------

    // 打开蓝牙
    @JSMethod(uiThread = true)
    public void openBluetooth() {
        // When Bluetooth is off, this asks the system to show its enable dialog, using request
        // code 666 for startActivityForResult.
        if (BluetoothUtil.isBluetoothOn()) {
            showToast("蓝牙已开启了");
        } else {
            Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            showToast("正在启动蓝牙");
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(enabler, 666);
        }
    }

    // 蓝牙打印数据----------------------------------蓝牙打印数据-----------------------------------
    @JSMethod(uiThread = true)
    public void bluetoothPrindData(String Content, JSCallback callback) {
        // Content must be Base64 text, which is decoded to raw bytes for the printer. Codes: 2
        // Bluetooth off, 3 print service not bound, 0 no connected socket, 1 bytes handed to
        // printData. Code 1 does not confirm that printing finished.
        JSONObject data = new JSONObject();
        if (BluetoothUtil.isBluetoothOn()) {
            if (this.PrintBinder == null) {
                data.put("code", "3");
                data.put("msg", "未开启服务");
            } else if (this.PrintBinder.getService().mSocket == null) {
                data.put("code", "0");
                data.put("msg", "未连接");
            } else {
                if (this.PrintBinder.getService().mSocket.isConnected()) {
                    // android.util.Base64.decode throws IllegalArgumentException on malformed
                    // input, and nothing here catches it.
                    byte[] buf = Base64.decode(Content, Base64.DEFAULT);
                    this.PrintBinder.getService().printData(buf);
                    data.put("code", "1");
                    data.put("msg", "已发送打印数据");
                } else {
                    data.put("code", "0");
                    data.put("msg", "未连接");
                }
            }
        } else {
            data.put("code", "2");
            data.put("msg", "未开启蓝牙");
        }
        callback.invoke(data);
    }

    // 获取已经配对的打印设备----------------------------------获取已经配对的打印设备-----------------------------------
    @JSMethod(uiThread = true)
    public void getPairedPrinterDevices(JSCallback callback) {
        JSONObject data = new JSONObject();
        JSONArray ldata = new JSONArray();
        if (BluetoothUtil.isBluetoothOn()) {
            // Replaces the scan list with the paired printers. Later scan results are appended to
            // this paired list, and connectBluetoothDevice can now find these addresses.
            this.BluetoothDeviceList = BluetoothUtil.getPairedPrinterDevices();
            for (BluetoothDevice item : this.BluetoothDeviceList) {
                JSONObject idata = new JSONObject();
                idata.put("name", item.getName());
                idata.put("address", item.getAddress());
                ldata.add(idata);
            }
            data.put("code", "1");
            data.put("msg", "获取成功");
            data.put("data", ldata);
        } else {
            // An empty "data" array is still included when Bluetooth is off, so the page always
            // receives the same shape.
            data.put("code", "0");
            data.put("msg", "未开启蓝牙");
            data.put("data", ldata);
        }
        callback.invoke(data);
    }

    // 连接打印设备----------------------------------连接打印设备---------------------------------------
    @JSMethod(uiThread = true)
    public void connectBluetoothDevice(String address, JSCallback callback) {
        // When the print service is not bound yet, this starts the binding and replies code 2 so
        // the page retries later. Otherwise it connects every listed device whose address matches.
        // Success is judged only by the service holding a non-null mSocket right after
        // connectDevice returns.
        JSONObject data = new JSONObject();
        if (this.PrintBinder == null) {
            bindBluetoothService();
            data.put("code", "2");
            data.put("msg", "请稍后重试");
        } else {
            // With a null list, no device is looked up, and the reply depends only on any socket
            // the service already holds.
            if (this.BluetoothDeviceList != null) {
                for (BluetoothDevice item : this.BluetoothDeviceList) {
                    if (address.equals(item.getAddress())) {
                        this.PrintBinder.getService().connectDevice(item);
                    }
                }
            }
            if (this.PrintBinder.getService().mSocket != null) {
                data.put("code", "1");
                data.put("msg", "连接成功");
            } else {
                data.put("code", "0");
                data.put("msg", "连接失败");
            }
        }
        callback.invoke(data);
    }

    // 断开打印设备----------------------------------断开打印设备---------------------------------------
    @JSMethod(uiThread = true)
    public void closeBluetoothDevice(JSCallback callback) {
        // Always replies code 1. A close failure is only printed, and mSocket itself is left set
        // on the service.
        JSONObject data = new JSONObject();
        if (PrintBinder == null) {
            data.put("code", "1");
            data.put("msg", "已断开");
        } else {
            if (PrintBinder.getService().mSocket == null) {
                data.put("code", "1");
                data.put("msg", "已断开");
            } else {
                try {
                    // After close, BluetoothSocket.isConnected returns false, so
                    // getBluetoothDeviceState and getClientDevice then report code 0 even though
                    // mSocket is still non-null.
                    PrintBinder.getService().mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                data.put("code", "1");
                data.put("msg", "已断开");
            }
        }
        callback.invoke(data);
    }

    // 获取打印设备状态----------------------------------获取打印设备状态-----------------------------------
    @JSMethod(uiThread = true)
    public void getBluetoothDeviceState(JSCallback callback) {
        // Codes: 2 print service not bound, 0 no socket or socket not connected, 1 connected. Both
        // "not connected" cases share code 0.
        JSONObject data = new JSONObject();
        if (this.PrintBinder == null) {
            data.put("code", "2");
            data.put("msg", "未开启服务");
        } else if (this.PrintBinder.getService().mSocket == null) {
            data.put("code", "0");
            data.put("msg", "未连接");
        } else {
            if (this.PrintBinder.getService().mSocket.isConnected()) {
                data.put("code", "1");
                data.put("msg", "已连接");
            } else {
                data.put("code", "0");
                data.put("msg", "未连接");
            }
        }
        callback.invoke(data);
    }

    // 获取已连接的设备----------------------------------获取已连接的设备-----------------------------------
    @JSMethod(uiThread = true)
    public void getClientDevice(JSCallback callback) {
        // Code 1 needs both a connected socket and a known mDevice on the service. Its name and
        // address are returned under "data". Every other case returns code 0 or 2 with no "data"
        // key.
        JSONObject data = new JSONObject();
        if (this.PrintBinder == null) {
            data.put("code", "2");
            data.put("msg", "未开启服务");
        } else if (this.PrintBinder.getService().mSocket == null) {
            data.put("code", "0");
            data.put("msg", "未连接");
        } else {
            if (this.PrintBinder.getService().mSocket.isConnected() &&
                    this.PrintBinder.getService().mDevice != null
            ) {
                // 蓝牙设备  名称:地址
                JSONObject ldata = new JSONObject();
                ldata.put("name", this.PrintBinder.getService().mDevice.getName());
                ldata.put("address", this.PrintBinder.getService().mDevice.getAddress());
                data.put("code", "1");
                data.put("msg", "已连接");
                data.put("data", ldata);
            } else {
                data.put("code", "0");
                data.put("msg", "未连接");
            }
        }
        callback.invoke(data);
    }
}

/*
 * Wraps a WebSocket client using the RFC 6455 draft and keeps the connection status in a static
 * field. Opening the connection or receiving any message sets EXTRA_STATE to STATE_ON, and closing
 * sets it to STATE_OFF. Errors are only logged and leave the state as it was.
 */
package wang.kuaidang.sy_pushservice;

import android.util.Log;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

/**
 * java_websocket 的 jar包
 */

public class JWebSocketClient extends WebSocketClient {
  public  final static String ws =  "ws://v3.pushserver.example:8282";
  public JWebSocketClient(URI serverUri) {
    super(serverUri, new Draft_6455());
  }

  @Override
  public void onOpen(ServerHandshake handshakedata) {
    Log.e("JWebSocketClient", "onOpen()");
    JWebSocketClient.EXTRA_STATE = STATE_ON;
  }

  @Override
  public void onMessage(String s) {
    Log.e("JWebSocketClient", "onMessage()");
    JWebSocketClient.EXTRA_STATE = STATE_ON;
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
    Log.e("JWebSocketClient", "onClose()");
    JWebSocketClient.EXTRA_STATE = STATE_OFF;
  }

  @Override
  public void onError(Exception ex) {
    Log.e("JWebSocketClient", "onError()");
  }

  /**
   * Static, so every instance writes the same field and the latest event from any of them wins; it
   * reads STATE_OFF until the first onOpen.
   */
  public static int EXTRA_STATE = JWebSocketClient.STATE_OFF;

  public static final String SOCKET_CLIENT_STATE = "JWebSocketClientState";
  public final static int STATE_ON = 11;
  public final static int STATE_OFF = 13;

}

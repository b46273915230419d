/*
 * Stand-in for the push server (not to be had here): a small working replacement, in-process on loopback.
 * WebSocket: binds a client by seller token (an unknown token is closed with 1001), pushes order and notify
 * messages when its caller asks, and can drop the connections. HTTP: the print API
 * POST <prefix>cater_order/buildEscPrinterContent, answering a pushed order with an ESC/POS ticket in base64.
 */
package pushserver;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A bind message stores its token on the connection, and sendTo reaches only open connections
 * holding that token, so pushOrder and pushNotify count zero until a client has bound. pushOrder
 * also records which token each order id went to. The print handler answers code 1 with a ticket
 * only when the token header is a known seller, the body's order_id was pushed under that same
 * token, and location is front or after; otherwise it answers code 0 with a message, and both
 * answers are HTTP 200. The ticket's rule is 48 dashes for width "80" and 32 for any other width
 * or none.
 */
public class PushServer {
  private static final String BIND_ROUTE = "server/CaterSeller/bind_client_id";

  private final Set<String> sellerTokens;
  private final Map<Integer, String> pushedOrders = new ConcurrentHashMap<>();
  private final List<String> received = new CopyOnWriteArrayList<>();
  private final CountDownLatch started = new CountDownLatch(1);
  private final WebSocketServer socketServer;
  private final HttpServer httpServer;

  public PushServer(String... sellerTokens) throws IOException {
    this.sellerTokens = new HashSet<>(Arrays.asList(sellerTokens));
    InetAddress loopback = InetAddress.getLoopbackAddress();
    socketServer = new WebSocketServer(new InetSocketAddress(loopback, 0)) {
      @Override
      public void onStart() {
        started.countDown();
      }

      @Override
      public void onOpen(WebSocket conn, ClientHandshake handshake) {
      }

      @Override
      public void onMessage(WebSocket conn, String message) {
        received.add(message);
        JSONObject json = JSONObject.parseObject(message);
        if (BIND_ROUTE.equals(json.getString("route"))) {
          String token = json.getJSONObject("param").getString("token");
          if (PushServer.this.sellerTokens.contains(token)) {
            conn.setAttachment(token);
            conn.send(message("bind_client_id", null));
          } else {
            conn.close(CloseFrame.GOING_AWAY, "account information error");
          }
        }
      }

      @Override
      public void onClose(WebSocket conn, int code, String reason, boolean remote) {
      }

      @Override
      public void onError(WebSocket conn, Exception ex) {
      }
    };
    socketServer.setReuseAddr(true);
    httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    httpServer.createContext("/seller/cater_order/buildEscPrinterContent", this::buildEscPrinterContent);
  }

  public void start() throws InterruptedException {
    socketServer.start();
    httpServer.start();
    started.await(10, TimeUnit.SECONDS);
  }

  public void stop() throws InterruptedException {
    httpServer.stop(0);
    socketServer.stop(1000);
  }

  public String webSocketUrl() {
    return "ws://127.0.0.1:" + socketServer.getPort();
  }

  public String printApiPrefix() {
    return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/seller/";
  }

  /** Every text message the clients sent, in order. */
  public List<String> received() {
    return received;
  }

  /** Pushes an order to the clients bound with the token; answers how many it reached. */
  public int pushOrder(String token, int orderId, String audioText, boolean printFront, boolean printAfter) {
    pushedOrders.put(orderId, token);
    JSONObject order = new JSONObject();
    order.put("order_table", "cater_order");
    order.put("id", orderId);
    order.put("is_print_front", printFront);
    order.put("is_print_after", printAfter);
    JSONObject data = new JSONObject();
    data.put("audio_text", audioText);
    data.put("order_data", order);
    return sendTo(token, message("order", data));
  }

  public int pushNotify(String token, String text) {
    JSONObject data = new JSONObject();
    data.put("text", text);
    return sendTo(token, message("notify", data));
  }

  /** Drops every connection without a closing handshake, as a lost network would. */
  public void dropConnections() {
    for (WebSocket conn : socketServer.getConnections()) {
      conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
    }
  }

  private int sendTo(String token, String message) {
    int count = 0;
    for (WebSocket conn : socketServer.getConnections()) {
      if (token.equals(conn.getAttachment()) && conn.isOpen()) {
        conn.send(message);
        count++;
      }
    }
    return count;
  }

  private static String message(String type, JSONObject data) {
    JSONObject json = new JSONObject();
    json.put("type", type);
    if (data != null) {
      json.put("data", data);
    }
    return json.toJSONString();
  }

  private void buildEscPrinterContent(HttpExchange exchange) throws IOException {
    JSONObject answer = new JSONObject();
    String token = exchange.getRequestHeaders().getFirst("token");
    JSONObject body = null;
    if ("POST".equals(exchange.getRequestMethod())) {
      body = JSONObject.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
    Integer orderId = body == null ? null : body.getInteger("order_id");
    String location = body == null ? null : body.getString("location");
    if (token == null || !sellerTokens.contains(token)) {
      answer.put("code", 0);
      answer.put("msg", "token error");
    } else if (orderId == null || !token.equals(pushedOrders.get(orderId))
        || !("front".equals(location) || "after".equals(location))) {
      answer.put("code", 0);
      answer.put("msg", "order not found");
    } else {
      answer.put("code", 1);
      answer.put("data", Base64.getEncoder().encodeToString(ticket(location, orderId, body.getString("width"))));
    }
    byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  /** ESC/POS: initialise, title, order id, a rule as wide as the paper, feed and cut. */
  private static byte[] ticket(String location, int orderId, String width) {
    int columns = "80".equals(width) ? 48 : 32;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(new byte[] {0x1B, 0x40});
    String title = "front".equals(location) ? "FRONT TICKET" : "AFTER TICKET";
    out.writeBytes((title + "\nOrder " + orderId + "\n" + "-".repeat(columns) + "\n").getBytes(StandardCharsets.US_ASCII));
    out.writeBytes(new byte[] {0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01});
    return out.toByteArray();
  }
}

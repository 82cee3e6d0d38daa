// Stand-in for the ad network's server, which can't be had here. It answers AdService's request
// with an ad computed from that request; runs reach it through the JVM's http proxy setting.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AdServer {
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", AdServer::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
  }

  public static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> q = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return q;
  }

  public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String json(String s) {
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Map<String, String> q = query(exchange);
    String unit = q.getOrDefault("appId", "");
    if (!exchange.getRequestURI().getPath().endsWith("/ad") || unit.isEmpty()
        || q.getOrDefault("packageName", "").isEmpty() || q.getOrDefault("userId", "").isEmpty()) {
      reply(exchange, 400, new byte[0]);
      return;
    }
    int width = Integer.parseInt(q.getOrDefault("width", "0"));
    int height = Integer.parseInt(q.getOrDefault("height", "0"));
    int hash = (unit + q.get("company")).hashCode() & 0x7fffffff;
    String creative = Integer.toHexString(hash);
    String site = "http://ads.example.test/" + creative;
    String html = "<body bgcolor=\"#000000\"><a href=\"" + site + "/click\"><div style=\"width:" + width
        + "px;height:" + height + "px\">" + unit + " for " + q.get("packageName") + "</div></a></body>";
    String body = "{\"html\":" + json(html)
        + ",\"title\":" + json("Ad " + unit + " " + width + "x" + height)
        + ",\"creativeId\":" + json(creative)
        + ",\"refreshInterval\":" + (30 + hash % 30)
        + ",\"baseUrl\":" + json(site + "/")
        + ",\"clickUrl\":" + json(site + "/click")
        + ",\"isVideoEnabled\":" + (hash % 2 == 0)
        + ",\"landingUrl\":" + json(site + "/landing?user=" + q.get("userId"))
        + ",\"isAdEnabled\":true"
        + ",\"trackingUrl\":" + json(site + "/track")
        + ",\"name\":" + json(unit)
        + ",\"description\":" + json("Shown on " + q.get("brand") + " " + q.get("device"))
        + ",\"category\":" + json("company " + q.get("company"))
        + ",\"rating\":" + (1 + hash % 40 / 10.0)
        + "}";
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
  }
}

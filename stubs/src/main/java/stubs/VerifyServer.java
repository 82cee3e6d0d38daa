// Stand-in for the purchase verification server that GooglePlayBilling.verifyPurchaseOnline
// calls, which can't be had here; runs and tests point VRFYURL in start's params at it. The
// query's parameter names and the success word are taken from GooglePlayBilling at run time.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class VerifyServer {
  /** How many requests it answered, signed or not. */
  public static volatile int requests;

  /** Starts the server; with valid false it answers every request as not verified. */
  public static HttpServer start(int port, boolean valid) throws Exception {
    Class<?> billing = Class.forName("com.jalrorel.abilling.GooglePlayBilling");
    String template = new String(hidden(billing, "VERIFY_PURCHASE_ONLINE_URL_PARAMS"), StandardCharsets.UTF_8);
    String success = new String(hidden(billing, "TRUE"), StandardCharsets.UTF_8);
    // The template pairs each parameter name with its placeholder, e.g. name=[d].
    Map<String, String> names = new HashMap<>();
    for (String pair : template.split("&")) {
      String[] kv = pair.split("=", 2);
      names.put(kv[1], kv[0]);
    }
    requests = 0;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      requests++;
      Map<String, String> q = AdServer.query(exchange);
      String data = q.get(names.get("[d]"));
      String signed = data + q.get(names.get("[t]")) + q.get(names.get("[gid]")) + q.get(names.get("[sid]"));
      boolean ok = valid && data != null
          && md5(md5(data) + signed.substring(data.length())).equals(q.get(names.get("[s]")));
      AdServer.reply(exchange, 200, (ok ? md5(signed + success) : "0").getBytes(StandardCharsets.UTF_8));
    });
    server.start();
    return server;
  }

  private static byte[] hidden(Class<?> owner, String name) throws Exception {
    Field f = owner.getDeclaredField(name);
    f.setAccessible(true);
    return (byte[]) f.get(null);
  }

  static String md5(String text) {
    try {
      byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032x", new BigInteger(1, d));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}

// Stand-in for the remote data server that GameLauncher.fetchRemoteData calls at its fixed
// address, which can't be had here; runs reach it through the JVM's http proxy setting. Its
// answer's markers are taken at run time from GameLauncher.localizedString on the same literals.
package com.jalrorel.demo;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import stubs.AdServer;

public class RemoteDataServer {

   /** The client id that the last data request carried, null for none. */
   public static volatile String lastCid;
   /** The status that the data answers carry; anything but OK makes the launcher stop the fetch. */
   public static volatile String status = "OK";
   private static long nextCid = 1001;

   /** Serves the given image, or the plain GIF placeholder when it is null. */
   public static HttpServer start(int port, byte[] image) throws IOException {
      if (image == null) {
         try (InputStream in = RemoteDataServer.class.getResourceAsStream("/stubs/banner.gif")) {
            image = in.readAllBytes();
         }
      }
      final byte[] served = image;
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      final String self = "http://127.0.0.1:" + server.getAddress().getPort();
      server.createContext("/", exchange -> {
         if (exchange.getRequestURI().getPath().equals("/stubs/image")) {
            AdServer.reply(exchange, 200, served);
            return;
         }
         String cid = AdServer.query(exchange).get("cid");
         lastCid = cid;
         if (cid == null) {
            synchronized (RemoteDataServer.class) {
               cid = "" + nextCid++;
            }
         }
         String body = GameLauncher.localizedString("k5jbt9671aGByKyRsw") + cid + "\""
               + GameLauncher.localizedString("k5TRo9G+zPHT") + status + "\""
               + GameLauncher.localizedString("k5ik0L7N977TstWwjg") + self + "/stubs/image<"
               + GameLauncher.localizedString("k5qm0rzP9aDyvoA") + self + "/offer?cid=" + cid + "<"
               + GameLauncher.localizedString("k5ml0b/M9qLHv8v1") + "Offer &#35;" + cid + "<";
         AdServer.reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
      });
      server.start();
      return server;
   }
}

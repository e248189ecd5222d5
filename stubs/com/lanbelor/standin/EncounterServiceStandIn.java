/*
 * Stand-in for the encounter and SOO REST services that soo.XdsFetchSooStatus asks; answers from a JSON data file
 * of encounters: [{"encounter": "id^^^&oid&ISO", "patid": "..", "soo": true|false}, ..].
 *
 * GET /encounter?encounter=E      {"status": "0", "encounter": E} for a known encounter, else status "1"
 * GET /soo?patid=P&encounter=E&date=D  {"SOOActive": soo, "encounter": E} for a known encounter of that patient,
 *                                     else HTTP 404 with {"error": ..}
 */
package com.lanbelor.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the encounters once at construction into a map keyed by encounter string, then answers
 * both paths from that map on a loopback JDK HttpServer; the data file is never read again.
 */
public class EncounterServiceStandIn {

  private final HttpServer server;
  private final Map<String, JSONObject> encounters = new HashMap<String, JSONObject>();

  public EncounterServiceStandIn(int port, Path dataFile) throws IOException {
    JSONArray a = new JSONArray(Files.readString(dataFile));
    for (int i = 0; i < a.length(); i++)
      encounters.put(a.getJSONObject(i).getString("encounter"), a.getJSONObject(i));
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/encounter", x -> {
      String e = query(x).get("encounter");
      answer(x, 200, new JSONObject().put("status", encounters.containsKey(e) ? "0" : "1").put("encounter", e));
    });
    server.createContext("/soo", x -> {
      Map<String, String> q = query(x);
      JSONObject e = encounters.get(q.get("encounter"));
      // The date parameter only has to be present; its value is never compared.
      if (e == null || !e.optString("patid").equals(q.get("patid")) || q.get("date") == null)
        answer(x, 404, new JSONObject().put("error", "no encounter " + q.get("encounter") + " of patient " + q.get("patid")));
      else
        answer(x, 200, new JSONObject().put("SOOActive", e.getBoolean("soo")).put("encounter", q.get("encounter")));
    });
  }

  private static Map<String, String> query(HttpExchange x) {
    Map<String, String> m = new HashMap<String, String>();
    String q = x.getRequestURI().getRawQuery();
    if (q != null)
      for (String p : q.split("&")) {
        int i = p.indexOf('=');
        if (i > 0)
          m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
      }
    return m;
  }

  static void answer(HttpExchange x, int status, JSONObject body) throws IOException {
    byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, b.length);
    try (OutputStream os = x.getResponseBody()) {
      os.write(b);
    }
  }

  public int start() {
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("usage: EncounterServiceStandIn port encounters.json");
      System.exit(2);
    }
    int p = new EncounterServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1])).start();
    System.out.println("encounter/SOO stand-in listening on http://127.0.0.1:" + p + "/encounter and /soo");
  }
}

/*
 * Stand-in for the green-pass REST service (BRZ) that the QR code request handlers post a test result to.
 *
 * POST (any path) {"einbringungTest": {datensatzUniqueId, vorname, nachname, geburtsdatum (yyyy-MM-dd), geschlecht,
 * testergebnis, datumProbenentnahme, ..}, "returnQrCodeImage": "true", "returnLink": "true", "returnByPassToken": "true"}
 * answers {"qrCodeImage": Base64 PNG of a QR code of the record, "link": <this service>/epi/<token>,
 * "bypassToken": <token>}, each only when asked for; the token is derived from the record (SHA-256). A record that
 * misses a field or is no JSON gets HTTP 400 with {"error": ..}. No PDF certificates are made.
 */
package com.lanbelor.standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

public class GreenPassStandIn {

  static final List<String> FIELDS = List.of("datensatzUniqueId", "vorname", "nachname", "geburtsdatum", "geschlecht", "testergebnis",
      "datumProbenentnahme");

  private final HttpServer server;

  public GreenPassStandIn(int port) throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", x -> {
      try {
        JSONObject rq = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject t = rq.getJSONObject("einbringungTest");
        StringBuilder record = new StringBuilder("AT");
        for (String f : FIELDS) {
          if (t.optString(f).isEmpty())
            throw new IllegalArgumentException("einbringungTest." + f + " is missing");
          record.append('|').append(t.getString(f));
        }
        String token = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(record.toString().getBytes(StandardCharsets.UTF_8)), 0, 16);
        JSONObject rsp = new JSONObject();
        if ("true".equals(rq.optString("returnQrCodeImage"))) {
          ByteArrayOutputStream png = new ByteArrayOutputStream();
          MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(record + "|" + token, BarcodeFormat.QR_CODE, 300, 300), "PNG", png);
          rsp.put("qrCodeImage", Base64.getEncoder().encodeToString(png.toByteArray()));
        }
        if ("true".equals(rq.optString("returnLink")))
          rsp.put("link", "http://" + x.getLocalAddress().getHostString() + ":" + x.getLocalAddress().getPort() + "/epi/" + token);
        if ("true".equals(rq.optString("returnByPassToken")))
          rsp.put("bypassToken", token);
        EncounterServiceStandIn.answer(x, 200, rsp);
      } catch (Exception e) {
        EncounterServiceStandIn.answer(x, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
      }
    });
  }

  public int start() {
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: GreenPassStandIn port");
      System.exit(2);
    }
    System.out.println("green-pass stand-in listening on http://127.0.0.1:" + new GreenPassStandIn(Integer.parseInt(args[0])).start() + "/");
  }
}

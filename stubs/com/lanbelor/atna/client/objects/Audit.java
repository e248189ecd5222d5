/* Stand-in for the maker's ATNA audit client (com.lanbelor.atna.client); written from the callers. */
package com.lanbelor.atna.client.objects;

import com.lanbelor.atna.client.susi.AuditInstance;
import com.lanbelor.audit.client.AuditParticipantObjectDetail;
import com.lanbelor.audit.client.AuditParticipantObjectIdentification;
import com.lanbelor.generalpurpose.utils.host.NetworkUtil;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One audit: the values of its data map (ADM_* keys) and the documents it is about, sent as a DICOM PS3.15 / RFC 3881
 * AuditMessage in an RFC 5424 syslog message (UDP: one datagram; TCP: octet-counting framing, "LENGTH SP MESSAGE").
 * Keys used: ADM_EVENT_OUTCOME_INDICATOR; ADM_ACT_PART_SRC_ID/_NWK_IP/_NWK_HOSTNAME (the requestor's system),
 * ADM_USER_ID/_NAME (the requesting user), ADM_ACT_PART_DEST_ID/_NWK_IP/_NWK_HOSTNAME (this gateway); ADM_SYS_NET_local_ip
 * (the audit source); ADM_EVDS_PATID with ADM_EVDS_RELEASED_PERSON and ADM_EVDS_SZENARIO as details (the patient).
 * Other keys are not sent.
 */
public class Audit {

  private final AuditInstance instance;
  private final Map<String, String> data = new LinkedHashMap<String, String>();
  private final List<AuditParticipantObjectIdentification> objects = new ArrayList<AuditParticipantObjectIdentification>();

  public Audit(AuditInstance instance) {
    this.instance = instance;
  }

  public void addToDataMap(String key, String value) {
    data.put(key, value);
  }

  public void addParticipantObjectIdentification(AuditParticipantObjectIdentification apoi) {
    objects.add(apoi);
  }

  /** Sends the audit; a failure is logged (an audit repository that is down does not fail the transaction). */
  public void send(STL stl) {
    String host = instance.host();
    int port = instance.port();
    try {
      String hostName = NetworkUtil.getLocalHostName();
      String msg = "<85>1 " + Instant.now() + " " + (hostName != null ? hostName : "-") + " SusiXDS - IHE+RFC-3881 - " + toXml();
      byte[] b = msg.getBytes(StandardCharsets.UTF_8);
      stl.debug("send audit to " + (instance.tcp() ? "tcp" : "udp") + "://" + host + ":" + port + ": " + msg);
      if (instance.tcp()) {
        try (Socket s = new Socket(host, port)) {
          OutputStream out = s.getOutputStream();
          out.write((b.length + " ").getBytes(StandardCharsets.US_ASCII));
          out.write(b);
          out.flush();
        }
      } else {
        try (DatagramSocket s = new DatagramSocket()) {
          s.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
        }
      }
    } catch (Exception e) {
      stl.error("unable to send audit to " + host + ":" + port, e);
    }
  }

  /** the AuditMessage */
  private String toXml() throws Exception {
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element am = (Element) d.appendChild(d.createElement("AuditMessage"));
    Element ev = add(am, "EventIdentification", "EventActionCode", instance.getAttrVal("eventActionCode", "R"), "EventDateTime", Instant.now().toString(),
        "EventOutcomeIndicator", data.getOrDefault("ADM_EVENT_OUTCOME_INDICATOR", "0"));
    add(ev, "EventID", "csd-code", instance.getAttrVal("eventID", "110110"), "codeSystemName", "DCM", "originalText",
        instance.getAttrVal("eventIDName", "Patient Record"));
    participant(am, data.get("ADM_ACT_PART_SRC_ID"), "true", "ADM_ACT_PART_SRC", "110153", "Source Role ID");
    if (data.get("ADM_USER_ID") != null)
      add(am, "ActiveParticipant", "UserID", data.get("ADM_USER_ID"), "UserName", data.get("ADM_USER_NAME"), "UserIsRequestor", "true");
    participant(am, data.get("ADM_ACT_PART_DEST_ID"), "false", "ADM_ACT_PART_DEST", "110152", "Destination Role ID");
    add(am, "AuditSourceIdentification", "AuditSourceID", data.get("ADM_SYS_NET_local_ip"));
    if (data.get("ADM_EVDS_PATID") != null) {
      Element p = add(am, "ParticipantObjectIdentification", "ParticipantObjectID", data.get("ADM_EVDS_PATID"), "ParticipantObjectTypeCode", "1",
          "ParticipantObjectTypeCodeRole", "1");
      add(p, "ParticipantObjectIDTypeCode", "csd-code", "2", "codeSystemName", "RFC-3881", "originalText", "Patient Number");
      detail(p, "EVDS_RELEASED_PERSON", data.get("ADM_EVDS_RELEASED_PERSON"));
      detail(p, "EVDS_SZENARIO", data.get("ADM_EVDS_SZENARIO"));
    }
    for (AuditParticipantObjectIdentification o : objects) {
      Element p = add(am, "ParticipantObjectIdentification", "ParticipantObjectID", o.getParticipantObjectID(), "ParticipantObjectTypeCode", "2",
          "ParticipantObjectTypeCodeRole", "3");
      if (o.getParticipantObjectIDTypeCode() != null)
        o.getParticipantObjectIDTypeCode().writeTo(add(p, "ParticipantObjectIDTypeCode"));
      for (AuditParticipantObjectDetail det : o.getParticipantObjectDetails())
        add(p, "ParticipantObjectDetail", "type", det.getType(), "value", det.getValue());
    }
    return XmlDumpUtil.elemToString(am);
  }

  /** an ActiveParticipant of a system with its network access point (IP address, else host name) */
  private void participant(Element am, String userId, String requestor, String prefix, String role, String roleName) {
    String ip = data.get(prefix + "_NWK_IP");
    String host = data.get(prefix + "_NWK_HOSTNAME");
    Element a = add(am, "ActiveParticipant", "UserID", userId, "UserIsRequestor", requestor, "NetworkAccessPointID", ip != null ? ip : host,
        "NetworkAccessPointTypeCode", ip != null ? "2" : host != null ? "1" : null);
    add(a, "RoleIDCode", "csd-code", role, "codeSystemName", "DCM", "originalText", roleName);
  }

  /** a ParticipantObjectDetail of the text (Base64), none for null */
  private static void detail(Element p, String type, String text) {
    if (text != null)
      add(p, "ParticipantObjectDetail", "type", type, "value", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** a new child element with the attributes (name, value pairs; null values are left out) */
  private static Element add(Element parent, String name, String... attrs) {
    Element e = (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    for (int i = 0; i < attrs.length; i += 2)
      if (attrs[i + 1] != null)
        e.setAttribute(attrs[i], attrs[i + 1]);
    return e;
  }
}

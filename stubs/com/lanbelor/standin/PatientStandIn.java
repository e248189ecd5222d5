/*
 * Stand-in for an IHE PIX V3 manager, PDQ V3 supplier and XCPD responding gateway, answering from a patient table.
 *
 * One HTTP port on 127.0.0.1, one servlet answering every path; SOAP 1.2, the action from the WS-Addressing header or
 * the action parameter of the Content-Type: ITI-44 record added (the patient is added, or its new ids are merged into
 * the patient that shares an id), ITI-45 get identifiers, ITI-47 find candidates by LivingSubject.id, ITI-55 the same,
 * naming the home community as custodian.
 * The table is a text file, a patient a line: ids (CX id^^^&domain&ISO, separated by ~)|family|given|birth date|sex|
 * street|city|postal code|country; '#' starts a comment line.
 */
package com.lanbelor.standin;

import static com.lanbelor.hl7v3.ws.common.V3Message.add;
import static com.lanbelor.standin.Rim.*;

import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PdqV3Consumer;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201301UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201305UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAMT201301UV02Patient;
import com.lanbelor.hl7v3.ws.common.V3Message;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PatientStandIn {

  private static final Pattern ACTION_PARAMETER = Pattern.compile("(?i)(?:^|;)\\s*action\\s*=\\s*\"?([^\";]+)\"?");

  private final int port;
  private final String homeCommunityId;
  private final List<PRPAMT201301UV02Patient> patients = new CopyOnWriteArrayList<>();
  private Server server;

  /**
   * @param port 0 for a free port
   * @param table null for none
   * @param homeCommunityId the custodian of XCPD answers; null for none
   */
  public PatientStandIn(int port, File table, String homeCommunityId) throws IOException {
    this.port = port;
    this.homeCommunityId = homeCommunityId;
    if (table != null)
      for (String line : Files.readAllLines(table.toPath()))
        if (!line.isBlank() && !line.startsWith("#"))
          patients.add(patient(line.split("\\|", -1)));
  }

  private static PRPAMT201301UV02Patient patient(String[] f) {
    PRPAMT201301UV02Patient p = new PRPAMT201301UV02Patient();
    for (String cx : f[0].split("~"))
      try {
        PatIdImpl id = new PatIdImpl(cx.trim());
        p.getId().add(new II(id.getRoot(), id.getExtension()));
      } catch (Exception e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    p.family = value(f, 1);
    p.given = value(f, 2);
    p.birthTime = value(f, 3);
    p.gender = value(f, 4);
    if (value(f, 5) != null || value(f, 6) != null) {
      p.addr = new PRPAMT201301UV02Patient.Addr();
      p.addr.streetAddressLine = value(f, 5);
      p.addr.city = value(f, 6);
      p.addr.postalCode = value(f, 7);
      p.addr.country = value(f, 8);
    }
    return p;
  }

  private static String value(String[] f, int i) {
    return i < f.length && !f[i].isBlank() ? f[i].trim() : null;
  }

  public synchronized int start() throws Exception {
    server = serve(port, new Endpoint());
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public synchronized void stop() throws Exception {
    if (server != null)
      server.stop();
    server = null;
  }

  /** the patients known now, as the table and the feeds made them */
  public List<PRPAMT201301UV02Patient> patients() {
    return List.copyOf(patients);
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("usage: PatientStandIn port [patientTable [homeCommunityId]]");
      System.exit(2);
    }
    PatientStandIn standIn = new PatientStandIn(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : null, args.length > 2 ? args[2] : null);
    System.out.println("PIX/PDQ/XCPD stand-in listening on http://127.0.0.1:" + standIn.start() + "/ with " + standIn.patients.size() + " patients");
    standIn.server.join();
  }

  private final class Endpoint extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest rq, HttpServletResponse rsp) throws IOException {
      String messageId = null;
      Element answer;
      String action = null;
      try {
        Element env = parse(rq.getInputStream()).getDocumentElement();
        Element header = child(env, env.getNamespaceURI(), "Header");
        action = header == null ? null : text(child(header, WSA, "Action"));
        Matcher m = ACTION_PARAMETER.matcher(rq.getContentType() == null ? "" : rq.getContentType());
        if (action == null && m.find())
          action = m.group(1).trim();
        messageId = header == null ? null : text(child(header, WSA, "MessageID"));
        List<Element> body = children(child(env, env.getNamespaceURI(), "Body"), null, null);
        synchronized (PatientStandIn.this) {
          answer = answer(String.valueOf(action), body.get(0));
        }
      } catch (Exception e) {
        // Failures get a plain servlet error page at HTTP 500, and an unknown action gets one at
        // 400. A SOAP 1.2 service answers instead with an env:Fault envelope.
        rsp.sendError(500, e.toString());
        return;
      }
      if (answer == null) {
        rsp.sendError(400, "unsupported action " + action);
        return;
      }
      Document out = newDocument();
      Element env = (Element) out.appendChild(out.createElementNS(SOAP12, "env:Envelope"));
      Element header = (Element) env.appendChild(out.createElementNS(SOAP12, "env:Header"));
      header.appendChild(out.createElementNS(WSA, "wsa:Action"))
          .setTextContent("urn:hl7-org:v3:" + answer.getLocalName() + (PdqV3Consumer.ITI55.equals(action) ? ":CrossGatewayPatientDiscovery" : ""));
      header.appendChild(out.createElementNS(WSA, "wsa:MessageID")).setTextContent("urn:uuid:" + UUID.randomUUID());
      if (messageId != null)
        header.appendChild(out.createElementNS(WSA, "wsa:RelatesTo")).setTextContent(messageId);
      env.appendChild(out.createElementNS(SOAP12, "env:Body")).appendChild(out.importNode(answer, true));
      rsp.setContentType("application/soap+xml; charset=UTF-8");
      rsp.getOutputStream().write(serialize(out));
    }
  }

  /** the answer to the message, or null for an unsupported action */
  Element answer(String action, Element rq) {
    switch (action) {
      case PixV3Consumer.ITI44: {
        Element m = V3Message.create("MCCI_IN000002UV01");
        List<Element> subjects = new PRPAIN201301UV02(rq).patients();
        if (subjects.isEmpty()) {
          V3Message.acknowledge(m, "AE", rq, null, "no patient in the feed");
          return m;
        }
        PRPAMT201301UV02Patient fed = PRPAMT201301UV02Patient.fromXml(subjects.get(0));
        PRPAMT201301UV02Patient known = find(fed.getId());
        if (known == null)
          patients.add(fed);
        else
          for (II i : fed.getId())
            if (!contains(known.getId(), i))
              known.getId().add(i);
        V3Message.acknowledge(m, "AA", rq, null, null);
        return m;
      }
      case PixV3Consumer.ITI45: {
        Element params = new PRPAIN201309UV02(rq).parameterList();
        List<II> queried = V3Message.parameterValues(params, "patientIdentifier");
        List<II> sources = V3Message.parameterValues(params, "dataSource");
        PRPAMT201301UV02Patient known = find(queried);
        Element m = V3Message.create("PRPA_IN201310UV02");
        V3Message.acknowledge(m, known == null ? "AE" : "AA", rq, "204", known == null ? "unknown patient identifier" : null);
        Element cap = V3Message.controlActProcess(m, "PRPA_TE201310UV02");
        PRPAMT201301UV02Patient p = known == null ? null
            : copy(known, i -> sources.isEmpty() ? !contains(queried, i) : sources.stream().anyMatch(s -> s.getRoot().equals(i.getRoot())));
        if (p != null && !p.getId().isEmpty())
          p.toXml(V3Message.subject1(cap));
        queryAck(cap, rq, known == null ? "AE" : p.getId().isEmpty() ? "NF" : "OK");
        return m;
      }
      case PdqV3Consumer.ITI47:
      case PdqV3Consumer.ITI55: {
        Element params = new PRPAIN201305UV02(rq).parameterList();
        // Only livingSubjectId is used for matching, and name, birth date, gender and address
        // parameters are ignored. So a PDQ or XCPD query by demographics alone finds nothing here,
        // unlike a real supplier, which searches on them.
        List<II> queried = V3Message.parameterValues(params, "livingSubjectId");
        List<II> scoping = V3Message.parameterValues(params, "otherIDsScopingOrganization");
        Element m = V3Message.create("PRPA_IN201306UV02");
        V3Message.acknowledge(m, "AA", rq, null, null);
        Element cap = V3Message.controlActProcess(m, "PRPA_TE201306UV02");
        int found = 0;
        for (PRPAMT201301UV02Patient known : patients)
          if (queried.stream().anyMatch(q -> contains(known.getId(), q))) {
            Element subject1 = V3Message.subject1(cap);
            copy(known, i -> contains(queried, i) || scoping.isEmpty() || scoping.stream().anyMatch(s -> s.getRoot().equals(i.getRoot()))).toXml(subject1);
            if (PdqV3Consumer.ITI55.equals(action) && homeCommunityId != null)
              V3Message.ii(add(add(add((Element) subject1.getParentNode(), "custodian"), "assignedEntity"), "id"), homeCommunityId, null);
            found++;
          }
        queryAck(cap, rq, found == 0 ? "NF" : "OK");
        return m;
      }
      default:
        return null;
    }
  }

  /** Adds the queryAck with the query's id and the response code, then the query's queryByParameter. */
  private static void queryAck(Element cap, Element rq, String code) {
    Element q = V3Message.path(rq, "controlActProcess", "queryByParameter");
    Element ack = add(cap, "queryAck");
    Element queryId = V3Message.path(q, "queryId");
    if (queryId != null)
      ack.appendChild(cap.getOwnerDocument().importNode(queryId, true));
    add(ack, "queryResponseCode").setAttribute("code", code);
    if (q != null)
      cap.appendChild(cap.getOwnerDocument().importNode(q, true));
  }

  private static PRPAMT201301UV02Patient copy(PRPAMT201301UV02Patient p, java.util.function.Predicate<II> keep) {
    PRPAMT201301UV02Patient c = new PRPAMT201301UV02Patient();
    p.getId().stream().filter(keep).forEach(c.getId()::add);
    c.family = p.family;
    c.given = p.given;
    c.birthTime = p.birthTime;
    c.gender = p.gender;
    c.citizenship = p.citizenship;
    c.addr = p.addr;
    return c;
  }

  /** the patient who has one of the ids, or null */
  private PRPAMT201301UV02Patient find(List<II> ids) {
    for (PRPAMT201301UV02Patient p : patients)
      for (II i : ids)
        if (contains(p.getId(), i))
          return p;
    return null;
  }

  private static boolean contains(List<II> ids, II id) {
    return ids.stream().anyMatch(i -> i.getRoot().equals(id.getRoot()) && String.valueOf(i.getExtension()).equals(id.getExtension()));
  }
}

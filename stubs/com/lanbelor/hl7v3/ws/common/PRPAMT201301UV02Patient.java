/* Stand-in for the maker's HL7 v3 library (com.lanbelor.hl7v3): the patient of a PIX feed or query answer, with its
 * ids, first name, birth time, sex, first address and citizenship, read from and written to its XML. */
package com.lanbelor.hl7v3.ws.common;

import static com.lanbelor.hl7v3.ws.common.V3Message.add;
import static com.lanbelor.hl7v3.ws.common.V3Message.kids;
import static com.lanbelor.hl7v3.ws.common.V3Message.path;

import com.lanbelor.hl7v3.ws.interfaces.Address;
import com.lanbelor.hl7v3.ws.interfaces.EntityName;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.hl7v3.ws.interfaces.Patient;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PRPAMT201301UV02Patient implements Patient {

  private final List<II> id = new ArrayList<>();
  public String family;
  public String given;
  public String birthTime;
  public String gender;
  public String citizenship;
  public Addr addr;

  /** an address; null parts are left out */
  public static class Addr implements Address {
    public String streetAddressLine, streetName, city, postalCode, country;

    public String getStreetAddressLine() {
      return streetAddressLine;
    }

    public String getStreetName() {
      return streetName;
    }

    public String getCity() {
      return city;
    }

    public String getPostalCode() {
      return postalCode;
    }

    public String getCountry() {
      return country;
    }
  }

  private record Part(String getValue) implements EntityNamePart {
  }

  private record Name(List<Part> getFamily, List<Part> getGiven) implements EntityName {
  }

  @Override
  public List<II> getId() {
    return id;
  }

  /** the first name, or null */
  public EntityName getName() {
    return family == null && given == null ? null
        : new Name(family == null ? List.of() : List.of(new Part(family)), given == null ? List.of() : List.of(new Part(given)));
  }

  /** Writes the patient as the child 'patient' of the parent. */
  public Element toXml(Element parent) {
    Element p = add(parent, "patient");
    p.setAttribute("classCode", "PAT");
    for (II i : id)
      V3Message.ii(add(p, "id"), i.getRoot(), i.getExtension());
    add(p, "statusCode").setAttribute("code", "active");
    Element person = add(p, "patientPerson");
    person.setAttribute("classCode", "PSN");
    person.setAttribute("determinerCode", "INSTANCE");
    Element name = add(person, "name");
    text(name, "given", given);
    text(name, "family", family);
    if (gender != null)
      add(person, "administrativeGenderCode").setAttribute("code", gender);
    if (birthTime != null)
      add(person, "birthTime").setAttribute("value", birthTime);
    if (addr != null) {
      Element a = add(person, "addr");
      text(a, "streetAddressLine", addr.streetAddressLine);
      text(a, "streetName", addr.streetName);
      text(a, "city", addr.city);
      text(a, "postalCode", addr.postalCode);
      text(a, "country", addr.country);
    }
    if (citizenship != null)
      add(add(add(person, "asCitizen"), "politicalNation"), "code").setAttribute("code", citizenship);
    return p;
  }

  /** the patient of a 'patient' element */
  public static PRPAMT201301UV02Patient fromXml(Element p) {
    PRPAMT201301UV02Patient r = new PRPAMT201301UV02Patient();
    for (Element i : kids(p, "id"))
      r.id.add(V3Message.ii(i));
    Element person = path(p, "patientPerson");
    r.family = text(path(person, "name", "family"));
    r.given = text(path(person, "name", "given"));
    r.gender = attr(path(person, "administrativeGenderCode"), "code");
    r.birthTime = attr(path(person, "birthTime"), "value");
    r.citizenship = attr(path(person, "asCitizen", "politicalNation", "code"), "code");
    Element a = path(person, "addr");
    if (a != null) {
      r.addr = new Addr();
      r.addr.streetAddressLine = text(path(a, "streetAddressLine"));
      r.addr.streetName = text(path(a, "streetName"));
      r.addr.city = text(path(a, "city"));
      r.addr.postalCode = text(path(a, "postalCode"));
      r.addr.country = text(path(a, "country"));
    }
    return r;
  }

  private static void text(Element parent, String name, String value) {
    if (value != null)
      add(parent, name).setTextContent(value);
  }

  private static String text(Element e) {
    return e == null ? null : e.getTextContent();
  }

  private static String attr(Element e, String name) {
    return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
  }
}

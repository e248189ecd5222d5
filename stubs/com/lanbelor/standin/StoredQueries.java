/*
 * Stand-in for an IHE XDS.b registry, repository, responding gateway and DSUB broker; keeps what is submitted in memory.
 * This file: the ITI-18 / ITI-38 stored queries, evaluated over the in-memory registry by their parameters.
 */
package com.lanbelor.standin;

import static com.lanbelor.standin.Rim.*;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

final class StoredQueries {
  static final String FIND_DOCUMENTS = "urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d";
  static final String FIND_DOCUMENTS_BY_REFERENCE_ID = "urn:uuid:12941a89-e02e-4be5-967c-ce4bfc8fe492";
  static final String FIND_SUBMISSION_SETS = "urn:uuid:f26abbcb-ac74-4422-8a30-edb644bbc1a9";
  static final String GET_ALL = "urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3";
  static final String GET_DOCUMENTS = "urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4";
  static final String GET_ASSOCIATIONS = "urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155";
  static final String GET_DOCUMENTS_AND_ASSOCIATIONS = "urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a";
  static final String GET_SUBMISSION_SETS = "urn:uuid:51224314-5390-4169-9b91-b1980040715a";
  static final String GET_SUBMISSION_SET_AND_CONTENTS = "urn:uuid:e8e3cb2c-e39c-46b9-99e4-c12f57260b83";
  static final String GET_RELATED_DOCUMENTS = "urn:uuid:d90e5407-b356-4d91-a89f-873917b4b0e6";

  /** Code parameters of FindDocuments and the classification schemes they match. */
  private static final Map<String, String> CODE_PARAMETERS = Map.of(
      "$XDSDocumentEntryClassCode", "urn:uuid:41a5887f-8865-4c09-adf7-e362475b143a",
      "$XDSDocumentEntryTypeCode", "urn:uuid:f0306f51-975f-434e-a61c-c59651d9d19d",
      "$XDSDocumentEntryFormatCode", "urn:uuid:a09d5840-386c-46f2-b5ad-9c3699a4309d",
      "$XDSDocumentEntryPracticeSettingCode", "urn:uuid:cccf5598-8b07-4b77-a05e-ae952c785ead",
      "$XDSDocumentEntryHealthcareFacilityTypeCode", "urn:uuid:f33fb8ac-18af-42cc-ae0e-ed0b0bdb91e1",
      "$XDSDocumentEntryConfidentialityCode", "urn:uuid:f4f85eac-e6cb-4883-b524-f2705394840f",
      "$XDSDocumentEntryEventCodeList", "urn:uuid:2c6b8cb7-8b2a-4051-b291-b1ae6a575ef4");
  /** Time range parameters of FindDocuments and the slots they compare (From inclusive, To exclusive). */
  private static final Map<String, String> TIME_PARAMETERS = Map.of(
      "$XDSDocumentEntryCreationTime", "creationTime",
      "$XDSDocumentEntryServiceStartTime", "serviceStartTime",
      "$XDSDocumentEntryServiceStopTime", "serviceStopTime");

  private final RegistryStore store;

  StoredQueries(RegistryStore store) {
    this.store = store;
  }

  /** The entryUUIDs of the result of this rim:AdhocQuery, in registry order. */
  List<String> run(Element adhocQuery) throws XdsException {
    Map<String, List<List<String>>> p = parameters(adhocQuery);
    Set<String> result = new LinkedHashSet<>();
    String queryId = adhocQuery.getAttribute("id");
    switch (queryId) {
      case FIND_DOCUMENTS, FIND_DOCUMENTS_BY_REFERENCE_ID -> {
        String patient = single(p, "$XDSDocumentEntryPatientId", true);
        List<String> status = required(p, "$XDSDocumentEntryStatus");
        List<String> refs = FIND_DOCUMENTS_BY_REFERENCE_ID.equals(queryId)
            ? required(p, "$XDSDocumentEntryReferenceIdList") : null;
        // Only the patient, status, code and time filters and the reference id list narrow this
        // result. The $XDSDocumentEntryAuthorPerson and $XDSDocumentEntryType parameters, which an
        // XDS.b registry also filters on, are read by nothing here, so they never exclude a
        // document.
        for (Element d : store.all(Kind.DOCUMENT))
          if (patient.equals(externalId(d, DOC_PATIENT_ID)) && status.contains(d.getAttribute("status"))
              && matchesFilters(d, p) && (refs == null || slot(d, REFERENCE_ID_LIST).stream().anyMatch(refs::contains)))
            result.add(d.getAttribute("id"));
      }
      case FIND_SUBMISSION_SETS -> {
        String patient = single(p, "$XDSSubmissionSetPatientId", true);
        List<String> status = required(p, "$XDSSubmissionSetStatus");
        for (Element s : store.all(Kind.SUBMISSION_SET))
          if (patient.equals(externalId(s, SS_PATIENT_ID)) && status.contains(s.getAttribute("status")))
            result.add(s.getAttribute("id"));
      }
      case GET_ALL -> {
        String patient = single(p, "$patientId", true);
        addOfPatient(result, Kind.DOCUMENT, DOC_PATIENT_ID, patient, required(p, "$XDSDocumentEntryStatus"));
        addOfPatient(result, Kind.SUBMISSION_SET, SS_PATIENT_ID, patient, required(p, "$XDSSubmissionSetStatus"));
        addOfPatient(result, Kind.FOLDER, FOLDER_PATIENT_ID, patient, required(p, "$XDSFolderStatus"));
        // associations between them (also those of a submission set to a folder membership association)
        boolean added = true;
        while (added) {
          added = false;
          for (Element a : store.all(Kind.ASSOCIATION))
            if (result.contains(a.getAttribute("sourceObject")) && result.contains(a.getAttribute("targetObject")))
              added |= result.add(a.getAttribute("id"));
        }
      }
      case GET_DOCUMENTS -> result.addAll(documents(p, "$XDSDocumentEntryEntryUUID", "$XDSDocumentEntryUniqueId", false));
      case GET_DOCUMENTS_AND_ASSOCIATIONS -> {
        List<String> docs = documents(p, "$XDSDocumentEntryEntryUUID", "$XDSDocumentEntryUniqueId", false);
        result.addAll(docs);
        result.addAll(associations(docs, null));
      }
      case GET_ASSOCIATIONS -> result.addAll(associations(required(p, "$uuid"), null));
      case GET_SUBMISSION_SETS -> {
        List<String> sets = new ArrayList<>(), associations = new ArrayList<>();
        for (String a : associations(required(p, "$uuid"), HAS_MEMBER)) {
          Element assoc = store.get(a);
          String source = assoc.getAttribute("sourceObject");
          if (required(p, "$uuid").contains(assoc.getAttribute("targetObject"))
              && store.kind(source) == Kind.SUBMISSION_SET) {
            sets.add(source);
            associations.add(a);
          }
        }
        result.addAll(sets);
        result.addAll(associations);
      }
      case GET_RELATED_DOCUMENTS -> {
        String doc = documents(p, "$XDSDocumentEntryEntryUUID", "$XDSDocumentEntryUniqueId", true).stream()
            .findFirst().orElse(null);
        List<String> types = required(p, "$AssociationTypes");
        if (doc == null)
          break;
        List<String> related = new ArrayList<>(), associations = new ArrayList<>();
        for (String a : associations(List.of(doc), null)) {
          Element assoc = store.get(a);
          String other = doc.equals(assoc.getAttribute("sourceObject")) ? assoc.getAttribute("targetObject")
              : assoc.getAttribute("sourceObject");
          if (types.contains(assoc.getAttribute("associationType")) && store.kind(other) == Kind.DOCUMENT) {
            related.add(other);
            associations.add(a);
          }
        }
        if (!associations.isEmpty()) {
          result.add(doc);
          result.addAll(related);
          result.addAll(associations);
        }
      }
      // Only the submission set id or uniqueId selects here. The optional
      // $XDSDocumentEntryFormatCode and $XDSDocumentEntryConfidentialityCode filters, which an
      // XDS.b registry applies to the documents it returns, are ignored, so every existing
      // HasMember target comes back.
      case GET_SUBMISSION_SET_AND_CONTENTS -> {
        String set = submissionSet(p);
        if (set == null)
          break;
        result.add(set);
        List<String> members = new ArrayList<>(), associations = new ArrayList<>();
        for (Element a : store.all(Kind.ASSOCIATION))
          if (set.equals(a.getAttribute("sourceObject")) && HAS_MEMBER.equals(a.getAttribute("associationType"))
              && store.get(a.getAttribute("targetObject")) != null) {
            members.add(a.getAttribute("targetObject"));
            associations.add(a.getAttribute("id"));
          }
        result.addAll(members);
        result.addAll(associations);
      }
      default -> throw new XdsException("XDSUnknownStoredQuery", "unknown stored query " + queryId);
    }
    return new ArrayList<>(result);
  }

  private void addOfPatient(Set<String> result, Kind kind, String patientScheme, String patient, List<String> status) {
    for (Element e : store.all(kind))
      if (patient.equals(externalId(e, patientScheme)) && status.contains(e.getAttribute("status")))
        result.add(e.getAttribute("id"));
  }

  /** The associations (of this type, any when null) with one of the ids as source or target. */
  private List<String> associations(List<String> ids, String type) {
    List<String> out = new ArrayList<>();
    for (Element a : store.all(Kind.ASSOCIATION))
      if ((type == null || type.equals(a.getAttribute("associationType")))
          && (ids.contains(a.getAttribute("sourceObject")) || ids.contains(a.getAttribute("targetObject"))))
        out.add(a.getAttribute("id"));
    return out;
  }

  /** The documents named by entryUUID or by uniqueId (exactly one of the two parameters). */
  private List<String> documents(Map<String, List<List<String>>> p, String uuidParameter, String uniqueIdParameter,
      boolean single) throws XdsException {
    List<String> uuids = all(p, uuidParameter), uniqueIds = all(p, uniqueIdParameter);
    if (uuids.isEmpty() == uniqueIds.isEmpty())
      throw uuids.isEmpty() ? new XdsException("XDSStoredQueryMissingParam", uuidParameter + " or " + uniqueIdParameter)
          : new XdsException("XDSStoredQueryParamNumber", "both " + uuidParameter + " and " + uniqueIdParameter);
    if (single && uuids.size() + uniqueIds.size() > 1)
      throw new XdsException("XDSStoredQueryParamNumber", "more than one value of " + uuidParameter + "/" + uniqueIdParameter);
    List<String> out = new ArrayList<>();
    for (Element d : store.all(Kind.DOCUMENT))
      if (uuids.contains(d.getAttribute("id")) || uniqueIds.contains(externalId(d, DOC_UNIQUE_ID)))
        out.add(d.getAttribute("id"));
    return out;
  }

  private String submissionSet(Map<String, List<List<String>>> p) throws XdsException {
    String uuid = single(p, "$XDSSubmissionSetEntryUUID", false), uniqueId = single(p, "$XDSSubmissionSetUniqueId", false);
    if ((uuid == null) == (uniqueId == null))
      throw uuid == null ? new XdsException("XDSStoredQueryMissingParam", "$XDSSubmissionSetEntryUUID or $XDSSubmissionSetUniqueId")
          : new XdsException("XDSStoredQueryParamNumber", "both $XDSSubmissionSetEntryUUID and $XDSSubmissionSetUniqueId");
    for (Element s : store.all(Kind.SUBMISSION_SET))
      if (s.getAttribute("id").equals(uuid) || uniqueId != null && uniqueId.equals(externalId(s, SS_UNIQUE_ID)))
        return s.getAttribute("id");
    return null;
  }

  /** The optional code and time filters of FindDocuments. */
  private static boolean matchesFilters(Element doc, Map<String, List<List<String>>> p) {
    for (Map.Entry<String, String> c : CODE_PARAMETERS.entrySet()) {
      List<List<String>> values = p.get(c.getKey());
      if (values == null)
        continue;
      if (c.getKey().equals("$XDSDocumentEntryEventCodeList")) {
        // each rim:Value is a list that must match (AND), a match within one list is enough (OR)
        for (List<String> codes : values)
          if (!hasCode(doc, c.getValue(), codes))
            return false;
      } else if (!hasCode(doc, c.getValue(), values.stream().flatMap(List::stream).toList()))
        return false;
    }
    for (Map.Entry<String, String> t : TIME_PARAMETERS.entrySet()) {
      String from = first(p, t.getKey() + "From"), to = first(p, t.getKey() + "To");
      if (from == null && to == null)
        continue;
      String time = firstSlot(doc, t.getValue());
      if (time == null || from != null && compareTime(time, from) < 0 || to != null && compareTime(time, to) >= 0)
        return false;
    }
    return true;
  }

  /** Whether one of the object's classifications of this scheme is one of the codes ('code^^scheme', empty scheme = any). */
  private static boolean hasCode(Element obj, String classificationScheme, List<String> codes) {
    for (Element c : children(obj, RIM, "Classification")) {
      if (!classificationScheme.equals(c.getAttribute("classificationScheme")))
        continue;
      String code = c.getAttribute("nodeRepresentation"), scheme = firstSlot(c, "codingScheme");
      for (String wanted : codes) {
        int sep = wanted.indexOf("^^");
        String wantedCode = sep < 0 ? wanted : wanted.substring(0, sep);
        String wantedScheme = sep < 0 ? "" : wanted.substring(sep + 2);
        if (wantedCode.equals(code) && (wantedScheme.isEmpty() || wantedScheme.equals(scheme)))
          return true;
      }
    }
    return false;
  }

  /** Compares HL7 DTM times on their common precision. */
  private static int compareTime(String a, String b) {
    int n = Math.min(a.length(), b.length());
    return a.substring(0, n).compareTo(b.substring(0, n));
  }

  // ---- parameters: slot name -> one list of items per rim:Value

  private static Map<String, List<List<String>>> parameters(Element adhocQuery) {
    Map<String, List<List<String>>> p = new LinkedHashMap<>();
    for (Element s : children(adhocQuery, RIM, "Slot")) {
      List<List<String>> values = p.computeIfAbsent(s.getAttribute("name"), k -> new ArrayList<>());
      Element valueList = child(s, RIM, "ValueList");
      for (Element v : valueList == null ? List.<Element>of() : children(valueList, RIM, "Value"))
        values.add(parseValue(v.getTextContent()));
    }
    return p;
  }

  /** 'a' or ('a','b') or 123 or (1,2): the items, unquoted. */
  static List<String> parseValue(String value) {
    String v = value.trim();
    if (v.startsWith("(") && v.endsWith(")"))
      v = v.substring(1, v.length() - 1);
    List<String> items = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < v.length(); i++) {
      char ch = v.charAt(i);
      if (ch == '\'') {
        if (quoted && i + 1 < v.length() && v.charAt(i + 1) == '\'') {
          cur.append('\'');
          i++;
        } else
          quoted = !quoted;
      } else if (ch == ',' && !quoted) {
        items.add(cur.toString().trim());
        cur.setLength(0);
      } else
        cur.append(ch);
    }
    if (!cur.toString().isBlank() || !items.isEmpty())
      items.add(cur.toString().trim());
    return items;
  }

  private static List<String> all(Map<String, List<List<String>>> p, String name) {
    return p.getOrDefault(name, List.of()).stream().flatMap(List::stream).toList();
  }

  private static String first(Map<String, List<List<String>>> p, String name) {
    List<String> v = all(p, name);
    return v.isEmpty() ? null : v.get(0);
  }

  private static List<String> required(Map<String, List<List<String>>> p, String name) throws XdsException {
    List<String> v = all(p, name);
    if (v.isEmpty())
      throw new XdsException("XDSStoredQueryMissingParam", "required parameter " + name + " is missing");
    return v;
  }

  private static String single(Map<String, List<List<String>>> p, String name, boolean required) throws XdsException {
    List<String> v = all(p, name);
    if (v.size() > 1)
      throw new XdsException("XDSStoredQueryParamNumber", name + " takes one value, has " + v.size());
    if (v.isEmpty() && required)
      throw new XdsException("XDSStoredQueryMissingParam", "required parameter " + name + " is missing");
    return v.isEmpty() ? null : v.get(0);
  }
}

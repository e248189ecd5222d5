/*
 * Stand-in for an IHE XDS.b registry, repository, responding gateway and DSUB broker; keeps what is submitted in memory.
 * This file: the in-memory registry (objects by entryUUID) and repository (document bytes by uniqueId), with
 * ITI-41 provide-and-register, ITI-42 register, ITI-57 update and ITI-62 delete.
 */
package com.lanbelor.standin;

import static com.lanbelor.standin.Rim.*;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class RegistryStore {
  /** Document bytes and mime type, as the repository keeps them. */
  record Content(byte[] bytes, String mimeType) {
  }

  private static final Set<String> REFERENCE_ATTRIBUTES =
      Set.of("id", "lid", "classifiedObject", "registryObject", "sourceObject", "targetObject");

  private final Document doc = newDocument();
  /** Top-level registry objects by entryUUID, in submission order. */
  final Map<String, Element> objects = new LinkedHashMap<>();
  final Map<String, Kind> kinds = new HashMap<>();
  /** Repository content by document uniqueId. */
  final Map<String, Content> contents = new HashMap<>();

  Element get(String id) {
    return objects.get(id);
  }

  Kind kind(String id) {
    return kinds.get(id);
  }

  List<Element> all(Kind kind) {
    List<Element> out = new ArrayList<>();
    objects.forEach((id, e) -> {
      if (kinds.get(id) == kind)
        out.add(e);
    });
    return out;
  }

  /** ITI-41: takes the documents (attachments by cid or inline Base64), adds hash/size/repositoryUniqueId, registers. */
  List<Err> provideAndRegister(Element request, Map<String, byte[]> attachments, String repositoryUniqueId) {
    List<Err> errors = new ArrayList<>();
    Element sor = child(request, LCM, "SubmitObjectsRequest");
    if (sor == null)
      return List.of(new Err("XDSRepositoryMetadataError", "no lcm:SubmitObjectsRequest", null));
    Map<String, byte[]> documents = new LinkedHashMap<>();
    for (Element d : children(request, XDSB, "Document")) {
      Element include = child(d, XOP, "Include");
      byte[] bytes;
      if (include != null) {
        String cid = include.getAttribute("href").replaceFirst("^cid:", "");
        bytes = attachments.get(java.net.URLDecoder.decode(cid, java.nio.charset.StandardCharsets.UTF_8));
        if (bytes == null)
          bytes = attachments.get(cid);
        if (bytes == null) {
          errors.add(new Err("XDSMissingDocument", "no attachment " + include.getAttribute("href"), d.getAttribute("id")));
          continue;
        }
      } else {
        bytes = Base64.getMimeDecoder().decode(d.getTextContent().trim());
      }
      documents.put(d.getAttribute("id"), bytes);
    }
    Element copy = (Element) doc.importNode(sor, true);
    Map<String, Content> newContents = new HashMap<>();
    Element list = child(copy, RIM, "RegistryObjectList");
    for (Element eo : list == null ? List.<Element>of() : children(list, RIM, "ExtrinsicObject")) {
      String id = eo.getAttribute("id");
      byte[] bytes = documents.remove(id);
      if (bytes == null) {
        if (errors.stream().noneMatch(e -> id.equals(e.location())))
          errors.add(new Err("XDSMissingDocument", "no xdsb:Document for the document entry", id));
        continue;
      }
      String hash = sha1(bytes);
      String given = firstSlot(eo, "hash");
      if (given != null && !given.equalsIgnoreCase(hash))
        errors.add(new Err("XDSRepositoryMetadataError", "hash " + given + " given, document has " + hash, id));
      String size = firstSlot(eo, "size");
      if (size != null && !size.equals(String.valueOf(bytes.length)))
        errors.add(new Err("XDSRepositoryMetadataError", "size " + size + " given, document has " + bytes.length, id));
      setSlot(eo, "hash", hash);
      setSlot(eo, "size", String.valueOf(bytes.length));
      setSlot(eo, "repositoryUniqueId", repositoryUniqueId);
      String uniqueId = externalId(eo, DOC_UNIQUE_ID);
      if (uniqueId != null)
        newContents.put(uniqueId, new Content(bytes, eo.getAttribute("mimeType")));
    }
    for (String id : documents.keySet())
      errors.add(new Err("XDSMissingDocumentMetadata", "xdsb:Document without document entry", id));
    if (!errors.isEmpty())
      return errors;
    return register(copy, false, newContents);
  }

  /** ITI-42 (update false) and ITI-57 (update true): all or nothing; returns the errors. */
  List<Err> register(Element submitObjectsRequest, boolean update, Map<String, Content> newContents) {
    Element sor = submitObjectsRequest.getOwnerDocument() == doc ? submitObjectsRequest
        : (Element) doc.importNode(submitObjectsRequest, true);
    Element list = child(sor, RIM, "RegistryObjectList");
    if (list == null)
      return List.of(new Err("XDSRegistryMetadataError", "no rim:RegistryObjectList", null));
    replaceSymbolicIds(list);

    List<Element> submitted = new ArrayList<>();
    Map<String, Kind> newKinds = new HashMap<>();
    Map<String, Element> byId = new HashMap<>();
    for (Element e : children(list, null, null)) {
      Kind k = switch (e.getLocalName()) {
        case "ExtrinsicObject" -> Kind.DOCUMENT;
        case "RegistryPackage" -> packageKind(e, list);
        case "Association" -> Kind.ASSOCIATION;
        case "Classification" -> Kind.CLASSIFICATION;
        default -> null; // ObjectRef etc.: references only
      };
      if (k != null) {
        submitted.add(e);
        newKinds.put(e.getAttribute("id"), k);
        byId.put(e.getAttribute("id"), e);
      }
    }

    // Only the rules below are checked. An XDS.b registry also rejects entries that lack required
    // metadata such as classCode, typeCode, formatCode or creationTime; here they register.
    List<Err> errors = new ArrayList<>();
    Element ss = null;
    // With several submission sets the last one is taken and no error is raised. XDS requires
    // exactly one submission set per submission.
    for (Element e : submitted)
      if (newKinds.get(e.getAttribute("id")) == Kind.SUBMISSION_SET)
        ss = e;
    if (ss == null)
      errors.add(new Err("XDSRegistryMetadataError", "no submission set in the submission", null));
    String ssPatient = ss == null ? null : externalId(ss, SS_PATIENT_ID);
    Map<String, String> uniqueIdsInMessage = new HashMap<>();
    for (Element e : submitted) {
      String id = e.getAttribute("id");
      Kind k = newKinds.get(id);
      if (objects.containsKey(id))
        errors.add(new Err("XDSRegistryMetadataError", "entryUUID already in the registry", id));
      if (k == Kind.DOCUMENT || k == Kind.FOLDER) {
        String patient = externalId(e, k == Kind.DOCUMENT ? DOC_PATIENT_ID : FOLDER_PATIENT_ID);
        if (ss != null && (patient == null || !patient.equals(ssPatient)))
          errors.add(new Err("XDSPatientIdDoesNotMatch",
              "patientId " + patient + " differs from the submission set's " + ssPatient, id));
      }
      if (k == Kind.DOCUMENT) {
        String uniqueId = externalId(e, DOC_UNIQUE_ID);
        if (uniqueId == null) {
          errors.add(new Err("XDSRegistryMetadataError", "document entry without uniqueId", id));
          continue;
        }
        if (uniqueIdsInMessage.put(uniqueId, id) != null)
          errors.add(new Err("XDSRegistryDuplicateUniqueIdInMessage", "uniqueId " + uniqueId + " twice", id));
        for (Element old : all(Kind.DOCUMENT)) {
          if (!uniqueId.equals(externalId(old, DOC_UNIQUE_ID)) || update && lid(old).equals(lid(e)))
            continue;
          String oldHash = firstSlot(old, "hash"), newHash = firstSlot(e, "hash");
          if (oldHash != null && newHash != null && !oldHash.equalsIgnoreCase(newHash))
            errors.add(new Err("XDSNonIdenticalHash", "uniqueId " + uniqueId + " is registered with another hash", id));
          else
            errors.add(new Err("XDSDuplicateUniqueIdInRegistry", "uniqueId " + uniqueId + " is already registered", id));
        }
      }
      if (k == Kind.ASSOCIATION) {
        String type = e.getAttribute("associationType");
        for (String end : new String[] { e.getAttribute("sourceObject"), e.getAttribute("targetObject") })
          if (!byId.containsKey(end) && !objects.containsKey(end))
            errors.add(new Err("UnresolvedReferenceException", type + ": unknown object " + end, id));
        String target = e.getAttribute("targetObject");
        boolean changesTarget = RPLC.equals(type) || XFRM_RPLC.equals(type) || UPDATE_STATUS.equals(type);
        if (changesTarget && !objects.containsKey(target) && byId.containsKey(target))
          errors.add(new Err("UnresolvedReferenceException", type + ": " + target + " is not a registered object", id));
        if ((RPLC.equals(type) || XFRM_RPLC.equals(type)) && objects.containsKey(target)) {
          if (kinds.get(target) != Kind.DOCUMENT || !APPROVED.equals(objects.get(target).getAttribute("status")))
            errors.add(new Err("XDSRegistryMetadataError", "replaced object " + target + " is no approved document", id));
        }
        if (UPDATE_STATUS.equals(type) && objects.containsKey(target)) {
          String original = firstSlot(e, "OriginalStatus");
          if (original != null && !original.equals(objects.get(target).getAttribute("status")))
            errors.add(new Err("XDSMetadataUpdateError", "status of " + target + " is not " + original, id));
          if (firstSlot(e, "NewStatus") == null)
            errors.add(new Err("XDSMetadataUpdateError", "no NewStatus slot", id));
        }
      }
    }
    if (!errors.isEmpty())
      return errors;

    // apply
    for (Element e : submitted) {
      String id = e.getAttribute("id");
      Kind k = newKinds.get(id);
      if (k != Kind.CLASSIFICATION)
        e.setAttribute("status", APPROVED);
      // An update deprecates every approved entry with the same lid. It neither checks a
      // PreviousVersion slot nor assigns a version number, both of which an ITI-57 registry does,
      // and such a registry rejects a stale PreviousVersion.
      if (k == Kind.DOCUMENT && update)
        for (Element old : all(Kind.DOCUMENT))
          if (lid(old).equals(lid(e)) && APPROVED.equals(old.getAttribute("status")))
            old.setAttribute("status", DEPRECATED);
      objects.put(id, e);
      kinds.put(id, k);
    }
    for (Element e : submitted) {
      Kind k = newKinds.get(e.getAttribute("id"));
      if (k == Kind.CLASSIFICATION) {
        Element classified = objects.get(e.getAttribute("classifiedObject"));
        if (classified != null)
          nestClassification(classified, e);
      } else if (k == Kind.ASSOCIATION) {
        String type = e.getAttribute("associationType");
        Element target = objects.get(e.getAttribute("targetObject"));
        if (RPLC.equals(type) || XFRM_RPLC.equals(type))
          target.setAttribute("status", DEPRECATED);
        else if (UPDATE_STATUS.equals(type))
          target.setAttribute("status", firstSlot(e, "NewStatus"));
      }
    }
    if (newContents != null)
      contents.putAll(newContents);
    return List.of();
  }

  /** ITI-62: removes the referenced objects (all or nothing). */
  List<Err> delete(Element removeObjectsRequest) {
    List<String> ids = new ArrayList<>();
    Element refList = child(removeObjectsRequest, RIM, "ObjectRefList");
    if (refList != null)
      for (Element ref : children(refList, RIM, "ObjectRef"))
        ids.add(ref.getAttribute("id"));
    List<Err> errors = new ArrayList<>();
    if (ids.isEmpty())
      errors.add(new Err("XDSRegistryMetadataError", "no rim:ObjectRef to remove", null));
    for (String id : ids)
      if (!objects.containsKey(id))
        errors.add(new Err("UnresolvedReferenceException", "unknown object", id));
    if (!errors.isEmpty())
      return errors;
    // Associations that point to a removed object stay in the registry, and its repository content
    // stays in contents. ITI-62 instead refuses to remove an object still referenced by an
    // association that is not removed with it.
    for (String id : ids) {
      objects.remove(id);
      kinds.remove(id);
    }
    objects.entrySet().removeIf(o -> kinds.get(o.getKey()) == Kind.CLASSIFICATION
        && ids.contains(o.getValue().getAttribute("classifiedObject")));
    kinds.keySet().retainAll(objects.keySet());
    return List.of();
  }

  /** A registry package is a submission set or folder by its classification (nested or in the same list). */
  private static Kind packageKind(Element pkg, Element list) {
    List<Element> classifications = new ArrayList<>(children(pkg, RIM, "Classification"));
    for (Element c : children(list, RIM, "Classification"))
      if (pkg.getAttribute("id").equals(c.getAttribute("classifiedObject")))
        classifications.add(c);
    for (Element c : classifications) {
      if (SUBMISSION_SET_NODE.equals(c.getAttribute("classificationNode")))
        return Kind.SUBMISSION_SET;
      if (FOLDER_NODE.equals(c.getAttribute("classificationNode")))
        return Kind.FOLDER;
    }
    // an unclassified package: a submission set if it has a submission set patient id, else a folder
    return externalId(pkg, SS_PATIENT_ID) != null ? Kind.SUBMISSION_SET : Kind.FOLDER;
  }

  /** Replaces every id not starting with urn:uuid: by a new urn:uuid, also where it is referenced. */
  private static void replaceSymbolicIds(Element list) {
    Map<String, String> map = new HashMap<>();
    NodeList all = list.getElementsByTagNameNS("*", "*");
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      String id = e.getAttribute("id");
      if (!id.isEmpty() && !id.startsWith("urn:uuid:") && !"ObjectRef".equals(e.getLocalName()))
        map.putIfAbsent(id, "urn:uuid:" + UUID.randomUUID());
    }
    if (map.isEmpty())
      return;
    for (int i = 0; i < all.getLength(); i++) {
      Element e = (Element) all.item(i);
      for (String name : REFERENCE_ATTRIBUTES) {
        Attr a = e.getAttributeNode(name);
        if (a != null && map.containsKey(a.getValue()))
          a.setValue(map.get(a.getValue()));
      }
    }
  }

  static String sha1(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * For each submitted document of MIME type application/dicom that carries a study instance UID
 * reference id, asks the registry (through the query endpoint read in classLoaded) for approved
 * documents with that reference id. From the first match it takes the own-document set id,
 * rebuilds the submitted document's reference id list with that set id first, and appends an RPLC
 * association from the submitted document to the matched one. classLoaded must run before
 * executeSubmitRq, because the query endpoint comes from regWse. If any document was changed, the
 * SOAP request is saved and the submit parser renewed after the loop, and the handler returns
 * CONTINUE unless it throws.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.XdsSubmitRqHandler;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.StoredQueryArgument;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Looks up an already registered DICOM document with the same study instance UID
 * and, if found, takes over its own-document set id and adds an RPLC association
 * from the submitted document to the stored one.
 */
public class XdsIFindReplaceDocumentByStyUID extends XdsSubmitRqHandler {

    /**
     * Registry query endpoint set in classLoaded; executeSubmitRq builds each query endpoint and
     * its assertion elements from it.
     */
    private WSE regWse = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        // wse for registry reference
        this.regWse = handler().filter().wsEndoint("query");
        // Failing here stops the handler from loading, so executeSubmitRq never runs with a null
        // endpoint.
        if (this.regWse == null)
            throw new CodeSystemException(this.getClass().getName() + ": Can't read registry query WSE cfg.");
        new STLSoapSysOut().info(this.getClass() + " classLoaded");
    }

    @Override
    protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance transaction) throws SException {
        transaction.stl().debug("XdsIFindReplaceDocumentByStyUID");
        try {
            XdsDocs documents = transaction.submitRequestParser().getDocs();
            // Becomes true once any document's reference id list is rewritten, and decides whether
            // the SOAP message is saved after the loop.
            boolean metadataChanged = false;
            for (XdsDoc document : documents) {
                String mimeType = (String) XdsDoc.T_MimeType.read(document, true).value();
                // Documents of any other MIME type pass through unchanged.
                if (!mimeType.equals("application/dicom"))
                    continue;
                String patientID = (String) XdsDoc.T_PatId.read(document, true).value();
                // The study UID entry is looked up with the "UID" spelling first and, if absent or
                // empty, with the "Uid" spelling.
                String refIDValue = document.getRefIdListValue("urn:ihe:iti:xds:2016:studyInstanceUID", false, transaction.stl(), 5);
                if (refIDValue == null || refIDValue.length() == 0)
                    refIDValue = document.getRefIdListValue("urn:ihe:iti:xds:2016:studyInstanceUid", false, transaction.stl(), 5);
                if (refIDValue == null || refIDValue.length() == 0) {
                    transaction.stl().info(
                            "No refidList entry for 'urn:ihe:iti:xds:2016:studyInstanceUID/urn:ihe:iti:xds:2016:studyInstanceUid found, do nothing.");
                    continue;
                }
                // Both spellings of the value are queried, so a value containing
                // "studyInstanceUID" gives one "Uid" variant and itself, and a stored document
                // matches whichever spelling it was registered with.
                String[] referenceIdList = { refIDValue.replaceAll("studyInstanceUID", "studyInstanceUid"), refIDValue.replaceAll("studyInstanceUid", "studyInstanceUID") };
                StoredQueryArgument referenceIdListArg = new StoredQueryArgument("XDSDocumentEntryReferenceIdList", referenceIdList);
                // Only documents with Approved status are considered.
                String[] status = new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" };
                XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(this.regWse, transaction.assertionElements4WSE(this.regWse)),
                        transaction.stl());
                XdsAuditParameter auditParams = null;
                // Only patient id, reference id list and status narrow the search; the audit
                // parameter is null and every other filter is left unset.
                List<DocumentItem> documentsL = query.findDocumentsByReferenceId(auditParams, patientID, referenceIdListArg, null, null, null,
                        null, null, null, null, null, null, null, null, status, null,
                        null, null);
                if (documentsL == null || documentsL.size() == 0) {
                    transaction.stl().info("No already stored document with refIdList [" + refIDValue + "] found, do nothing.");
                    continue;
                }
                // When several stored documents share the study UID, only the first one returned
                // is used.
                DocumentItem item = documentsL.get(0);
                String oldDocUUID = item.getUUID();
                List<String> refIDL = item.getReferenceIdList();
                // The set id entry is matched case-insensitively as a substring of each stored
                // reference id, and findAny takes one if several match.
                String setID = refIDL.stream().filter(value -> (value
                        .toLowerCase().indexOf("urn:elga:iti:xds:2014:ownDocument_setId".toLowerCase()) != -1))
                        .findAny().orElse(null);
                if (setID == null || setID.length() == 0) {
                    transaction.stl().info("Found Document [" + oldDocUUID + "] withoud refIdList Entry [urn:elga:iti:xds:2014:ownDocument_setId], do nothing.");
                    continue;
                }
                // The current list is read before the slot is removed so its other entries can be
                // re-added after the new set id.
                XdsValueStringList refIdList = XdsDoc.T_RefIdList.read(document, false);
                document.removeSlot(XdsDoc.T_RefIdList, transaction.stl());
                document.addSlotValue(XdsDoc.T_RefIdList, setID, transaction.stl());
                transaction.stl().info("set new [urn:elga:iti:xds:2014:ownDocument_setId] in refID [" + setID + "]");
                // Old entries are copied back in their order except those containing the set id
                // urn in this exact case, so the document keeps the stored document's set id
                // instead of its own.
                for (String value : (List<String>) (List) refIdList.value()) {
                    if (value.indexOf("urn:elga:iti:xds:2014:ownDocument_setId") != -1)
                        continue;
                    document.addSlotValue(XdsDoc.T_RefIdList, value, transaction.stl());
                    transaction.stl().info("set refIDValues  [" + value + "]");
                }
                // Drops the document's cached reference id tag and slot cache so they no longer
                // hold the list from before the edit.
                document.getTagMap().remove(XdsDoc.T_RefIdList.getId());
                document.getSlots_cache().clear();
                metadataChanged = true;
                String newDocUUID = document.getUUID(true);
                // The association's source is the submitted document's UUID and its target is the
                // stored document's UUID.
                createAssociation(transaction, newDocUUID, oldDocUUID);
            }
            transaction.stl().info("metadataChanged: " + metadataChanged);
            if (metadataChanged)
                try {
                    // Saving writes the DOM edits into the SOAP message, and renewing the parser
                    // makes later handlers read the edited metadata.
                    transaction.data().soapRqMessage().saveChanges();
                    transaction.renewSubmitRqParser();
                    transaction.stl().trace("saveChanges on soapRqMessage done");
                } catch (Exception e) {
                    throw new SException(SExceptionInfoXDS.UnexpectedError,
                            "Error saving soapRqMessage for metadata changes.",
                            transaction.actHandlerExecuted().buildCfgHierarchyInfo(), e);
                }
        } catch (Exception e) {
            // Any failure during lookup or rewriting, including the save error above, surfaces as
            // an UnexpectedError SException with the handler's configuration hierarchy.
            throw new SException(SExceptionInfoXDS.UnexpectedError,
                    "Error cleaning Dicom Dataset (" + e.getMessage() + ")",
                    transaction.actHandlerExecuted().buildCfgHierarchyInfo(), e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Builds an ebRIM Association element of type RPLC and appends it as the last child of the
     * parent node of the first submitted document, taken as the registry object list.
     */
    private void createAssociation(XdsTransactionInstance transaction, String newDocUUID, String oldDocUUID)
            throws SException {
        XdsDoc document = (XdsDoc) transaction.submitRequestParser().getDocs().get(0);
        Element parentRegistryObjectList = (Element) document.getXmlRef().getParentNode();
        transaction.stl().debug("Create document-submissionSet association");
        Element association = parentRegistryObjectList.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0",
                "Association");
        association.setAttribute("associationType", "urn:ihe:iti:2007:AssociationType:RPLC");
        association.setAttribute("objectType", "urn:oasis:names:tc:ebxml-regrep:ObjectType:RegistryObject:Association");
        // The id is the fixed prefix plus the new UUID, so a document urn:uuid:1234 gives
        // myassoc_10_urn:uuid:1234.
        association.setAttribute("id", "myassoc_10_" + newDocUUID);
        association.setAttribute("sourceObject", newDocUUID);
        association.setAttribute("targetObject", oldDocUUID);
        transaction.stl().debug("created association to xml");
        parentRegistryObjectList.appendChild(association);
    }
}

/*
 * For each document in an XDS submission request, sets or removes the SOO flag slot
 * (T_MDRElgaSOOFlag) so it matches the document that the new one replaces. execute walks the docs
 * from the transaction's submit request parser. A doc that already has a non-blank flag is skipped
 * unless overwriteAlreadyExistingSlot is set. Otherwise the value comes either from a cached test
 * string (mock) or from _getSOOFromParentDoc, which follows the first RPLC association and queries
 * the local community registry for its target. If any doc changed, the SOAP request is saved and
 * the parser is rebuilt, and the request body is then logged; classLoaded must run first to read
 * both settings.
 */
package com.lanbelor.xds.handler.soo;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSOO;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public final class XdsFetchParentSOOStatusSlot extends XdsHandler {

    /**
     * Cache key read in mock mode; the cached object is cast to String, so it must hold a string
     * or be absent.
     */
    public static final String XdsFetchParentSOOStatusSlotData = "XdsFetchParentSOOStatusSlotData";
    /**
     * Defaults to true; when false, a doc whose flag slot is already non-blank keeps it and no
     * lookup is done.
     */
    private boolean overwriteAlreadyExistingSlot = true;
    /**
     * When true, no registry query is made and the same cached string is applied to every doc.
     */
    private boolean mock = false;


    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        // A missing attribute falls back to the defaults given here, matching the field
        // initialisers.
        overwriteAlreadyExistingSlot = handler().getAttrValBool("overwriteAlreadyExistingSlot", true);
        mock = handler().getAttrValBool("mock", false);
    }

    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {

       XdsSubmitRqParser parser = trans.submitRequestParser();
        XdsDocs docs = parser.getDocs();
        trans.stl().info("got '" + docs.size() + "' docs to check the SOO Flag");
        boolean metadataChanged = false;
        XdsDoc doc;   

        for (Iterator it = docs.iterator(); it.hasNext();) {
            doc = (XdsDoc) it.next();
            try {
                XdsValueString uniqueID = XdsDoc.T_UniqueID.getXValue(doc);
                XdsValueString mdrElgaSOO = XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);

                // Blank means null, a null value, or whitespace only; a slot holding "  " counts
                // as absent and is always fetched again.
                if ((mdrElgaSOO != null) && (mdrElgaSOO.value() != null) && (((String) mdrElgaSOO.value()).trim().length() > 0)) {
                    trans.stl().info(" Doc [" + (String) uniqueID.value() + "] contains "+XdsDoc.T_MDRElgaSOOFlag.getId() + " Slot with value [" + (String) mdrElgaSOO.value() + "] and overwriteAlreadyExistingSlot is [" + overwriteAlreadyExistingSlot+ "]");
                    // This is the only point where a doc is skipped before its value is fetched.
                    if (!overwriteAlreadyExistingSlot) continue;
                }
                //get value from parent Doc
                mdrElgaSOO = null;
                // If the cache has no entry, the value is null and the slot is removed below, as
                // with a missing parent.
                if (this.mock) {
                    String testJsonData = (String) trans.service().getCachedObject(XdsFetchParentSOOStatusSlotData);
                    mdrElgaSOO = new XdsValueString(testJsonData);
                } else {
                    mdrElgaSOO = _getSOOFromParentDoc(parser, doc, trans);
                }

                // A null or blank result removes the flag, so a new doc never keeps a flag that
                // its replaced doc does not carry.
                if ((mdrElgaSOO == null) || (mdrElgaSOO.value() == null) || (((String) mdrElgaSOO.value()).trim().length() == 0)) {
                    //no parent document found or no SOO value found
                    trans.stl().info("NO releated Doc found. Remove slot from new Dokument with uniqueID [" + uniqueID+ "].");
                    doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
                    // The slot cache is cleared after each edit so that later reads see the
                    // changed slots and not stale cached ones.
                    doc.getSlots_cache().clear();
                    metadataChanged = true;
                    continue;
                } else {
                    trans.stl().info(" releated Doc contains Slot " +XdsDoc.T_MDRElgaSOOFlag.getId() + " with value [" + (String) mdrElgaSOO.value() + "]. Add slot to new Dokument with uniqueID [" + uniqueID + "].");
                    // The old slot is removed before the new one is added, so the doc ends up with
                    // exactly one flag slot.
                    doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
                    doc.addSlot(XdsDoc.T_MDRElgaSOOFlag.getId(), (String) mdrElgaSOO.value());
                    doc.getSlots_cache().clear();
                    metadataChanged = true;
                }
            }
            catch (Exception e) {
                // Any failure, including an SException thrown by the lookup, stops the loop at
                // this doc, and the save step below is not reached.
                throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Error can't fetch parent Document for doc ["+doc.getId()+"]", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
            }
        }
        if (metadataChanged) {
            try {
                // saveChanges writes the edited DOM into the message; renewing the parser
                // afterwards lets later handlers read the updated metadata.
                trans.data().soapRqMessage().saveChanges();
                trans.renewSubmitRqParser();
                trans.stl().trace("saveChanges on soapRqMessage done");
            }
            catch (Exception e) {
                throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
            }
        }
        try {
            // The request body is logged at debug level whether or not anything changed.
            trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(trans.data().soapRqMessage().getSOAPBody(), "Encounter"));
        }
        catch (SOAPException e) {
            throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
        }

        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Returns null when the doc has no RPLC association, throws when the registry response lacks
     * the target doc, and otherwise returns the target doc's flag slot value as read by getXValue.
     */
    private XdsValueString _getSOOFromParentDoc(XdsSubmitRqParser parser, XdsDoc mainDoc, XdsTransactionInstance trans) throws Exception {

        String patID = (String) XdsDoc.T_PatId.read(mainDoc, true).value();
        String mainDocUUID = (String) XdsDoc.T_ID.read(mainDoc, true).value();


        // Finds RPLC associations tied to this doc's id; when several exist, only the first is
        // used.
        List<XdsAssoc> replcs = parser.getAssocWithType("RPLC", mainDocUUID, null);
        if ((replcs == null) || (replcs.size() == 0)) {
            trans.stl().debug("No RPLC  releation found -> don't query parent Document.");
            return null;
        }

        //take simply the first
        XdsAssoc assoc = replcs.get(0);
        // The association's target object is the id of the document being replaced, which is used
        // as the query key.
        String docUUID = (String) XdsAssoc.T_TARGET_OBJECT.read(assoc, true).value();

        WSE regWse = xdsRegistryWSELocalCommunityNN();
        XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, trans.assertionElements4WSE(regWse));
        XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl());
        // The patient id of the new doc goes into the audit parameters, and the device and actor
        // names come from the transaction log.
        XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().name(), trans.stl().getActor().name(), trans.stl().getActor().name(), patID);
        trans.stl().debug("query for existing approved document with patID '" + patID + "' and uuid :"+docUUID);
        // Queries by the single target id only; no further filters are passed.
        SOAPMessage soap =query.getDocumentsUnparsed(auditParams, new String[]{docUUID}, null, null);
        XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(soap));
        //check the result...
        rsp.checkQueryRsp(trans.stl(), this.handler().buildCfgHierarchyInfo());
        // An empty response throws an exception instead of returning null, so the caller's loop
        // fails for this doc rather than removing its slot.
        if ((rsp.getDocs() == null) || (rsp.getDocs().size() == 0)) {
            throw new SException(SExceptionInfoSOO.SOOValueValitationException,  "Can't find related document [" + docUUID+"].", trans.actHandlerExecuted().buildCfgHierarchyInfo());
        }
        // The doc is looked up by id because the response could hold other entries; a missing
        // match also throws.
        XdsDoc doc = (XdsDoc) rsp.getDocs().objForID(docUUID);
        if (doc == null) {
            throw new SException(SExceptionInfoSOO.SOOValueValitationException,  "Can't find related document [" + docUUID+"].", trans.actHandlerExecuted().buildCfgHierarchyInfo());
        }

        XdsValueString mdrElgaSOO = XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);
        return mdrElgaSOO;
    }
}

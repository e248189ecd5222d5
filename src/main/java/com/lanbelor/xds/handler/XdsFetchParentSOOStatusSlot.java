/*
 * Sets each submitted document's `T_MDRElgaSOOFlag` slot from the document it replaces in the
 * registry. `classLoaded` reads two options. One decides whether a non-blank existing slot is
 * kept; the other takes the value from a cached service object instead of querying. Without the
 * cached-value option, `_getSOOFromParentDoc` follows the document's first RPLC association and
 * queries the local community registry for the target. It then returns that target's slot value. A
 * blank or missing result removes the slot, and any other value replaces it. After the loop, a
 * changed request is saved and reparsed, and the SOAP body is logged at debug level.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSOO;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.audit.XdsAuditParameter;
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

public final class XdsFetchParentSOOStatusSlot extends XdsHandler
{

  /**
   * Key of the service-cached object used in mock mode; the cached object is cast to `String` and
   * becomes the slot value for every document.
   */
  public static final String XdsFetchParentSOOStatusSlotData = "XdsFetchParentSOOStatusSlotData";

  /**
   * These defaults apply when the handler configuration lacks the attribute, since the same values
   * are passed as fallbacks to `getAttrValBool`.
   */
  private boolean overwriteAlreadyExistingSlot = true;
  private boolean mock = false;

  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
    overwriteAlreadyExistingSlot = handler().getAttrValBool("overwriteAlreadyExistingSlot", true);
    mock = handler().getAttrValBool("mock", false);
  }

  // Iterate through document and fetch SOO Status.
  // Check for Type "RPLC" in Assoc
  // query the registry for the replaced document
  // check soo status in existing doc
  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
  {
    XdsSubmitRqParser parser = trans.submitRequestParser();
    XdsDocs docs = parser.getDocs();
    trans.stl().info("got '" + docs.size() + "' docs to check the SOO Flag");

    boolean metadataChanged = false;
    for (Iterator<XdsDoc> it = docs.iterator(); it.hasNext();)
    {
      XdsDoc doc = (XdsDoc) it.next();

      try
      {
        // check if slot already set in doc and overwrite not enabled
        XdsValueString uniqueID = (XdsValueString) XdsDoc.T_UniqueID.getXValue(doc);
        XdsValueString mdrElgaSOO = (XdsValueString) XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);
        // Only a non-blank value counts as already set; a slot holding only spaces is handled as
        // if absent.
        if (mdrElgaSOO != null && mdrElgaSOO.value() != null && ((String) mdrElgaSOO.value()).trim().length() > 0)
        {
          trans.stl().info(" Doc [" + ((String) uniqueID.value()) + "] contains " + XdsDoc.T_MDRElgaSOOFlag.getId() + " Slot with value ["
              + ((String) mdrElgaSOO.value()) + "] and overwriteAlreadyExistingSlot is [" + overwriteAlreadyExistingSlot + "]");
          // A skipped document is left untouched and does not set `metadataChanged`.
          if (!overwriteAlreadyExistingSlot)
            continue;
        }

        // fetch SOO Value
        mdrElgaSOO = null;
        if (mock)
        {
          String testJsonData = (String) trans.service().getCachedObject(XdsFetchParentSOOStatusSlotData);
          mdrElgaSOO = new XdsValueString(testJsonData);

        } else
        {
          // query the parent document if a replace association exists
          mdrElgaSOO = _getSOOFromParentDoc(parser, doc, trans);
        }

        // check and set SOO value.
        if (mdrElgaSOO == null || mdrElgaSOO.value() == null || ((String) mdrElgaSOO.value()).trim().length() == 0)
        // if no parent Doc found -> remove slot value
        {
          // Reached for a document with no RPLC association as well, so with overwrite enabled an
          // existing slot is removed when there is no parent.
          trans.stl().info("NO releated Doc found. Remove slot from new Dokument with uniqueID [" + uniqueID + "].");
          doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
          doc.getSlots_cache().clear();
          metadataChanged = true;
        } else
        // parent Doc with SOO Flag found ->add slot value
        {
          trans.stl()
              .info(
                  " releated Doc contains Slot " + XdsDoc.T_MDRElgaSOOFlag.getId() + " with value [" + ((String) mdrElgaSOO.value())
                      + "]. Add slot to new Dokument with uniqueID [" + uniqueID + "].");
          // The old slot is removed before the new one is added, replacing any previous value.
          doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
          doc.addSlot(XdsDoc.T_MDRElgaSOOFlag.getId(), (String) mdrElgaSOO.value());
          doc.getSlots_cache().clear();
          metadataChanged = true;
        }

      } catch ( Exception e )
      {
        // Any failure, including the "Can't find related document" `SException` from the parent
        // lookup, aborts the whole handler; later documents are not processed.
        throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Error can't fetch parent Document for doc [" + doc.getId() + "]",
            trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
      }

    } // of loop over all docs ...

    if (metadataChanged)
    {
      try
      {
        // Saving comes before `renewSubmitRqParser` so the rebuilt parser reads the updated slots.
        trans.data().soapRqMessage().saveChanges();
        trans.renewSubmitRqParser();
        trans.stl().trace("saveChanges on soapRqMessage done");
      } catch ( Exception e )
      {
        throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted()
            .buildCfgHierarchyInfo(), e);
      }
    }

    try
    {
      // Runs whether or not anything changed, and after the save, so the log shows the body as
      // later handlers will see it.
      trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(trans.data().soapRqMessage().getSOAPBody(), "Encounter"));
    } catch ( SOAPException e )
    {
      throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted()
          .buildCfgHierarchyInfo(), e);
    }

    return HandlerTerminationCondition.CONTINUE;
  }

  /**
   * Returns null when the document has no RPLC association. It throws when the registry returns no
   * matching parent. Otherwise it returns the parent's slot value, which may itself be null, and
   * the caller then removes the slot.
   */
  private XdsValueString _getSOOFromParentDoc(XdsSubmitRqParser parser, XdsDoc mainDoc, XdsTransactionInstance trans) throws Exception
  {

    String patID = (String) XdsDoc.T_PatId.read(mainDoc, true).value();
    String mainDocUUID = (String) XdsDoc.T_ID.read(mainDoc, true).value();

    // try to find parent document for SOO Flag
    String docUUID = null;
    // The submitted document's UUID is passed in the second argument; only the first association
    // returned is used, even if there are several.
    List<XdsAssoc> replcs = parser.getAssocWithType("RPLC", mainDocUUID, null);
    if (replcs == null || replcs.size() == 0)
    {
      trans.stl().debug("No RPLC  releation found -> don't query parent Document.");
      return null;
    } else
    {
      XdsAssoc assoc = replcs.get(0);
      docUUID = (String) XdsAssoc.T_TARGET_OBJECT.read(assoc, true).value();
      
      // A new endpoint and query are built per document, using the assertion elements the
      // transaction supplies for this registry service.
      WSE regWse = xdsRegistryWSELocalCommunityNN();
      XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, trans.assertionElements4WSE(regWse)); 
      
      XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl());
      XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().name(), trans.stl().getActor().name(),
          trans.stl().getActor().name(), patID);

      trans.stl().debug("query for existing approved document with patID '" + patID + "' and uuid :" + docUUID);
      // Queries for just the one parent UUID; the two trailing arguments are left null.
      SOAPMessage soap = query.getDocumentsUnparsed(auditParams, new String[] { docUUID }, null, null);

      XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(soap));
      // The response is checked before its documents are read.
      rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());

      // An empty response throws instead of returning null, so a replaced document missing from
      // the registry fails the submission rather than dropping the slot.
      if (rsp.getDocs() == null || rsp.getDocs().size() == 0)
      {
        throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Can't find related document [" + docUUID + "].",
            trans.actHandlerExecuted().buildCfgHierarchyInfo());
      } else
      {
        // The parent is picked from the response by UUID, so other documents in the response are
        // ignored.
        XdsDoc doc = (XdsDoc) rsp.getDocs().objForID(docUUID);
        if (doc == null)
          throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Can't find related document [" + docUUID + "].",
              trans.actHandlerExecuted().buildCfgHierarchyInfo());

        XdsValueString mdrElgaSOO = (XdsValueString) XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);
        return mdrElgaSOO;
      }

    }

  }

}

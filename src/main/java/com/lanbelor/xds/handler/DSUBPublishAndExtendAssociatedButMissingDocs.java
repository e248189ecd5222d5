/*
 * Publishes a WS-Notification Notify message to the broker endpoint. The message wraps the
 * incoming submission request body, extended with registry metadata for the documents that the
 * request's associations point at but does not itself contain. classLoaded resolves the two
 * endpoints and the producer reference once. execute then builds a map of association target ids
 * with addTarget, prunes ids submitted in the same request with _checkDocExistency, and queries
 * the registry for the rest. _createExtendedNotifyMessage merges the returned ExtrinsicObjects
 * into the wrapped body, removing each id from the map, and fails if any requested id is not
 * returned.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SoapRsp;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.handler.tools.XdsDumpSubmitDocument.XdsDumpRelationTypEnum;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.creation.XmlCreator;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DSUBPublishAndExtendAssociatedButMissingDocs extends XdsHandler
{
  
  /**
   * Both endpoints are looked up by key in classLoaded, and classLoaded throws if either is
   * missing, so execute can rely on them once loading has succeeded.
   */
  private WSE queryWse = null;
  private WSE brokerWse = null;
  /**
   * Stays null when the DsubProducerReference attribute is absent or only whitespace. The Notify's
   * producer address is then built from the submission set's source id instead.
   */
  private String ProducerReference = "";
  
  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();

    queryWse = handler().filter().wsEndoint("queryWse");
    brokerWse = handler().filter().wsEndoint("brokerWse");

    ProducerReference = handler().getAttrVal("DsubProducerReference");
    
    // For example, a configured value of "   " trims to length 0 and is turned into null, so it
    // never reaches the message as a blank address.
    if(ProducerReference != null && ProducerReference.trim().length() == 0)
    {
      ProducerReference = null;
    }
    
    if (queryWse == null)
    {
      throw new CodeSystemException(this.getClass().getSimpleName() + ": Can't find WSE configuration with key = 'queryWse'.");
    }
    if (brokerWse == null)
    {
      throw new CodeSystemException(this.getClass().getSimpleName() + ": Can't find WSE configuration with key = 'brokerWse'.");
    }
  }
  
  
  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
  {
    // This outer log part is closed by the outer finally; the inner "Start sending" part opened
    // later is closed by its own finally first, so the two parts nest.
    trans.stl().startPart("DSUB Publish", "Extending associated docs.");

    try
    {
      if (queryWse == null)
      {
        trans.stl().error("Can't find WSE configuration with key = queryWse");
        throw new SException(SExceptionInfoSoap.UnexpectedError, "Can't find WSE configuration with key = 'queryWse'.", this.handler().buildCfgHierarchyInfo());
      }
      if (brokerWse == null)
      {
        trans.stl().error("Can't find WSE configuration with key = brokerWse");
        throw new SException(SExceptionInfoSoap.UnexpectedError, "Can't find WSE configuration with key = 'brokerWse'.", this.handler().buildCfgHierarchyInfo());
      }

      List<XdsAssoc> rplcAssoc = trans.submitRequestParser().getAssocWithType("RPLC", null, null);
      List<XdsAssoc> appndAssoc = trans.submitRequestParser().getAssocWithType("APND", null, null);
      List<XdsAssoc> updAssoc = trans.submitRequestParser().getAssocWithType("UpdateAvailabilityStatus", null, null);
      List<XdsAssoc> nonVersAssoc = trans.submitRequestParser().getAssocWithType("urn:elga-bes:AssociationType:NonVersioningUpdate", null, null);


      // Keyed by target object id. When one id is the target of several associations, the later
      // put wins in call order RPLC, APND, UpdateAvailabilityStatus, NonVersioningUpdate; an id
      // targeted by both RPLC and APND ends up with APND.
      Map<String,XdsDumpRelationTypEnum> uids2Check = new HashMap<String,XdsDumpRelationTypEnum>();
      addTarget(rplcAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.RPLC);
      addTarget(appndAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.APND);
      addTarget(updAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.UpdateAvailabilityStatus);
      addTarget(nonVersAssoc, uids2Check, trans.stl(), XdsDumpRelationTypEnum.NonVersioningUpdate);

      
      // Drops ids of documents carried in this very request, so only documents already in the
      // registry are queried; an empty map skips the query.
      _checkDocExistency(trans, uids2Check);


      trans.stl().info("The soap-request contains [" + uids2Check.size() + "] associated (Association.targetObject), but not included Docs with id " + new ArrayList<String>(uids2Check.keySet()) + ".");


      // Remains null when no id is left to check, in which case _createExtendedNotifyMessage skips
      // the merge and the Notify carries only the request body.
      javax.xml.soap.SOAPMessage querysoap=null;
      if (uids2Check.size() > 0)
      {

        // --------------------- QUERY REGISTRY ----------------------------
        trans.stl().info("having '" + uids2Check.size() + "' to check in the registry " + queryWse.url());
        XdsQualifiedQuery query = new XdsQualifiedQuery(new XdsB12Endpoint(queryWse, trans.assertionElements4WSE(queryWse)), trans.stl());
        XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, null);

        // The array follows HashMap iteration order, not submission order; the query result is
        // matched by id later, so order does not matter.
        String[] uuidsA = uids2Check.keySet().toArray(new String[uids2Check.size()]);

        querysoap = query.getDocumentsUnparsed(auditParams, uuidsA, null, null);

        // The raw query response is validated before _createExtendedNotifyMessage reads
        // ExtrinsicObjects out of it.
        XdsQueryRspParser rsp = trans.newQueryRspParser(trans.data().soapBody(querysoap));
        rsp.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());
      }


      Document extendedDoc = _createExtendedNotifyMessage(querysoap, trans, ProducerReference, uids2Check);
       

      trans.stl().startPart("DSUB Publish", "Start sending publish Message.");
      try
      {
        SusiSoapClient clnt = new SusiSoapClient(brokerWse, trans.assertionElements4WSE(brokerWse), trans.stl());
        SoapRsp rspElem = clnt.processSoap(extendedDoc.getDocumentElement(), "http://docs.oasis-open.org/wsn/bw-2/NotificationConsumer/Notify", true);
        // The broker's reply becomes the transaction's SOAP response only when a SOAP message came
        // back; otherwise the response data is left as it was.
        if (rspElem != null && rspElem.soap() != null)
        {
          trans.data().soapRspMessage(rspElem.soap());
        }
      }
      finally 
      {
        trans.stl().stopActPart();
      }
      
      
    }
    finally
    {
      trans.stl().stopActPart();
    }

    // Returns CONTINUE so the following handlers in the chain still run after the publish.
    return HandlerTerminationCondition.CONTINUE;
  }


  /**
   * Walks every document in the submission and removes its id from the map; ids not in the map are
   * skipped, so documents without associations leave it unchanged.
   */
  private void _checkDocExistency(XdsTransactionInstance trans, Map<String, XdsDumpRelationTypEnum> uids2Check) throws SException
  {
    XdsDocs docs = trans.submitRequestParser().getDocs();
    for (XdsDoc xdsDoc : docs) 
    {
      String uuid = (String) xdsDoc.getId().value();
      if (!uids2Check.containsKey(uuid))
      {
        continue;
      }

      uids2Check.remove(uuid);
      trans.stl().debug("Document [" + uuid + "] removed from map.");
    }
  }
  

  /**
   * Builds the Notify as text around the serialized request body, parses it back into a DOM, and
   * appends the query's ExtrinsicObjects to the first RegistryObjectList inside. Any exception
   * raised while doing so is rethrown as an UnexpectedError SException.
   */
  private Document _createExtendedNotifyMessage(javax.xml.soap.SOAPMessage querysoap, XdsTransactionInstance trans, String ProducerReferenceCfg, Map<String,XdsDumpRelationTypEnum> uids2Check) throws SException
  {
    try
    {
      String sourceID = _readSourceID(trans);
      


      // With no configured reference and a source id of 1.2.3, the address becomes
      // "urn:oid:1.2.3".
      String ProducerReference = (ProducerReferenceCfg != null) ? ProducerReferenceCfg : "urn:oid:" + sourceID;
      // escape markup characters so the value cannot alter the message structure
      ProducerReference = ProducerReference.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

      ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      String data = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <wsnt:Notify xmlns:wsnt=\"http://docs.oasis-open.org/wsn/b-2\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">";
      data += "<wsnt:NotificationMessage>";
      data += "       <wsnt:ProducerReference>           <a:Address>" + ProducerReference + "</a:Address></wsnt:ProducerReference>   <wsnt:Message> ";
      XmlSerializer serializer = new XmlSerializer();
      out.write(data.getBytes("UTF-8"));
      // The XML declaration is omitted for the embedded body because a second declaration in the
      // middle of the Notify would make the concatenated bytes fail to parse.
      OutputFormat format = serializer.getDefaultOutputFormat();
      format.setOmitXMLDeclaration(true);
      serializer.serialize(trans.data().soapRqBodyRootElem(), out, format); // add Notify-Body
      data = "</wsnt:Message>";
      data += "  </wsnt:NotificationMessage>";
      data += "</wsnt:Notify>";
      out.write(data.getBytes("UTF-8"));

      byte[] submitRegB = out.toByteArray();
      // Reparsing the concatenated bytes gives a real DOM whose RegistryObjectList can receive
      // imported nodes.
      Document submitRegDoc = XmlCreator.createDocument(submitRegB);

      Element submitDocRegistryObjectList = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList", submitRegDoc.getDocumentElement(), true, true);



      if (querysoap != null)
      {
        // --- Holen ExtrinsicObjects und Classifications ---
        Element registryObjectListQuery = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList", trans.data().soapBodyRootElemRq(querysoap), true, true);

        List<String> idL = new ArrayList<String>();

        NodeList nlBody = registryObjectListQuery.getChildNodes(); // get all the children of the body node
        int size = nlBody.getLength();
        for (int i = 0; i < size; i++)
        { // loop through the children
          if (nlBody.item(i).getNodeType() == Node.ELEMENT_NODE)
          {
            Element e = (Element) nlBody.item(i); // cast node to element
            String name = e.getNodeName();
            String id = e.getAttribute("id");

            // Matches by substring of the node name, so prefixed names such as rim:ExtrinsicObject
            // pass, while other registry objects like associations are skipped.
            if (name.indexOf("ExtrinsicObject") == -1)
            {
              trans.stl().debug("Element [" + name + "] not from type ExtrinsicObject.");
              continue;
            }

            idL.add(id);
            // An id is removed once matched, so an ExtrinsicObject returned twice, or one that was
            // never requested, fails here.
            if (!uids2Check.containsKey(id))
            {
              throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, "Extrinsic Object with id [" + id + "] wasn't requested.", trans.actHandlerExecuted().buildCfgHierarchyInfo());
            }
            uids2Check.remove(id);

            // Deep-imports the node because it belongs to the query response document and cannot
            // be appended to another document directly.
            Node t1 = submitRegDoc.importNode(e, true);
            submitDocRegistryObjectList.appendChild(t1);
          }
        }
        if (size > 0)
        {
          submitDocRegistryObjectList.getOwnerDocument().normalizeDocument();
        }

        // Each id still left after the loop was requested but not returned. For example,
        // requesting A and B and getting back only A fails the whole publish with [B].
        if (uids2Check.size() > 0)
        {
          List<String> result2 = new ArrayList<String>(uids2Check.keySet());
          throw new SException(SExceptionInfoSoap.UnexpectedErrorWhileHandlingSoapMessage, "Missing Extrinsic Object's with id " + result2 + " .", trans.actHandlerExecuted().buildCfgHierarchyInfo());
        }
      }

      return submitRegDoc;
    }
    catch (Exception e)
    {
      throw new SException(SExceptionInfoSoap.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
    }
  }

  
  /**
   * Reads each association's targetObject and maps it to the given relation type, overwriting any
   * earlier entry for the same id.
   */
  private void addTarget(List<XdsAssoc> assocs, Map<String,XdsDumpRelationTypEnum> uids2Check, STL stl, XdsDumpRelationTypEnum what) throws SException
  {
    for (XdsAssoc a : assocs)
    {
      XdsValueString uuid = XdsAssoc.T_TARGET_OBJECT.read(a, true);
      stl.debug("having " + what + " target UUID '" + uuid + "' to check in the registry");
      uids2Check.put((String) uuid.value(), what);
    }
    
  }


  /**
   * Takes the source id from the first submission set of the request; returns null when that first
   * entry is null.
   */
  private String _readSourceID(XdsTransactionInstance trans) throws SException
  {
    XdsSubSet subset = (XdsSubSet) trans.submitRequestParser().getSubSets().get(0);
    if (subset == null)
    {
      return null;
    }

    // sourceId
    XdsValueString value = XdsSubSet.T_SourceID.read(subset, true);
    String sourceID = value.toString();
    trans.stl().debug("sourceID:" + sourceID);
    return sourceID;
  }


}

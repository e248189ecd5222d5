package com.lanbelor.xds.query.stored;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.query.stored.parameter.StoredQueryArgument;

import javax.xml.soap.SOAPMessage;

/**
 * Registry stored queries (ITI-18) and retrieve (ITI-43) of one endpoint.
 */
public class XdsQualifiedQuery {

  public XdsQualifiedQuery(XdsB12Endpoint endpoint, STL stl) {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }

  public SOAPMessage getDocumentsUnparsed(XdsAuditParameter ap, String[] uuids, String[] uids, Object homeCommunityId) throws SException {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }

  public SOAPMessage getDocumentsForPatientUnparsed(XdsAuditParameter ap, DocumentEntryPatientId pid, CodeQueryParameter classCode, CodeQueryParameter typeCode,
      Object p5, Object creationTime, Object p7, Object p8, Object p9, CodeQueryParameter eventCode, Object p11, Object p12, Object formatCode,
      String[] status, Object p15, Object p16, Object p17) throws SException {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }

  public SOAPMessage findDocumentsByReferenceIdUnparsed(XdsAuditParameter ap, String pid, StoredQueryArgument refIds, CodeQueryParameter classCode,
      CodeQueryParameter typeCode, Object p6, Object creationTime, Object p8, Object p9, Object p10, CodeQueryParameter eventCode, Object p12,
      Object p13, Object p14, String[] status, Object p16, Object p17, Object p18) throws SException {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }

  public DocumentResponse retrieveDocument(DocumentItem item) throws SException {
    throw new UnsupportedOperationException("Registry and repository: client, stand-in, and the handlers that query, retrieve or forward");
  }
}

/*
 * A test handler that runs the transaction's own registry calls in sequence against one endpoint.
 * First a stored query for approved documents of the handler's "patient" attribute, limited to a
 * single class code, then a retrieve of the first hit, then a deprecation of every hit, then a
 * lookup of the first hit by its id. Each result is written as a string into the static RECORD
 * map.
 */
package com.lanbelor.xds.registry;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test handler: queries the patient's approved discharge summaries in the registry "registry", retrieves the first
 * and deprecates them all, through the transaction's own registry calls; records what it got.
 */
public class TransactionCallsProbe extends XdsHandler {

  /**
   * Static and concurrent, so it is shared by every instance and thread. It has the keys
   * "approved", "content" and "byUuid". Each run overwrites them, and nothing clears them.
   */
  static final Map<String, String> RECORD = new ConcurrentHashMap<String, String>();

  @Override
  public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
    try {
      // The endpoint keyed "registry" comes from the handler's filter configuration, and the same
      // endpoint serves the query, the retrieve and the deprecation.
      WSE wse = handler().filter().wsEndoint("registry");
      // One CodeSchema joined with "or", so a document matches only with that class code in that
      // scheme.
      XdsQueryRspParser docs = trans.xqDocsApproved(wse, handler().getAttrVal("patient"),
          new CodeQueryParameter(new CodeSchema[] { new CodeSchema("18842-5", "2.16.840.1.113883.6.1") }, "or"), null, null, null);
      RECORD.put("approved", String.valueOf(docs.getDocs().size()));
      // If the query found nothing, get(0) fails here before anything is deprecated. The whole
      // stream is read and decoded as UTF-8.
      RECORD.put("content", new String(trans.xRetrieveDoc(wse, docs.getDocs().get(0)).readAllBytes(), StandardCharsets.UTF_8));
      // The deprecation is sent with a submission set of its own. It carries the same patient as
      // the query and a fixed source id, and createUniqueID runs after those are set and before
      // the set is submitted.
      SubmissionSetMetadata ssm = new SubmissionSetMetadata();
      ssm.setPatientID(handler().getAttrVal("patient"));
      ssm.setSourceID("1.2.40.0.34.99.1");
      ssm.createUniqueID();
      // Every document the query returned is deprecated, not only the one retrieved above.
      trans.xDeprecateDocs(wse, docs.getDocs(), ssm);
      // The first document's id is queried again after the deprecation, and the number of
      // documents returned is recorded.
      RECORD.put("byUuid", String.valueOf(trans.xqDocuments(wse, new String[] { (String) docs.getDocs().get(0).getId().value() }, null).getDocs().size()));
    } catch (java.io.IOException | com.lanbelor.codesystem.exception.CodeSystemException e) {
      // readAllBytes and the code-system calls throw checked exceptions that execute does not
      // declare, so they are wrapped unchecked.
      throw new IllegalStateException(e);
    }
    // The handler returns CONTINUE whenever it gets this far, and failures surface only as
    // exceptions.
    return HandlerTerminationCondition.CONTINUE;
  }
}

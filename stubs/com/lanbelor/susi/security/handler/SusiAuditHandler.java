/* Stand-in for the host framework's audit handler (com.lanbelor.susi.security.handler); written from the callers. */
package com.lanbelor.susi.security.handler;

import com.lanbelor.atna.client.objects.Audit;
import com.lanbelor.atna.client.objects.AuditParticipantObjectDetailImpl;
import com.lanbelor.atna.client.objects.AuditParticipantObjectIdentificationImpl;
import com.lanbelor.atna.client.susi.AuditInstance;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;

import java.util.Map;

/**
 * Sends an ATNA audit of the transaction's audit values (the String entries of its cache whose keys start with the attribute prefix,
 * default "ADM_") to the AuditInstance child of the handler:
 * {@code <handler key="audit" class="com.lanbelor.susi.security.handler.SusiAuditHandler" prefix="ADM_CDA_VAL_">
 * <object key="arr" class="com.lanbelor.atna.client.susi.AuditInstance" port=".."/></handler>}. A value under prefix+X is audited as
 * ADM_X (e.g. ADM_CDA_VAL_EVENT_OUTCOME_INDICATOR as the outcome); the audit's participant object is the value of prefix+UNIQUE_ID and
 * carries every value as a detail (type X).
 */
public class SusiAuditHandler extends SusiHandlerExecutionCallBack<SusiTransactionInstance> {

  private AuditInstance auditInstance;
  private String prefix;

  @Override
  public void classLoaded() throws CodeSystemException {
    auditInstance = handler().filter().singleChildObject(AuditInstance.class, true);
    prefix = handler().getAttrVal("prefix", "ADM_");
  }

  @Override
  public HandlerTerminationCondition execute(SusiTransactionInstance trans) throws SException {
    Audit audit = auditInstance.create(trans.stl());
    AuditParticipantObjectIdentificationImpl object = new AuditParticipantObjectIdentificationImpl();
    for (Map.Entry<String, Object> e : trans.data().cachedObjects().entrySet())
      if (e.getKey().startsWith(prefix) && e.getValue() instanceof String) {
        String name = e.getKey().substring(prefix.length());
        audit.addToDataMap("ADM_" + name, (String) e.getValue());
        object.addParticipantObjectDetail(new AuditParticipantObjectDetailImpl(name, (String) e.getValue()));
      }
    object.setParticipantObjectID((String) trans.data().cachedObjects().get(prefix + "UNIQUE_ID"));
    audit.addParticipantObjectIdentification(object);
    audit.send(trans.stl());
    return HandlerTerminationCondition.CONTINUE;
  }
}

/*
 * Serves an HTTP request that removes one patient's entry from the patient attest cache, but only
 * if the entry is marked in progress. The cache provider is found once in classLoaded among the
 * handler's children. The reply is a small text body with a status code: 0 means removed, 1 means
 * present but not in progress and kept, 2 means not in the cache, and 3 means the patientID
 * parameter was missing or empty. The transaction always stops after this handler.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectCacheAccess;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PatientAttestWorklistDeleteHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{

  /**
   * The first child that is a SusiBaseCacheProvider, as found by findAny. classLoaded fails if
   * there is none, so execute never sees null here.
   */
  private SusiBaseCacheProvider patientAttestCacheProvider = null;
  
  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
    
    patientAttestCacheProvider = (SusiBaseCacheProvider) handler().getChilds().stream().filter(SusiBaseCacheProvider.class::isInstance).findAny().orElse(null);
    if(patientAttestCacheProvider == null) throw new CodeSystemException("PatientAttestCache can not be NULL!");
  }
  
  @Override
  public HandlerTerminationCondition execute(SusiHttpTransactionInstance transaction) throws SException
  {
    HttpServletRequest httpRequest = transaction.data().httpRq();
    HttpServletResponse httpResponse = transaction.data().httpRsp();
    // Plain text with nosniff, so the browser does not reinterpret the small status bodies as
    // another content type.
    httpResponse.setContentType("text/plain");
    httpResponse.setHeader("X-Content-Type-Options", "nosniff");
    
    try
    {
      String patientID = httpRequest.getParameter("patientID");
      // A missing or empty parameter answers status 3 without touching the cache.
      if (patientID == null || patientID.isEmpty())
      {
        httpResponse.getOutputStream().write("{\"patientid\":-, \"status\":3}".getBytes());
        httpResponse.flushBuffer();
      }
      else
      {                                  
        transaction.stl().debug("Remove PatientID " + patientID + " from cache");
        PatientAttestWorklistItem worklistItem = (PatientAttestWorklistItem) new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).get(patientID);
        if (worklistItem != null)
        {
          // Only items whose flag the worklist get or status handler has set to in progress are
          // deleted. Free items stay and get status 1.
          if(worklistItem.isInProgress())
          {
            new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).remove(patientID);
            httpResponse.getOutputStream().write(("{\"patientid\":" + patientID + ", \"status\":0}").getBytes());
            httpResponse.flushBuffer();
          }
          else
          {
            httpResponse.getOutputStream().write(("{\"patientid\":" + patientID + ", \"status\":1}").getBytes());
            httpResponse.flushBuffer();
          }
        }
        else
        {
          httpResponse.getOutputStream().write(("{\"patientid\":" + patientID + ", \"status\":2}").getBytes());
          httpResponse.flushBuffer();
        }
      }
    }
    catch (IOException e)
    {
      // An I/O failure while writing the reply is wrapped into an ERROR SException that carries
      // the message text.
      throw new SException(new SExceptionInfo(STLLevel.ERROR, e.getMessage(), e.getMessage()), "PatientAttestWorklistDeleteHandler", e);
    }
    
    return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
  }

}

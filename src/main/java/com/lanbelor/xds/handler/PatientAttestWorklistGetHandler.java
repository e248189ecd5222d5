/*
 * Hands out the next patient from the patient attest cache that is not yet in progress, marks it
 * in progress, and answers with its id and the total number of cached patients. Only one patient
 * is claimed per request. When every entry is already in progress, the reply has "-" as the
 * patient id. The cache provider is resolved once in classLoaded from the handler's children.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectCacheAccess;
import com.lanbelor.cache.entry.ObjectCacheEntry;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.obj.STLLevel;

import java.io.IOException;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class PatientAttestWorklistGetHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
{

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
    HttpServletResponse httpResponse = transaction.data().httpRsp();
    httpResponse.setContentType("text/plain");
    httpResponse.setHeader("X-Content-Type-Options", "nosniff");
    
    try
    {
      // The key set is taken once before the loop. The total in every reply is its size, which
      // counts in-progress patients too: with 5 cached patients and 2 in progress, the first free
      // one is returned with total 5.
      Set<Object> patientIDs = patientAttestCacheProvider.keySet(transaction.stl());
      for(Object patientID : patientIDs)
      {
        // The lock is held per patient while the flag is checked and the entry replaced, so
        // concurrent get requests that lock the same provider cannot both claim the same patient.
        synchronized(patientAttestCacheProvider)
        {
          PatientAttestWorklistItem worklistItem = (PatientAttestWorklistItem) new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).get((String)patientID);
          if(!worklistItem.isInProgress())
          {
            //remove from cache
            transaction.stl().debug("Get PatientID " + patientID + " from cache");
            // The changed flag is stored by removing the entry and adding a new ObjectCacheEntry
            // under the same key string.
            new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).remove("" + patientID);
          
            //update progress and add to cache
            worklistItem.setIsInProgress(true);
            new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).add( new ObjectCacheEntry("" + patientID, worklistItem ) );
            transaction.stl().debug("Set PatientID " + patientID + " in progress");
      
            httpResponse.getOutputStream().write(("{\"patientid\":" + patientID + ", \"total\":" + patientIDs.size() + "}").getBytes());
            httpResponse.flushBuffer();
            
            // Stops at the first free patient, so each call claims exactly one.
            return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
          }
        }
      }
      
      //no patient in worklist not in progress
      httpResponse.getOutputStream().write(("{\"patientid\":-, \"total\":" + patientIDs.size() + "}").getBytes());
      httpResponse.flushBuffer();
    }
    catch (IOException e)
    {
      throw new SException(new SExceptionInfo(STLLevel.ERROR, e.getMessage(), e.getMessage()), "PatientAttestWorklistGetHandler", e);
    }

    return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
  }
}

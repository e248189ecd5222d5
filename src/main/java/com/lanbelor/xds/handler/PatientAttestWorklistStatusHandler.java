/*
 * Serves an HTTP control endpoint for the patient attest cache, and the request parameters choose
 * the action in a fixed priority. When present, "clear" empties the cache. Otherwise "status"
 * reports the total number of entries and how many are in progress. Otherwise "patientID" flips
 * that entry's in-progress flag. Presence alone decides, so a request carrying both clear and
 * status only clears. Every path stops the transaction afterwards.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PatientAttestWorklistStatusHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance>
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
    HttpServletRequest httpRequest = transaction.data().httpRq();
    HttpServletResponse httpResponse = transaction.data().httpRsp();
    httpResponse.setContentType("text/plain");
    httpResponse.setHeader("X-Content-Type-Options", "nosniff");
    
    try
    {
      // Only whether the parameter exists is checked, so "?clear=" or "?clear=false" also empty
      // the cache.
      String clear = httpRequest.getParameter("clear");
      if(clear != null) 
      {
        new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).clear();
        
        httpResponse.getOutputStream().write("{\"clear\":success}".getBytes());
        httpResponse.flushBuffer();
        
        return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
      }
      
      String status = httpRequest.getParameter("status");
      if(status != null) 
      {
        // Each entry is fetched through its own cache access while counting; the total is the key
        // set size, not the number counted.
        Set<Object> patientIDs = patientAttestCacheProvider.keySet(transaction.stl());
        int progressCounter=0;
        for(Object patientID : patientIDs)
        {
          PatientAttestWorklistItem worklistItem = (PatientAttestWorklistItem) new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).get((String)patientID);
          // For example, 4 entries with 1 in progress reply {"total":4, "inProgess":1}.
          if(worklistItem.isInProgress())progressCounter++;
        }
        
        httpResponse.getOutputStream().write(("{\"total\":" + patientIDs.size() + ", \"inProgess\":" + progressCounter  + "}").getBytes());
        httpResponse.flushBuffer();
  
        return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
      }      
    
      String patientID = httpRequest.getParameter("patientID");
      // A missing or empty id falls through to the final return after writing "-", like an unknown
      // id does.
      if (patientID == null || patientID.isEmpty())
      {
        httpResponse.getOutputStream().write("{\"patientid\":-}".getBytes());
        httpResponse.flushBuffer();
      }
      else
      {                                  
        transaction.stl().debug("Get PatientID " + patientID + " from cache");
        PatientAttestWorklistItem worklistItem = (PatientAttestWorklistItem) new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).get(patientID);
        if(worklistItem == null)
        {
          httpResponse.getOutputStream().write("{\"patientid\":-}".getBytes());
          httpResponse.flushBuffer();
          return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
        }
        transaction.stl().debug("Change PatientID " + patientID + " progress " + worklistItem.isInProgress());
      
        //remove from cache
        new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).remove("" + patientID);

        //toggle progress and add to cache
        worklistItem.setIsInProgress(!worklistItem.isInProgress());
        // Flipping true to false puts the patient back into the pool that the get handler hands
        // out and keeps the delete handler from removing it. Flipping false to true withholds the
        // patient from the get handler and lets the delete handler remove it.
        new ObjectCacheAccess(transaction.stl(), patientAttestCacheProvider).add(new ObjectCacheEntry("" + patientID, worklistItem));
        transaction.stl().debug("Set PatientID progress " + worklistItem.isInProgress());
 
        // Reports the flag after the toggle, not the value it had before.
        httpResponse.getOutputStream().write(("{\"patientid\":" + patientID + ", \"progress\":" + worklistItem.isInProgress() + "}").getBytes());
        httpResponse.flushBuffer();
        
        return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
      }      
    }
    catch (IOException e)
    {
      throw new SException(new SExceptionInfo(STLLevel.ERROR, e.getMessage(), e.getMessage()), "PatientAttestWorklistGetHandler", e);
    }
    
    return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
  }
  
}

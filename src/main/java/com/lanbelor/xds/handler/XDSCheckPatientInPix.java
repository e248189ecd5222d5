/*
 * Checks that the patient ID in the incoming XDS request is known, querying either PDQ or PIX
 * depending on the handler's 'usePdq' attribute. An unknown patient ends the transaction with
 * IHE_XDSUnknownPatientId; otherwise processing continues.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.response.PdqResponse;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixQueryRsp;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import org.w3c.dom.Element;

public class XDSCheckPatientInPix extends XdsHandler 
{
   @Override
   public final HandlerTerminationCondition execute (XdsTransactionInstance trans) throws SException 
   {
      trans.stl().debug("start to check if patient exists in PIX for action :"+trans.data().soapActionRqStr());
      XdsParser parser = trans.rqParserForAction();
      // The parser chosen for the request's action supplies the patient ID, which toPID then
      // converts into the ID object used by both query paths.
      String xdsPatientID = parser.getPatientID(null);
      trans.stl().debug("xdsPatientID to check is :"+xdsPatientID);
      PatIdImpl impl = trans.toPID(xdsPatientID);
      if (handler().getAttrValBool("usePdq", false)){
          // 'pdqAlgorithm' defaults to QARA; a value that names no PDQAlgorithm constant makes
          // valueOf throw IllegalArgumentException.
          PdqV3ClientResource.PDQAlgorithm pdqa = PdqV3ClientResource.PDQAlgorithm.valueOf(handler().getAttrVal("pdqAlgorithm", "QARA"));
          trans.stl().debug("use PDQuery '"+
                trans.serviceXds().pdqClientResourceNN().buildCfgHierarchyInfo()+
                "' to query for patient using PDQAlgorithm."+pdqa);
          
          PdqResponse rsp = trans.serviceXds().pdqClientResourceNN().queryPdq(impl, null, trans.stl(), null, pdqa);
          // A failed existence check is wrapped in an InternalExternalException that keeps the
          // original exception's info next to the unknown-patient error.
          try{
            trans.serviceXds().pdqClientResourceNN().checkPatientExists(rsp,impl,true);
          }
          catch(SException e){
             throw new InternalExternalException(new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId,
                   "the PID '"+impl+"' does not exist in the PIX manager :"+
                   trans.serviceXds().pdqClientResourceNN().wse(),
                   handler().buildCfgHierarchyInfo(),e),
                   e.getInfo());
          }
       }
       else{
          // Only the PIX path sends the SAML assertions for the PIX endpoint; the PDQ query above
          // passes null in their place.
          final Element [] assertions = SusiSoapSecurityTransaction.assertionElements4WSE(
                trans.serviceXds().pixClientResourceNN().wse(),
                trans);
          PixQueryRsp rsp = trans.serviceXds().pixClientResourceNN().queryForIdentfiers(impl, null, trans.stl(), assertions);
          // An empty or negative PIX result is reported directly as an SException, without the
          // InternalExternalException wrapper that the PDQ branch uses.
          if (!rsp.patientExists()){
              throw new SException(SExceptionInfoXDS.IHE_XDSUnknownPatientId,
                   "the PID '"+impl+"' does not exist in the PIX manager :"+
                  trans.serviceXds().pixClientResourceNN().wse(),
                  handler().buildCfgHierarchyInfo());
          }
       }
      return HandlerTerminationCondition.CONTINUE;
   }
}

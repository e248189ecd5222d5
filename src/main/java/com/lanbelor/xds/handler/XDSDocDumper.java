/*
 * Parses the SOAP message of the current phase for XDS document metadata, copies the first
 * document's dumped key/value pairs into the transaction cache and logs each pair. It never stops
 * the handler chain: execute always returns CONTINUE, and parsing or caching errors are only
 * logged.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.query.ResultParser;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.HashMap;
import java.util.List;

import javax.xml.soap.SOAPMessage;

/**
 * This class will retrieve the first XDS Document Metadata found in the request or response message and store
 * its dumped values into the Transaction Cache.
 */
public class XDSDocDumper extends XdsHandler{


    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
    }

    @Override
    public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
        _dumpOneDocument(trans);
        return HandlerTerminationCondition.CONTINUE;
    }

    private void _dumpOneDocument(XdsTransactionInstance trans){
        try {

            SOAPMessage soap = null;
            // The request phase reads the request message and any other phase reads the response,
            // so the handler works on either side of the exchange.
            if(trans.isRequestPhase()) {
                soap = trans.data().soapRqMessage();
            }
            else {
                soap = trans.data().soapRspMessage();
            }

            ResultParser parser = new ResultParser();
            List<DocumentItem> dm = parser.parseDocument(soap, trans.data().soapBody(soap));
            // Nothing is stored when parsing finds no document; when there are several, only the
            // first is dumped.
            if(dm != null && dm.size() >= 1) {
                HashMap<String, String> map = dm.get(0).dump();
                for(String key : map.keySet()) {
                    trans.data().storeCachedObject(key, map.get(key));
                    trans.stl().debug(key + " -> " + map.get(key));
                }
                if(dm.size() > 1)
                    trans.stl().warn("More than one Document found ! Store only the first to Transaction Cache.");
            }
        }
        catch(Exception e) {
            // The exception is swallowed here, so execute still returns CONTINUE.
            trans.stl().error("Can't dump Values!");
        }
    }
}

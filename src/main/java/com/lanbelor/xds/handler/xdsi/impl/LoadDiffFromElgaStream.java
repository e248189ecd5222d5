/*
 * Sends a caller-supplied request XML as a RetrieveImagingDocumentSet multipart SOAP call with
 * input streaming switched on. It logs any non-success status without throwing. It then keeps the
 * response's streaming input stream and boundary, so the caller can read attachment data after
 * getResult returns. getInputStream and getStreamingBoundary return null until a getResult call
 * gets past its status handling, and closeInputStream closes the held stream.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.WSEConnectProperty;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadDiffFromElgaStream{

    private WSE wse;
    /**
     * Set only by getResult after the response status is handled; it stays null on the early
     * return or when the call throws.
     */
    private InputStream streamin = null;

    public LoadDiffFromElgaStream(WSE wse) {
        this.wse = wse;
    }
    /**
     * The STL argument is not used. Returns the stream held from the last getResult, which the
     * caller closes through closeInputStream.
     */
    public InputStream getInputStream(STL s) {
        return streamin;
    }

    private String streaminBoundary = null;
    public String getStreamingBoundary(){
        return streaminBoundary;
    }


    public void closeInputStream() throws IOException{
        if (streamin != null) {
            streamin.close();
        }
    }

    public SOAPMessage getResult(String mess,

                            XdsTransactionInstance trans) throws IOException,
            SException, ParserConfigurationException, SAXException {
        String txt;

        txt = "LoadFromElga ";
        trans.stl().startPart(txt,txt);
        try {

            // Messages shorter than 10 characters are treated as empty: "<a/>" has 4, so no
            // request is sent, null is returned and the held stream and boundary stay as they
            // were.
            if (mess == null || mess.length() < 10){
                trans.stl().info("nothing to request from elga.");
                return null;
            }
            Element assertions[] = trans.assertionElements4WSE(wse);
            XmlReader reader = new XmlReader();
            Document doc = reader.read(mess);
            // Puts a "contextID" entry into the WSE's connection properties before the client is
            // built; its active() is false and its key and value are null.
            wse.connectionProperties().connectProperties().put("contextID",
                    new WSEConnectProperty(){
                        public String value(Object inputData, Object stl) throws Exception{
                            return null;
                        }
                        public String key(){
                            return null;
                        }
                        public boolean active(){
                            return false;
                        }
                    });
            SusiSoapClient clnt = new SusiSoapClient(wse, assertions,trans.stl());
            // Streaming must be enabled before processSoapMultipart so that the client can hand
            // out the stream and boundary read at the end.
            clnt.setInputstreaming();
            String action = "urn:ihe:rad:2009:RetrieveImagingDocumentSet";
            SOAPMessage rsp = clnt.processSoapMultipart(doc.getDocumentElement(),
                    "urn:ihe:rad:2009:RetrieveImagingDocumentSet", new ArrayList()).soap();
            XdsStatusParser status = new XdsStatusParser(trans.data().soapBody(rsp), trans.stl());
            // Partial success logs the first registry error, or the status text if there is none,
            // at WARN; outright failure does the same at ERROR. Neither case throws, so rsp is
            // still returned and the stream is still captured. Any other non-success status logs
            // nothing.
            if (!status.success()) {
                if (status.partialSuccess()){
                    if (status.registryErrors().size() > 0){
                        txt = ((SException)status.registryErrors().get(0)).toString();
                        trans.stl().error("Retrieve Error:"+status.registryErrors().get(0));
                    }else{
                        txt = status.toString();
                        trans.stl().error("Retrieve Error:"+status.toString());
                    }
                    trans.stl().addContent(STLLevel.WARN,new STLContentString(txt,status.statusStr()));
                }else if (status.failed()){
                    if (status.registryErrors().size() > 0){
                        txt = ((SException)status.registryErrors().get(0)).toString();
                        trans.stl().error("Retrieve Error:"+status.registryErrors().get(0));
                    }else{
                        txt = status.toString();
                        trans.stl().error("Retrieve Error:"+status.toString());
                    }
                    trans.stl().addContent(STLLevel.ERROR,new STLContentString(txt,status.statusStr()));
                }
            }
            streamin = clnt.getStreamingInputstream();
            streaminBoundary = clnt.getStreamingBoundary();
            return rsp;
        }finally{
            // Closes the part opened by startPart, also on the early null return and when an
            // exception is thrown.
            trans.stl().stopActPart();
        }
    }
}

/*
 * Builds a RetrieveImagingDocumentSet request for one instance from study, series and SOP UIDs, a
 * repository id and an optional home community id. It sends the request as a multipart SOAP call,
 * and a file container stream handler writes the returned content into a cache file under the
 * configured directory. getResult sets the cache file name, so getCacheFile, getInputStream and
 * deleteCacheFile must come after it; until then the name part of the path is null. A non-success
 * status throws instead of being logged.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.soap.SusiSoapClient;
import com.lanbelor.susi.soap.msg.FileContainerStreamHandler;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.XdsStatusParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadFromElga{

    private WSE wse;
    private String cacheFileName = null;
    private String cacheFilePath = null;
    /**
     * Set to false on a non-success status. If getResult throws before the status check, it keeps
     * its earlier value.
     */
    private boolean success = false;

    public final boolean isSuccess(){
        return success;
    }

    public void deleteCacheFile(STL s){
        s.debug("delete ["+cacheFilePath+File.separatorChar+cacheFileName+"]");
        // The boolean result of File.delete is ignored, so a missing or locked file goes
        // unreported.
        new File(cacheFilePath+File.separatorChar+cacheFileName).delete();
    }

    public File getCacheFile(STL s){
        return new File(cacheFilePath+File.separatorChar+cacheFileName);
    }

    public LoadFromElga(String cacheFilePath, WSE wse) {
        this.wse = wse;
        this.cacheFilePath = cacheFilePath;
    }

    /**
     * The anonymous subclass lets closing the stream also remove the cache file. Deletion runs
     * after super.close, so the file is no longer held open when it is deleted.
     */
    public InputStream getInputStream(final boolean deleteOnClose, final STL s) throws FileNotFoundException{
        return new FileInputStream(new File(cacheFilePath+File.separatorChar+cacheFileName)) {
            public void close() throws IOException {
                super.close();
                if (deleteOnClose) deleteCacheFile(s);
            }
        };
    }

    // escapes a value for use in XML text or attribute content; null stays "null" as with plain concatenation
    private static String escapeXml(String value){
        // The ampersand must be replaced first, or the "&" inside a later "&lt;" would become
        // "&amp;lt;". For example, "a<b&c" becomes "a&lt;b&amp;c".
        if (value == null) return "null";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The trxList parameter is not read by this method.
     */
    public void getResult(String styUID, String serUID, String sopUID, String hcId, String repUid, List<String> trxList, 
                            XdsTransactionInstance trans) throws IOException,
            SException, ParserConfigurationException, SAXException {
        String txt = "LoadFromElga [" + sopUID + "]";
        trans.stl().startPart(txt,txt);
        try {
            // Every variable value goes through escapeXml, so a quote or angle bracket cannot
            // break an attribute or element. The HomeCommunityId element is left out entirely when
            // hcId is null. The single requested transfer syntax UID is a fixed constant.
            String mess = "<iherad:RetrieveImagingDocumentSetRequest xmlns:ihe=\"urn:ihe:iti:xds-b:2007\" " +
                    "xmlns:iherad=\"urn:ihe:rad:xdsi-b:2009\"><iherad:StudyRequest studyInstanceUID=\"" + escapeXml(styUID) + "\">" +
                    "<iherad:SeriesRequest seriesInstanceUID=\"" + escapeXml(serUID) + "\">" +
                    "<ihe:DocumentRequest>"+
                    ((hcId!=null)?("<ihe:HomeCommunityId>" + escapeXml(hcId) + "</ihe:HomeCommunityId>"):(""))+""+
                    "<ihe:RepositoryUniqueId>" + escapeXml(repUid) + "</ihe:RepositoryUniqueId>" +
                    "<ihe:DocumentUniqueId>" + escapeXml(sopUID) + "</ihe:DocumentUniqueId></ihe:DocumentRequest></iherad:SeriesRequest> " +
                    "</iherad:StudyRequest> <iherad:TransferSyntaxUIDList>   " +
                    "<iherad:TransferSyntaxUID>1.2.840.10008.1.2</iherad:TransferSyntaxUID> </iherad:TransferSyntaxUIDList>" +
                    "</iherad:RetrieveImagingDocumentSetRequest>";

            Element assertions[] = trans.assertionElements4WSE(wse);
            XmlReader reader = new XmlReader();

            Document doc = reader.read(mess);

            SusiSoapClient clnt = new SusiSoapClient(wse, assertions,trans.stl());
            File fscc = new File(cacheFilePath);
            FileContainerStreamHandler fsc = new FileContainerStreamHandler(fscc);
            // The random UUID prefix keeps names distinct when the same SOP UID is fetched more
            // than than once; sopUID "1.2.3" gives "<uuid>1.2.3". The name is assigned before the
            // call, so it is known even if the call throws.
            this.cacheFileName = UUID.randomUUID().toString()+sopUID;
            fsc.setID(cacheFileName);
            clnt.setFileContainerStreamHandler(fsc);
            String action = "urn:ihe:rad:2009:RetrieveImagingDocumentSet";
            SOAPMessage rsp = clnt.processSoapMultipart(doc.getDocumentElement(),
                    "urn:ihe:rad:2009:RetrieveImagingDocumentSet", new ArrayList()).soap();
            XdsStatusParser status = new XdsStatusParser(trans.data().soapBody(rsp), trans.stl());
            // The first registry error is rethrown as it is. Without one, a SOAP request exception
            // is built from the status text and the handler's configuration hierarchy info.
            if (!status.success()) {
                success = false;
                if (status.registryErrors().size() > 0){
                    throw (SException)status.registryErrors().get(0);
                }
                throw new SException(SExceptionInfoXDS.SoapRequestException, status.toString(), trans.actHandlerExecuted().buildCfgHierarchyInfo());
            }
            success = true;
        }finally{
            // Ends the log part on both success and thrown failures.
            trans.stl().stopActPart();
        }
    }
}

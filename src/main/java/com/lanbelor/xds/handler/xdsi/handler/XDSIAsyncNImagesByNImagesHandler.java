/*
 * Handles a retrieve request for an imaging document set by answering the HTTP caller at once with
 * an empty SOAP response and then, in the same thread, re-sending the retrieve in batches of
 * instances to a configured endpoint. The destination AET is appended as a path segment to that
 * endpoint's URL. Import progress lives in a StatusData object that is shared with a StlThread
 * progress thread. The code reads its counters before and after each request: a batch with no
 * change is retried image by image, and an image with still no change is counted as failed.
 * classLoaded must run before retrieve, since it sets the endpoint and the batch size.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.http.SusiHttpClientStream;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.impl.StatusInfo;
import com.lanbelor.xds.handler.xdsi.impl.StlThread;
import com.lanbelor.xds.handler.xdsi.impl.XdsIDiffer;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Elga XDS
 */
public class XDSIAsyncNImagesByNImagesHandler extends XdsRetrieveHandler {

    /**
     * Namespace-aware factory, used only to build the empty response document.
     */
    private DocumentBuilderFactory documentFactory = null;

    /**
     * Endpoint named "WSE" in the handler's filter, assigned in classLoaded. retrieve dereferences
     * it for every batch, so it must be set before retrieve runs.
     */
    private WSE ownWSE = null;

    /**
     * Upper bound on instances per outgoing request. It defaults to 20 and can be overridden by
     * the handler attribute "loaderCount".
     */
    private int maxloaderCount = 20;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        ownWSE = this.handler().filter().wsEndoint("WSE");
        maxloaderCount = this.handler().getAttrValInt("loaderCount", 20);
    }


    public XDSIAsyncNImagesByNImagesHandler() {
        documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
    }

    /**
     * Joins every Content-Type value of the message with ";". For example, the values
     * "multipart/related" and "type=x" give "multipart/related;type=x".
     */
    private String getContentType(SOAPMessage response_message) {
        String[] headers = response_message.getMimeHeaders().getHeader("Content-Type");
        StringBuffer header = new StringBuffer();
        for (int i = 0; i < headers.length; i++) {
            header.append(headers[i]);
            if (i < headers.length - 1) {
                header.append(";");
            }
        }
        return header.toString();
    }

    @Override
    public HandlerTerminationCondition retrieve(XdsTransactionInstance trans) throws SException {
        trans.stl().debug("start XDSIAsyncNImagesByNImagesHandler.");

        String styUID = "1";
        StlThread stlthread = null;

        XdsRetrieveRqParser parser = trans.retrieveRequestParser();
        // Any other request type fails with SoapActionNotSupported before anything is written to
        // the HTTP response.
        if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)) {
            throw new SException(
                    SExceptionInfoSoap.SoapActionNotSupported,
                    "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(),
                    handler().buildCfgHierarchyInfo());
        }
        try {

            // check, on which place we are !!!
            SusiSoapTransactionData transdata = trans.data();
            // Only the synchronous leg does the work; the async reply leg returns unchanged.
            if (transdata.isAsync()) {
                trans.stl().debug("it's an async-soap replyTo [" + transdata.replyTo() + "] -> do nothing !");
                return HandlerTerminationCondition.CONTINUE;

            }


            // The caller gets an empty success response immediately, and the import below runs
            // after the stream is closed.
            transdata.httpRsp().setStatus(200);
            Document rsp = XdsIDiffer.createResponseForEmptyResponse(documentFactory);

            trans.data().createSetSoapRsp(rsp.getDocumentElement(), trans.stl(), new ArrayList());

            String contenType = getContentType(transdata.soapRspMessage());
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            transdata.soapRspMessage().writeTo(baout);

            byte[] tmpbb = baout.toByteArray();

            // the "Content-Type" header is set by hand here

            if (contenType != null) {
                // Only the exact spelling "Multipart/Related" is lowered. When no Content-Type
                // value exists, a SOAP 1.2 type carrying the response action is built instead.
                contenType = contenType.replace("Multipart/Related", "multipart/related");
            }
            if (contenType.equals("")) {

                contenType = "application/soap+xml;action=\"" + transdata.soapAction().rspAction() + "\";charset=utf-8";
                transdata.httpRsp().addHeader("Content-Type", contenType);


            } else {
                transdata.httpRsp().addHeader("Content-Type", contenType);
            }


            // dont forget the ending here !!!
            transdata.httpRsp().getOutputStream().write(tmpbb);
            // The response bytes are followed by CRLF, then the stream is closed so the client
            // sees a complete answer.
            transdata.httpRsp().getOutputStream().write("\r\n".getBytes());
            transdata.httpRsp().getOutputStream().close();


            // The response message is dropped and the transaction is marked as having an empty
            // SOAP response, because its bytes were already sent above.
            transdata.soapRspMessage(null);
            trans.data().setEmptySoapResponse(true);
            // this object is a flag only
            trans.data().cachedObjects().put("XDSI_LOAD_ASYNC_HANDLER", "1");


            // The context extension serves as the destination AET and becomes the last URL path
            // segment of every batch request.
            String destinationAET = trans.data().contextExt();


            // Small studies are sent one instance per request. For example, 30 images give 30
            // requests, while 50 or more use maxloaderCount.
            int imgCnt = XDSICMoveHandler._getImageCount(trans);

            int loaderCount = maxloaderCount;
            if (imgCnt < 50) {
                trans.stl().info("imgCnt is " + imgCnt + " -> use loaderCount = 1.");
                loaderCount = 1;
            }

            // The first study's UID is used for logs and status. With no studies, get(0) throws,
            // and the outer catch marks the transaction failed.
            styUID = parser.studies().get(0).studyInstanceUID();

            String contextText = "Start to import StudyInstanceUID:" + styUID + " with " + imgCnt + " Dicom Instances. \n ContextID:" + trans.stl().contextID();
            trans.stl().addContent(STLLevel.INFO, new STLContentString(contextText, "Start Import Dicom Study"));

            // Registers the import. Its statusID is sent as the "orderid" header of every batch
            // request.
            StatusInfo.StatusData sdata = StatusInfo.getInstance().startImportTransaction(styUID, destinationAET, imgCnt, trans);
            String importOrderId = sdata.statusID;


            // start an Progressing Thread
            stlthread = new StlThread(trans.stl(), styUID, sdata);
            // The progress thread shares sdata and runs until doStop in the finally block.
            stlthread.start();


            for (XdsIStudyItem study : parser.studies()) {
                trans.stl().addIndexIDs(study.studyInstanceUID());
                for (XdsISeriesItem series : study.series()) {
                    // Items collect until the batch holds loaderCount items or the series' last
                    // item is reached, so batches never cross series. For example, 45 items with
                    // loaderCount 20 give batches of 20, 20 and 5.
                    List<XdsRetrieveItem> intsancesA = new ArrayList<XdsRetrieveItem>();

                    int seriesImageCnt = series.items().size();
                    for (XdsRetrieveItem item : series.items()) {
                        intsancesA.add(item);
                        seriesImageCnt--;
                        if (intsancesA.size() < loaderCount && seriesImageCnt > 0) {
                            trans.stl().debug("continue intsancesA.size() [" + intsancesA.size() + "] seriesImageCnt [" + seriesImageCnt + "] loaderCount [" + loaderCount + "]");
                            continue;
                        }

                        // Create WSE
                        WSEWrapped myWSE = new WSEWrapped(ownWSE, ownWSE.url() + "/" + destinationAET);

                        try {

                            // These counter snapshots are compared after the request to tell
                            // whether it made any progress.
                            int failedImageImport = sdata.failedImageImport;
                            int imageImport = sdata.imageImport;

                            // A request that throws is logged; the check below then retries or
                            // counts its images as for a request without progress.
                            try {
                                _retrieveOwn(trans, myWSE, study.studyInstanceUID(), series.seriesInstanceUID(), intsancesA,
                                        parser.transferSyntaxUIDList(), importOrderId);
                            } catch (SException e) {
                                trans.stl().warn(e.getMessage(), e);
                            }


                            // A multi-image batch with no change in either counter is resent one
                            // image at a time. For example, a stalled batch of 20 becomes 20
                            // single requests, each compared against fresh snapshots.
                            if (failedImageImport == sdata.failedImageImport && imageImport == sdata.imageImport && intsancesA.size() > 1) {
                                trans.stl().info("Start again Image by Image.");
                                for (XdsRetrieveItem retimg : intsancesA) {
                                    List<XdsRetrieveItem> newIntsancesA = new ArrayList<XdsRetrieveItem>();
                                    newIntsancesA.add(retimg);

                                    failedImageImport = sdata.failedImageImport;
                                    imageImport = sdata.imageImport;

                                    try {
                                        _retrieveOwn(trans, myWSE, study.studyInstanceUID(), series.seriesInstanceUID(), newIntsancesA,
                                                parser.transferSyntaxUIDList(), importOrderId);
                                    } catch (SException e) {
                                        trans.stl().warn(e.getMessage(), e);
                                    }


                                    if (failedImageImport == sdata.failedImageImport && imageImport == sdata.imageImport) {
                                        trans.stl().info(" use addPlusFailedImageImport with 1 image.");
                                        // An image that still shows no change is counted as one
                                        // failed import.
                                        sdata.addFailedImageImport();


                                    }
                                }
                            } else if (failedImageImport == sdata.failedImageImport && imageImport == sdata.imageImport) {
                                trans.stl().info(" use addPlusFailedImageImport with " + intsancesA.size() + " images. ");
                                // A single-image batch without progress is not retried; it is
                                // counted as failed directly.
                                sdata.addPlusFailedImageImport(intsancesA.size());
                            }

                        } catch (Exception e) {
                            // Any other error is logged and the loop goes on with the next batch.
                            trans.stl().warn(e.getMessage(), e);
                        }
                        // Status is logged after each batch.
                        trans.stl().info("Act StatusData [" + sdata + "]");
                        // Starts an empty batch for the next items of the same series.
                        intsancesA = new ArrayList<XdsRetrieveItem>();
                    }
                }
            }


            // The summary appends sdata's text form as the final status.
            contextText = "Import of StudyInstanceUID:" + styUID + " with " + imgCnt + " Dicom Instances finished. \n ContextID:" + trans.stl().contextID();
            contextText = contextText.concat("\n Status:\n" + sdata);
            trans.stl().addContent(STLLevel.INFO, new STLContentString(contextText, "Finished Import Dicom Study"));
            trans.stl().info("Import finished with status [" + sdata + "]");

        } catch (Exception e) {
            // Any failure, including one after the response was already sent, is logged and
            // reported to StatusInfo under this handler's name.
            trans.stl().error(e);
            StatusInfo.getInstance().stopFailedTransaction(getName(), "Import from Elga failed.", trans);
        } finally {
            if (stlthread != null) {
                // The progress thread is stopped on every path that got past its creation.
                stlthread.doStop();
            }
        }


        // CONTINUE is returned after both success and a caught failure; only the request-type
        // check throws.
        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * Builds a request for one batch by editing the transaction's own SOAP request message in
     * place, posts it to mywse and reads the response to its end. Because that shared message is
     * changed by each call, calls must not overlap. Any failure is logged and rethrown as
     * SoapProcessingFailed.
     */
    public void _retrieveOwn(XdsTransactionInstance trans, WSE mywse, String styUID, String serUID, List<XdsRetrieveItem> intsancesA,
                             List<String> transferSyntaxUIDList, String importOrderId) throws SException {
        InputStream dcmDataIn = null;
        HttpURLConnection connection = null;
        SusiHttpClientStream httpClient = null;

        try {

            trans.stl().debug("Start importRequest with [" + intsancesA.size() + "] images.");

            String requestBody = XdsIDiffer.createNImageRetrieveRequest(styUID, serUID, intsancesA, transferSyntaxUIDList,
                    trans.stl());

            SOAPMessage request = trans.data().soapRqMessage();

            Element e = STLSoapUtil.getSingleElem("http://www.w3.org/2005/08/addressing", "MessageID", request.getSOAPHeader(), true, true);
            // Appending the current milliseconds makes each outgoing MessageID differ from the
            // original, though two calls in the same millisecond would get the same ID.
            e.setTextContent(trans.data().msgID() + System.currentTimeMillis());

            // replace the retrieve request in the body
            SOAPBody body = request.getSOAPBody();
            // Only the first matching element is removed. If none exists, item(0) is null and the
            // next line throws, which ends up wrapped in an SException.
            NodeList nl = body.getElementsByTagNameNS("urn:ihe:rad:xdsi-b:2009", "RetrieveImagingDocumentSetRequest");
            Element el = (Element) nl.item(0);
            Element parent = (Element) el.getParentNode();
            parent.removeChild(el);

            XmlReader reader = new XmlReader();
            Document doc = reader.read(requestBody);

            // here we have the soap-inner
            body.addDocument(doc);

            // The message is serialized once, and the same bytes are both logged and sent.
            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            request.writeTo(baout);
            byte[] tmpbb = baout.toByteArray();
            trans.stl().addContent(STLLevel.INFO, new STLContentByteArray(tmpbb, "SOAPRequest"));

            // Copies the message's MIME headers into the HTTP headers; for repeated names, the map
            // keeps only the last value.
            MimeHeaders headers = request.getMimeHeaders();
            Map<String, String> httpRqHeaders = new HashMap<>();
            Iterator<MimeHeader> it = headers.getAllHeaders();
            while (it.hasNext()) {
                MimeHeader h = it.next();
                httpRqHeaders.put(h.getName(), h.getValue());
            }

            // own context-ID, but important !!! it is not the ID on the
            // dispatcher !!
            httpRqHeaders.put("contextID", UUID.randomUUID().toString());
            // Every request gets fresh contextID and STLID values, while orderid ties it to the
            // shared import status.
            httpRqHeaders.put("STLID", UUID.randomUUID().toString());
            //use new Order-ID !!!
            httpRqHeaders.put("orderid", importOrderId);


            trans.stl().info("_get httpRqHeaders: " + httpRqHeaders + " for [" + mywse + "]");
            httpClient = new SusiHttpClientStream(mywse, trans.stl(), "XdsISourceRetrieve", null, httpRqHeaders, false);
            trans.stl().debug("retrieve image URL :" + mywse);
            connection = httpClient.connect(mywse, SusiHttpClientStream.HttpMethod.POST, null);

            // Sends the serialized request and returns the response body stream, which the loop
            // below drains and discards.
            dcmDataIn = httpClient.process(tmpbb);
            trans.stl().debug("responseHeaders:" + httpClient.getHttpRspHeaders());
            // TODO no check of return Data

            while (dcmDataIn.read() != -1 /* do nothing */) {
            }

        } catch (Exception e) {
            trans.stl().error(e);
            // The caller catches this exception, logs it, and then decides from the status
            // counters whether to retry.
            throw new SException(SExceptionInfoSoap.SoapProcessingFailed, "Can't send request to elga. " + e.getMessage(), e);
        } finally {
            trans.stl().info("close http-conn Input [" + (dcmDataIn != null) + "]");
            // The stream is closed before the connection is disconnected, and close errors are
            // printed without replacing a pending exception.
            if (dcmDataIn != null) {
                try {
                    dcmDataIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            trans.stl().info("close http-conn [" + (connection != null) + "]");
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


}

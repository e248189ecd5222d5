/*
 * Swaps the transaction's HTTP response for a wrapper that drops added headers and written bytes,
 * while a thread holding the real response and its output stream sends the empty SOAP answer. The
 * thread writes the first 900 bytes two at a time with random pauses of 0 or 1 ms. It then waits
 * in 5 ms steps for up to savetime ms, stopping early when the cached "LOAD_ELGA" value is 0, and
 * finally writes the rest. The thread is started only after the swap and the flags are in place.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.handler.XdsRetrieveHandler;
import com.lanbelor.xds.handler.xdsi.impl.XdsIDiffer;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Random;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;

/**
 * Answers the retrieve request with an empty response that is written in a background thread.
 */
public class XDSIAsyncResponseHandler extends XdsRetrieveHandler {


    private DocumentBuilderFactory documentFactory = null;

    /**
     * Wait budget in milliseconds, from the handler attribute "responseSaveTime" with a default of
     * 100. A value of 0 or less also disables the pauses between byte pairs.
     */
    private int savetime = 100;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        savetime = this.handler().getAttrValInt("responseSaveTime", 100);
    }

    public XDSIAsyncResponseHandler() {
        documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
    }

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
        trans.stl().debug("start XDSIAsyncResponseHandler.");

        try {


            XdsRetrieveRqParser parser = trans.retrieveRequestParser();
            if (!parser.type().equals(XdsRetrieveRqParser.XdsRetrievType.RetrieveImagingDocumentSetRequest)) {
                // This exception is thrown inside the try, so the catch below only logs it and the
                // handler still returns CONTINUE.
                throw new SException(
                        SExceptionInfoSoap.SoapActionNotSupported,
                        "only support RetrieveImagingDocumentSetRequest - received:" + trans.data().soapActionRqStr(),
                        handler().buildCfgHierarchyInfo());
            }

            // check, on which place we are !!!
            SusiSoapTransactionData transdata = trans.data();
            if (transdata.isAsync()) {
                trans.stl().debug("it's an async-soap replyTo [" + transdata.replyTo() + "] -> do nothing !");
                return HandlerTerminationCondition.CONTINUE;

            }


            transdata.httpRsp().setStatus(200);
            Document rsp = XdsIDiffer.createResponseForEmptyResponse(documentFactory);

            trans.data().createSetSoapRsp(rsp.getDocumentElement(), trans.stl(), new ArrayList());

            String contenType = getContentType(transdata.soapRspMessage());

            ByteArrayOutputStream baout = new ByteArrayOutputStream();
            transdata.soapRspMessage().writeTo(baout);

            byte[] tmpbb = baout.toByteArray();


            // The real output stream and response are captured here, before the wrapper replaces
            // the response at the swap below.
            MyThread th = new MyThread(trans, transdata.httpRsp().getOutputStream(), transdata.httpRsp(), contenType, transdata.soapAction().rspAction(), tmpbb, trans.stl());

            trans.stl().info("Closeing HTTP-SOAP stream!");
            // Logs the whole response, decoded with the platform default charset.
            trans.stl().debug("tmpbb:" + new String(tmpbb));


            // Only addHeader and getOutputStream are overridden; other calls such as setStatus
            // still reach the real response.
            HttpServletResponseWrapper myhttpRsp = new HttpServletResponseWrapper(transdata.httpRsp()) {
                @Override
                public void addHeader(String name, String value) {
                    // headers added later are ignored, the real response is written by MyThread
                }

                @Override
                public ServletOutputStream getOutputStream() throws IOException {
                    return new ServletOutputStream() {
                        @Override
                        public void write(int b) throws IOException {
                            // this stream is only a fake, everything written is dropped
                        }

                        @Override
                        public boolean isReady() {
                            // Always reports not ready, and any listener passed in is ignored.
                            return false;
                        }

                        @Override
                        public void setWriteListener(WriteListener writeListener) {
                        }
                    };
                }
            };

            transdata.soapRspMessage(null);
            trans.data().setEmptySoapResponse(true);
            // From here on, the rest of the transaction sees only the wrapper.
            transdata.httpRsp(myhttpRsp);

            // this object is a flag only
            trans.data().cachedObjects().put("XDSI_LOAD_ASYNC_HANDLER", "1");

            // Started last, so the thread runs only after the swap, the cleared response message
            // and the flags are set.
            th.start();

        } catch (Exception e) {
            trans.stl().error(e);
        }
        return HandlerTerminationCondition.CONTINUE;
    }


    /**
     * Writes the prepared response bytes to the captured stream and closes it. Any exception,
     * including a non-Integer "LOAD_ELGA" value, is printed and logged.
     */
    private class MyThread extends Thread {

        OutputStream out = null;
        byte[] tmpbb = null;
        private STL stl;

        private String contenType = null;
        private HttpServletResponse rsp = null;
        private String rspAction;

        private XdsTransactionInstance trans = null;

        public MyThread(XdsTransactionInstance trans, OutputStream out, HttpServletResponse rsp, String contenType, String rspAction, byte[] tmpbb, STL stl) {
            this.out = out;
            this.tmpbb = tmpbb;
            this.stl = stl;
            this.contenType = contenType;
            this.rsp = rsp;
            this.rspAction = rspAction;
            this.trans = trans;
        }


        @Override
        public void run() {
            // The thread was created without a Runnable, so the inherited run does nothing.
            super.run();
            try {

                if (contenType != null) {
                    contenType = contenType.replace("Multipart/Related", "multipart/related");
                }
                if (contenType.equals("")) {
                    contenType = "application/soap+xml;action=\"" + rspAction + "\";charset=utf-8";
                    rsp.addHeader("Content-Type", contenType);
                } else {
                    rsp.addHeader("Content-Type", contenType);
                }

                long start = System.currentTimeMillis();

                // The default value 1 means pausing between byte pairs. Each step refreshes it
                // from the cached "LOAD_ELGA" object.
                int loadelga = 1; // standard
                int len = 900;
                int t = 0;

                // Writes bytes 0 to 899 in 450 flushed pairs. A response shorter than 900 bytes
                // makes the indexing throw, and that is handled by the catch below.
                for (int i = 0; i < len; i += 2) {
                    out.write(tmpbb[i]);
                    out.write(tmpbb[i + 1]);
                    out.flush();

                    // from time to time we sleep a while
                    if (savetime > 0) {

                        // nextInt(2) yields 0 or 1, so each pause lasts at most 1 ms.
                        t = new Random().nextInt(2);
                        Object o = trans.data().getCachedObject("LOAD_ELGA");
                        if (o != null) {
                            loadelga = (Integer) o;
                        }

                        if (loadelga == 1) { // go on
                            sleep(t);
                        }


                    }
                }


                // Five-millisecond steps: with the default savetime of 100, this loop sleeps at
                // most 20 times.
                int counter = 5;

                for (int i = 0; i < savetime; i += counter) {
                    sleep(counter);

                    Object o = trans.data().getCachedObject("LOAD_ELGA");
                    if (o != null) {
                        loadelga = (Integer) o;
                    }

                    if (loadelga == 0) { // stop waiting
                        break;
                    }
                }


                // The remainder starts at offset 900, followed by CRLF, and closing the stream
                // ends the real HTTP response.
                out.write(tmpbb, len, tmpbb.length - len);
                out.write("\r\n".getBytes());
                out.close();

                long end = System.currentTimeMillis();
                // Logs the elapsed time; the "soap-status result" number is a fresh random 0 or 1.
                trans.stl().debug("hash:" + (end - start) + " found soap-status result:" + new Random().nextInt(2));


            } catch (Exception e) {
                e.printStackTrace();
                stl.warn(e);
            }


        }
    }
}

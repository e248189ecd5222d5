/*
 * Answers an HTTP request that carries a JWT with an HTML status page. The token from the
 * jwt_token parameter is verified against the configured trust store certificates, and its first
 * subject field serves as the patient id. The XDS registry is then queried for approved documents
 * of the configured class code that were created within the last expTimeInHours hours. The newest
 * of these is rendered from one of two templates in the covid configuration directory, with the
 * patient name, birthdate and validity end filled in. classLoaded must run before execute, because
 * it sets the code schema, endpoint, event code, trust store and JWT settings that execute reads;
 * any failure yields the other-reasons page.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.TrustStoreCfg;
import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.cfg.SSysCfgImpl;
import com.lanbelor.security.signature.jwt.JWTVerifier;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DateTimeRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CovidStatusHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    /**
     * Class code and schema used as the only class filter in the registry query; classLoaded
     * replaces each part only with a non-empty covidIdentifier attribute.
     */
    private CodeSchema cs = new CodeSchema("1234567890", "2019");
    private SoapEndpoint endpoint = new SoapEndpoint("http://localhost:8081/SpiritXDSRegistry/reg", "SOAP 1.2 Protocol");
    /**
     * A document counts as positive when one of its event codes in eventCodeScheme has this node
     * representation; both values can be replaced from statusIdentifier in classLoaded.
     */
    private String positivEventCode = "1";
    private String eventCodeScheme = "2019";

    private String JWT_issuer = "";
    private String JWT_servlet_url = "";
    /**
     * Width of the creation-time window queried, in hours; with 48 the query covers documents
     * created during the last two days.
     */
    private long expTimeInHours = 48;
    /**
     * Stays null if classLoaded finds no TrustStoreCfg; _verifyJWT then throws when it calls
     * trustedCertificates, and the request is answered with the other-reasons page.
     */
    private TrustStoreCfg trustStoreCfg = null;

    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();

        // Each attribute replaces its default only when it is present and non-empty, so a missing
        // or blank attribute keeps the field initializer's value.
        CodeItem covidIdentifier = handler().getCI("covidIdentifier");
        if(covidIdentifier != null){
            String classCode = covidIdentifier.getAttrVal("classCode");
            if(classCode != null && !classCode.isEmpty()){
                cs.setCode(classCode);
            }
            String schema = covidIdentifier.getAttrVal("schema");
            if(schema != null && !schema.isEmpty()){
                cs.setSchema(schema);
            }
        }

        WSE xdsRegistry = (WSE) handler().filter().resource("xdsRegistry");
        if(xdsRegistry != null){
            endpoint = new SoapEndpoint(xdsRegistry, "SOAP 1.2 Protocol");
        }

        CodeItem statusIdentifier = handler().getCI("statusIdentifier");
        if(statusIdentifier != null){
            String eventCode = statusIdentifier.getAttrVal("eventCode");
            if(eventCode != null && !eventCode.isEmpty()){
                positivEventCode = eventCode;
            }
            String schema = statusIdentifier.getAttrVal("schema");
            if(schema != null && !schema.isEmpty()){
                eventCodeScheme = schema;
            }
        }

        trustStoreCfg = (TrustStoreCfg) handler().filter().findObject(new COBIteratorFilterClass(TrustStoreCfg.class),true,true);

        // Issuer and servlet URL are passed to the verifier in _verifyJWT; the lifetime is read as
        // an Integer and widened to long.
        this.JWT_issuer = handler().getAttrVal("JWT_issuer", "urn:example:jwt");
        this.JWT_servlet_url = handler().getAttrVal("JWT_CovidStatusServletURL", "http://covid-status.example:8081/SpiritXDSRegistry/APP/CovidStatus");
        this.expTimeInHours = handler().getAttrValInt("JWT_lifeTimeInHours", 48).intValue();
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        return _executeJWT(trans);
    }

    private JWTVerifier _verifyJWT(HttpServletRequest request, STL log) throws Exception{
        String jwt_token = request.getParameter("jwt_token");

        JWTVerifier.PurposeOfUse pou = new JWTVerifier.PurposeOfUse("999", "2.16.840.1.113883.6.2", "Covid Status Request");
        JWTVerifier jwtVerify = new JWTVerifier(trustStoreCfg.trustedCertificates());
        // Any exception thrown here propagates to the catch in _executeJWT, which answers with the
        // other-reasons page.
        jwtVerify.verifyWitoutExpiresAtCheck(jwt_token, this.JWT_servlet_url, this.JWT_issuer, pou);
        log.info("JWT verified");
        return jwtVerify;
    }

    private HandlerTerminationCondition _executeJWT(SusiHttpTransactionInstance trans) throws SException{
        System.out.println("-----------------------------------------------------");
        System.out.println("-----------------------------------------------------");
        System.out.println("CovidStatusHandler JWT" );
        System.out.println("-----------------------------------------------------");
        System.out.println("-----------------------------------------------------");

        HttpServletRequest request = trans.data().httpRq();
        HttpServletResponse response = trans.data().httpRsp();

        try{
            JWTVerifier jwtVerify = _verifyJWT(request, trans.stl());
            // Only the first subject field drives the query, as the patient id; docid and homeID
            // are only logged.
            String pid = jwtVerify.getSubjectField1();
            String docid = jwtVerify.getSubjectField2();
            String homeID = jwtVerify.getHomeCommunityID();

            trans.stl().info("pid:" + pid + " docid:" + docid + " homeID:" + homeID );
            trans.stl().info("SubjectValue:" + jwtVerify.getSubjectValue());

            String xadPid = pid;

            // Window start is the current local time minus expTimeInHours, converted through the
            // system zone; the end is the current instant in UTC, so both ends denote real
            // instants even though their zones differ.
            LocalDateTime fromdate = LocalDateTime.now().minus(expTimeInHours, ChronoUnit.HOURS);

            GregorianCalendar fromGC = GregorianCalendar.from(fromdate.atZone(ZoneId.systemDefault()));

            XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, new STLSoapSysOut());
            DateTimeRange creationDateTimeRange = new DateTimeRange(fromGC, GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")));
            CodeQueryParameter codeQueryParameter = new CodeQueryParameter(new CodeSchema[]{ cs }, "or");
            // Only the patient id, class code, creation range and Approved status restrict the
            // query; every other filter is passed as null.
            List<DocumentItem> dateRangeItems = query.getDocumentsForPatient(null, xadPid, codeQueryParameter ,
                    null, null, creationDateTimeRange, null,
                    null, null, null,
                    null, null, null, new String[]{"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"});

            System.out.println("Documents dateRange: " + dateRangeItems.size());
            if(dateRangeItems != null){
                if(dateRangeItems.size() == 1) {
                    response.getWriter().write(createResponse(dateRangeItems.get(0)));
                } else {
                    // Keeps the document with the strictly latest creation time, so on a tie the
                    // earlier list entry wins. An empty result makes get(0) throw, and the catch
                    // below then answers with the other-reasons page.
                    DocumentItem latest = dateRangeItems.get(0);
                    for (DocumentItem dateRangeItem : dateRangeItems) {
                        if (dateRangeItem.getCreationTimeCalendar().after(latest.getCreationTimeCalendar())) {
                            latest = dateRangeItem;
                        }
                    }
                    if(latest == null){
                          response.getWriter().write(getOtherReasons());
                    } else {
                          response.getWriter().write(createResponse(latest));
                    }
                }
            } else {
                response.getWriter().write(getOtherReasons());
            }

        } catch (Exception e){
            // Every failure, including token verification and registry errors, ends in the
            // other-reasons page; a failure while writing that page is only printed.
            e.printStackTrace();
            try {
                response.getWriter().write(getOtherReasons());
            } catch (Exception e1){
                e1.printStackTrace();
            }
        }

        // Returned on every path, after a response body has been written or attempted.
        return HandlerTerminationCondition.STOP_TRANSACTION_EXCUTE_FINALIZE;
    }

    private String createResponse(DocumentItem document) throws Exception{
        String htmlResponse = null;
            //--still valid
            boolean outdated = (document.getServiceStopTimeCalendar().getTimeInMillis() < System.currentTimeMillis());
            if (outdated) {
                htmlResponse = getOtherReasons();
            } else {
                htmlResponse = getValid();
            }

            //--negativ
            String status = "Negativ";
            boolean isCovidEventFound = false;
            List<IHEClassification> eventCodes = document.getEventCode();
            if(eventCodes != null && eventCodes.size() != 0){
                for (IHEClassification eventCode : eventCodes) {
                    // Only the first schema of each event code is compared. A matching schema with
                    // the positive code selects the other-reasons page, and so does the absence of
                    // any matching schema.
                    if (eventCode.getSchema().get(0).equals(eventCodeScheme)) {
                        isCovidEventFound = true;
                        if(eventCode.getNodeRepresentation().equals(positivEventCode)){
                            System.out.println("POSITIV");
                            htmlResponse = getOtherReasons();
                        }
                    }
                }
            }
            if(!isCovidEventFound){
                System.out.println("No covid eventcode found!");
                htmlResponse = getOtherReasons();
            }

            //--patient name
            String patientName = "Max Mustermann";
            String birthdate = "20190101";
            List<String> patientInfos = document.getSourceRecordTargetInfo();
            if(patientInfos != null && !patientInfos.isEmpty()){
                for(String patientInfo : patientInfos){
                    // Entries are matched by prefix: PID-5|A^B gives the name A B, and PID-7|
                    // followed by a yyyyMMdd value gives the birthdate; if several entries match,
                    // the last one wins.
                    if(patientInfo.startsWith("PID-5")){
                        patientName = patientInfo.replace("PID-5|","").replace("^", " ");
                    }
                    if(patientInfo.startsWith("PID-7")){
                        birthdate = patientInfo.replace("PID-7|","");
                    }
                }
            }
            // A birthdate value that cannot be parsed throws here, and the caller answers with the
            // other-reasons page.
            Date bDate = new SimpleDateFormat("yyyyMMdd").parse(birthdate);
            //--format of the validity end
            SimpleDateFormat dFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm");

            // Placeholders are filled in whichever template was chosen. The name is HTML-escaped
            // and then quoted, because replaceAll would read $ and backslash in it as group
            // references; the date strings hold only digits and separators.
            htmlResponse = htmlResponse.replaceAll("\\[patientName\\]", Matcher.quoteReplacement(escapeHtml(patientName)));
            htmlResponse = htmlResponse.replaceAll("\\[birthdate\\]", new SimpleDateFormat("dd.MM.yyyy").format(bDate));
            htmlResponse = htmlResponse.replaceAll("\\[validUntil\\]", dFormat.format(document.getServiceStopTimeCalendar().getTime()));
        return htmlResponse;
    }

    // patient data from the registry is inserted into HTML
    private static String escapeHtml(String text){
        // & is replaced first, so the ampersands of the entities added afterwards are not escaped
        // a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private String getValid() throws Exception{
        // Both templates are read afresh from the covid configuration directory on every call, and
        // new String decodes the bytes with the platform default charset.
        File covid  = SSysCfgImpl.instance().getCfgDirFor("covid", "covid");
        try (FileInputStream fis = new FileInputStream(new File(covid, "QR-ok.html"))) {
            byte[] htmlBytes = getBytes(fis);
            return new String(htmlBytes);
        }
    }
    private String getOtherReasons() throws Exception{
        File covid  = SSysCfgImpl.instance().getCfgDirFor("covid", "covid");
        try (FileInputStream fis = new FileInputStream(new File(covid, "QR-other-reasons.html"))) {
            byte[] htmlBytes = getBytes(fis);
            return new String(htmlBytes);
        }
    }

    private byte[] getBytes(InputStream in) throws Exception{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the stream in 64 KiB chunks until read returns -1, writing only the bytes
        // actually read each time; closing the stream is left to the caller.
        byte buffer[] = new byte[0x10000];
        int bytes = 0;
        while ((bytes = in.read(buffer)) != -1) {
            out.write(buffer, 0 , bytes);
        }
        return out.toByteArray();
    }
}

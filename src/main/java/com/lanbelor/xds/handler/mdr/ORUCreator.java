/*
 * Builds an HL7 v2 ORU^R01 message that points one receiver at one XDS document for one patient.
 * The constructor stores the sender identity, the patient-ID domain settings, the HL7 version and
 * the charset. createORUMessage creates the version-specific ORU_R01 class by reflection, finds
 * the first MSH, PID, PV1, OBR and OBX segments and passes each to a static filler that writes
 * fields through Terser. The instance fields are never reassigned after construction, so one
 * creator can build messages for many receivers in turn.
 */
package com.lanbelor.xds.handler.mdr;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;
import ca.uhn.hl7v2.parser.DefaultModelClassFactory;
import ca.uhn.hl7v2.util.SegmentFinder;
import ca.uhn.hl7v2.util.Terser;

import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.hl7.datetime.CommonTS;
import com.lanbelor.generalpurpose.utils.hl7.datetime.DataTypeException;
import com.lanbelor.hl7v3.extractor.PatientExtractor;
import com.lanbelor.hl7v3.mapping.v3v2.datatype.IdentifierSetter;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.interfaces.Address;
import com.lanbelor.hl7v3.ws.interfaces.EntityName;
import com.lanbelor.hl7v3.ws.interfaces.EntityNamePart;
import com.lanbelor.hl7v3.ws.interfaces.Patient;
import com.lanbelor.susi.hl7.client.IIResource;
import com.lanbelor.susi.hl7.v2.util.Hl7V2MsgIDGenerator;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagString;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Optional;

public class ORUCreator
{
    private IIResource    senderDevice       ;
    private IIResource    senderOrganization ;
    /**
     * Roots accepted as the patient's source identifier; setPID uses whichever patient id has a
     * root in this list and writes it as the first PID-3 repetition.
     */
    private List<String>  sourceDomains      ;
    /**
     * Root that marks the SVNR id, which is written as the second PID-3 repetition and into
     * PID-19.
     */
    private String        svnrDomain         ;
    /**
     * HL7 v2 version used to choose the generated model package. For example, "2.5" resolves to
     * ca.uhn.hl7v2.model.v25.message.ORU_R01.
     */
    private String        version;
    private String        charset            ;
    
    private static final Hashtable<String, String> MIME_TYPE_TO_DOCUMENT_FORMAT_MAPPING = new Hashtable<>();
    
    /**
     * Slot tags read by setPV1. They fill PV1-5 and PV1-19 only when the document carries these
     * slots.
     */
    private static final XdsTagString T_VisitNumber = new XdsTagString("urn:ts-noebis:visitNumber", "urn:ts-noebis:visitNumber", XdsTagReaderFac.getTagReaderSlot());
    private static final XdsTagString T_AlternateVisitNumber = new XdsTagString("urn:ts-noebis:alternateVisitNumber", "urn:ts-noebis:alternateVisitNumber", XdsTagReaderFac.getTagReaderSlot());

    static
    {
        MIME_TYPE_TO_DOCUMENT_FORMAT_MAPPING.put("application/xxxx", "PPF");
        MIME_TYPE_TO_DOCUMENT_FORMAT_MAPPING.put("application/dicom", "DCM");
        MIME_TYPE_TO_DOCUMENT_FORMAT_MAPPING.put("application/kdpo" , "MP");
        MIME_TYPE_TO_DOCUMENT_FORMAT_MAPPING.put("application/yyyy", "OT");
    }
    
    public ORUCreator(IIResource senderDevice, IIResource senderOrganization, List<String> sourceDomains, String svnrDomain, String version, String charset)
    {
        this.senderDevice = senderDevice;
        this.senderOrganization = senderOrganization;
        this.sourceDomains = sourceDomains;
        this.svnrDomain = svnrDomain;
        this.version = version;
        this.charset = charset;
    }
    
    /**
     * Creates an ORU^R01 message notifying about an XDS Document reference.
     * @param doc The XDS Document for which this notification should be sent.
     * @param patient The patient that the notification should be sent for.
     * @param receiverDevice The recipient of the notification
     * @param receiverOrganization The recipient organization
     * @return The built ORU Message
     * @throws Exception Any exception which might occur
     */
    public Message createORUMessage(XdsDoc doc, Patient patient, IIResource receiverDevice, IIResource receiverOrganization) throws Exception
    {
        // The patient is not checked here. setPID rejects a null patient after MSH has already
        // been filled, but the exception still aborts the whole build.
        if (doc == null || sourceDomains == null || svnrDomain == null) throw new IllegalArgumentException("Document and Domain configurations should both non-null!"); 
        
        String rspClassName = DefaultModelClassFactory.getVersionPackageName(version) + "message.ORU_R01";
        // An unknown version string fails here with ClassNotFoundException, which the caller
        // receives through the throws Exception clause.
        Class<?> rspClass = Class.forName(rspClassName);
        
        Message ret = (Message)rspClass.newInstance();
        
        // Index 0 selects the first repetition of each named segment; every filler then writes
        // into that one segment only.
        SegmentFinder segmentFinder = new SegmentFinder(ret);
        // MSH
        { 
            Segment msh = segmentFinder.findSegment("MSH", 0);
            setMSH(msh, senderDevice, senderOrganization, receiverDevice, receiverOrganization, charset);
        }
        // PID
        {
            Segment pid = segmentFinder.findSegment("PID", 0);
            setPID(pid, patient, sourceDomains, svnrDomain);
        }
        // PV1 (Add visitNumber and alternateVisitNumber only if they are set in the source document)
        {
            Segment pv1 = segmentFinder.findSegment("PV1", 0);
            setPV1(pv1, doc);
        }
        // OBR
        {
            Segment obr = segmentFinder.findSegment("OBR", 0);
            setOBR(obr, doc);
        }
        // OBX
        {
            Segment obx = segmentFinder.findSegment("OBX", 0);
            setOBX(obx, doc);
        }
        
        return ret;
    }
    
    private static void setMSH(Segment msh, IIResource senderDevice, IIResource senderOrganization, IIResource receiverDevice, IIResource receiverOrganization, String charset) throws HL7Exception, SException, DataTypeException
    {
        // MSH-1 and MSH-2 carry the field separator and encoding characters, which the pipe
        // encoder needs to serialise the message.
        Terser.set(msh,  1, 0, 1, 1, "|");
        Terser.set(msh,  2, 0, 1, 1, "^~\\&");
        //  Sender Device
        setMSHApplication(msh    , 3, senderDevice);
        // Sender Organization
        setMSHApplication(msh    , 4, senderOrganization );
        // Receiver Device
        setMSHApplication(msh    , 5, receiverDevice  );
        // Receiver Organization
        setMSHApplication(msh    , 6, receiverOrganization);
        //  Date/Time of Message
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        // Message time is taken from the current clock at build time, so messages for different
        // receivers can differ in MSH-7.
        Terser.set(msh,  7, 0, 1, 1, CommonTS.toHl7TSFormat(gc));
        //    Message Type
        Terser.set(msh,  9, 0, 1, 1, "ORU"); 
        // MSH-9 gets the event code R01 in component 2 and the message structure ORU_R01 in
        // component 3.
        Terser.set(msh,  9, 0, 2, 1, "R01");
        Terser.set(msh,  9, 0, 3, 1, "ORU_R01");
        //  Message Control ID
        String msgContolId = Hl7V2MsgIDGenerator.instance().createNewMsgID();
        // A fresh control ID is generated on each call, so every receiver's copy of a notification
        // gets its own MSH-10.
        Terser.set(msh, 10, 0, 1, 1, msgContolId);
        //  Processing ID
        Terser.set(msh, 11, 0, 1, 1, "P");
        //  HL7 Version
        Terser.set(msh, 12, 0, 1, 1, msh.getMessage().getVersion());
        //  Accept Acknowledgment Type
        Terser.set(msh, 15, 0, 1, 1, "AL");
        //  Character Set
        Terser.set(msh, 18, 0, 1, 1, charset);
    }
    
    /**
     * Fills an HD field from an identifier: component 1 gets the assigning authority name,
     * component 2 the root, and component 3 "ISO" only when the root is not blank. For example,
     * root "1.2.3" with name "LAB" gives LAB^1.2.3^ISO. A null identifier leaves the field empty.
     */
    private static void setMSHApplication(Segment msh, int index, IIResource appIdentifier) throws HL7Exception
    {
        if (msh == null || appIdentifier == null) return;
        //  Application
        Terser.set(msh  , index, 0, 2, 1, appIdentifier.getRoot());
        //  Name
        Terser.set(msh, index, 0, 1, 1, appIdentifier.getAssigningAuthorityName());
        if(appIdentifier.getRoot() != null && appIdentifier.getRoot().trim().length() > 0)
                //  Type of Id
                Terser.set(msh, index, 0, 3, 1, "ISO");
    }
    
    /**
     * OBR carries the document's name in OBR-4.2, its service start time in OBR-7 and its creation
     * time in OBR-22, with result status fixed to final.
     */
    private static void setOBR(Segment obr, XdsDoc doc) throws Exception
    {
        if (obr == null || doc == null) throw new IllegalArgumentException("Document and Segment should both non-null!");
        // Universal Service Identifier
        //  Text
        Terser.set(obr, 4, 0, 2, 1, (String) XdsDoc.T_Name.getXValue(doc).value());
        // Observation Date/Time (Service start time of the document)
        Terser.set(obr, 7, 0, 1, 1, XdsDoc.T_ServiceStartTime.getXValue(doc).getValueStr());
        // Result RPT/STAT Date/Time (Document creation time)
        Terser.set(obr, 22, 0, 1, 1, XdsDoc.T_CreationTime.getXValue(doc).getValueStr());
        // Result Status
        Terser.set(obr, 25, 0, 1, 1, "F");
        // Type code and class code of the document
        XdsValueClassification typeCode = XdsDoc.T_TypeCode.read(doc, false);
        // Type code and class code are optional and are skipped when absent. They go into
        // components 1 and 2 of the same OBR-45 field.
        if(typeCode != null) Terser.set(obr, 45, 0, 1, 1, typeCode.getNodeRepresentation());        
        XdsValueClassification classCode = XdsDoc.T_ClassCode.read(doc, false);
        if(classCode != null) Terser.set(obr, 45, 0, 2, 1, classCode.getNodeRepresentation());
    }

    private static void setPV1(Segment pv1, XdsDoc doc) throws Exception
    {
        if(pv1 == null || doc == null) throw new IllegalArgumentException("Document and Segment should both non-null!");

        // Each visit number is written only when the slot is present, so a document without them
        // leaves PV1 empty apart from what the message class itself sets.
        XdsValueString visitNumber = T_VisitNumber.read(doc, false);
        if(visitNumber != null)
        {
            //  Visitnumber
            Terser.set(pv1, 5, 0, 1, 1, (String) visitNumber.value());
        }        

        XdsValueString alternateVisitNumber = T_AlternateVisitNumber.read(doc, false);
        if(alternateVisitNumber != null)
        {
            //  Alternate Visitnumber
            Terser.set(pv1, 19, 0, 1, 1, (String) alternateVisitNumber.value());
        }        
    }
    
    /**
     * OBX declares a reference-pointer value whose only content is the document's unique ID in
     * OBX-5.
     */
    private static void setOBX(Segment obx, XdsDoc doc) throws Exception
    {
        if(obx == null || doc == null) throw new IllegalArgumentException("Document and Segment should both non-null!");
        
        // Value Type, e.g. RP --> HL7v2 Reference Pointer data type
        Terser.set(obx, 2, 0, 1, 1, "RP");
        // Observation Value: unique id of the document
        Terser.set(obx, 5, 0, 1, 1, (String) XdsDoc.T_UniqueID.getXValue(doc).value());
    }
    
    /**
     * Requires both a source-domain id and an SVNR id among the patient's grouped ids; a missing
     * list or either missing id throws IllegalArgumentException. The remaining demographics are
     * copied as found.
     */
    private static void setPID(Segment seg, Patient patient, List<String> sourceDomains, String svnrDomain) throws HL7Exception
    {
        if(patient == null || seg == null) throw new IllegalArgumentException("Patient and Segment should both non-null!");
        
        List<II> ids = PatientExtractor.extractGroupedIDs(patient);
        if(ids == null) throw new IllegalArgumentException("No Patient id Found in the provided Patient!");
        
        // Null ids are skipped. Because findAny on a sequential stream is used, one matching id is
        // chosen when several roots match.
        Optional<II> srcIdentifier = ids.stream().
                                                 filter(x->x != null && sourceDomains.contains(x.getRoot())).
                                                 findAny();
        if(!srcIdentifier.isPresent()) throw new IllegalArgumentException("No Source Identifier Found in the provided Patient!");
        
        Optional<II> svnr = ids.stream().
                                        filter(x->x != null && svnrDomain.equals(x.getRoot())).
                                        findAny();
        if(!svnr.isPresent()) throw new IllegalArgumentException("No SVNR Found in the provided Patient!");

        // The source id goes into repetition 0 of PID-3 and the SVNR id into repetition 1, so
        // their order in the message is fixed.
        IdentifierSetter.setId(seg, 3, 0, srcIdentifier.get());
        IdentifierSetter.setId(seg, 3, 1, svnr.get());
        //  SSN Number
        Terser.set(seg, 19, 0, 1, 1, svnr.get().getExtension());
        //  Patient Name
        EntityName name = PatientExtractor.extractPatientName(patient, 0);
        // Only the first family part and the first given part of the first name are used; further
        // parts are dropped.
        if(name != null)
        {
            //  Family Name
            if(name.getFamily() != null && name.getFamily().size() > 0 && name.getFamily().get(0) != null)
                Terser.set( seg, 5, 0, 1, 1, ((EntityNamePart) name.getFamily().get(0)).getValue());    
            //  Given Name
            if(name.getGiven() != null && name.getGiven().size() > 0 && name.getGiven().get(0) != null)
                Terser.set( seg, 5, 0, 2, 1, ((EntityNamePart) name.getGiven().get(0)).getValue());
        }
        //  Date Time of Birth
        Terser.set( seg,  7, 0, 1, 1, PatientExtractor.extractHL7BirthTime(patient));
        //  Administrative Sex
        Terser.set( seg,  8, 0, 1, 1, PatientExtractor.extractAdministrativeGenderCode(patient));
        //  Address
        Address address = PatientExtractor.extractPatientAddress(patient, 0);
        // The street address line takes priority, and the street name is used only when no full
        // line is present.
        if(address != null)
        {
            //  Street Address
            if(address.getStreetAddressLine() != null)
                Terser.set( seg, 11, 0, 1, 1, address.getStreetAddressLine());
            else if(address.getStreetName() != null)
                Terser.set( seg, 11, 0, 1, 1, address.getStreetName());
            //  City
            Terser.set( seg, 11, 0, 3, 1, address.getCity());
            //  Zipcode
            Terser.set( seg, 11, 0, 5, 1, address.getPostalCode());
            //  Country
            Terser.set( seg, 11, 0, 6, 1, address.getCountry());
        }
        //  Citizenship
        Terser.set( seg, 26, 0, 1, 1, PatientExtractor.extractCitizenship(patient, 0));
    }
}

package com.lanbelor.xds.util;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorRandomUUID;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.IntendedRecipient;
import com.lanbelor.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.query.metadata.DocumentItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * This class holds some useful util methods to convert input parameters to Xds 
 * valid and meaningfull MetaData
 * <p/>
 */
public class XdsMetadataUtil {
    
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //
    //                         Inner Class
    //
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * This inner class contains a collection of <code>CodeItems"</code> 
     * related to document metadata
     * <p/>
     */
    public static class MetadataCICollection {
        /**
         * As a static nested class, instances can be created by any caller through the public
         * constructors. Any field that no constructor or setter assigns stays null, and its
         * getter returns null.
         */
        private CodeItem authorInstitution         = null;
        private CodeItem authorPerson              = null;
        private CodeItem authorRole                = null;
        private CodeItem authorSpeciality          = null;
        private CodeItem authorTelecommunication   = null;
        private CodeItem classCode                 = null;
        private CodeItem confidentialityCode       = null;
        private CodeItem contentTypeCode           = null;
        private CodeItem creationTime              = null;
        private CodeItem description               = null;
        private CodeItem eventCodes                = null;
        private CodeItem formatCode                = null;
        private CodeItem healthcareFacilityTypeCode= null;
        private CodeItem intendedRecipients        = null;
        private CodeItem legalAuthenticator        = null;
        private CodeItem mimeType                  = null;
        private CodeItem name                      = null;
        private CodeItem practiceSettingCode       = null;
        private CodeItem typeCode                  = null;
        private CodeItem size                      = null;
        private CodeItem sourceID                  = null;
        private CodeItem sourceRecordTargetID      = null;
        private CodeItem sourceRecordTargetInfo    = null;

        /**
         * Constructor given a collection of <code>CodeItems</code> related to 
         * document metadata.
         * <p/>
         * @param authorInstitution codeitem containing comma separated values for AuthorInstitution
         * @param authorPerson codeitem containing one value for AuthorPerson
         * @param authorRole codeitem containing comma separated values for AuthorRole
         * @param authorSpeciality codeitem containing comma separated values for AuthorSpeciality
         * @param authorTelecommunication codeitem containing comma separated values for AuthorTelecomunication
         * @param description codeitem containing description of submission set
         * @param intendedRecipient codeitem containing comma separated values for IntendedRecipient
         * @param name codeitem containing the name of the submission set
         * @param sourceID codeitem containing the source id (e.g. a system OID)
         */
        public MetadataCICollection(CodeItem authorInstitution, 
                CodeItem authorPerson,  CodeItem authorRole, 
                CodeItem authorSpeciality,  CodeItem authorTelecommunication, 
                CodeItem description, CodeItem intendedRecipient, 
                CodeItem name, CodeItem sourceID) {
            // Only the submission set fields are assigned, and the document fields and
            // contentTypeCode stay null. mapDocumentSubSet needs setContentTypeCode to be called
            // first.
            super();
            this.name = name;
            this.authorInstitution = authorInstitution;
            this.authorPerson = authorPerson;
            this.authorRole = authorRole;
            this.authorSpeciality = authorSpeciality;
            this.authorTelecommunication = authorTelecommunication;
            this.description = description;
            this.intendedRecipients = intendedRecipient;
            this.sourceID = sourceID;
        }

        /**
         * Constructor given a collection of <code>CodeItems</code> related to 
         * document metadata.
         * <p/>
         * @param authorInstitution codeitem containing comma separated values for AuthorInstitution
         * @param authorPerson codeitem containing one value for AuthorPerson
         * @param authorRole codeitem containing comma separated values for AuthorRole
         * @param authorSpeciality codeitem containing comma separated values for AuthorSpeciality
         * @param authorTelecommunication codeitem containing comma separated values for AuthorTelecomunication
         * @param classCode codeItem containing comma separated values for ClassCode
         * @param confidentialityCode codeItem containing comma separated values for ConfidentialityCode
         * @param creationTime codeitem (date)  when this document was created
         * @param description codeitem containing comma separated values for Description
         * @param formatCode codeItem containing comma separated values for FormatCode
         * @param healthcareFaciltyTypeCode codeItem containing comma separated values for HealthcareFacilityTypeCode
         * @param legalAuthenticator codeItem containing the legal authenticator's name
         * @param mimeType codeItem containing the mimeType (e.g. text/pdf)
         * @param name codeitem containing the name of the submission set
         * @param practiceSettingCode codeItem containing the practice setting code (e.g. GP)
         * @param typeCode codeItem containing the TypeCode
         * @param sourceRecordTargetID codeItem containing the source record target ID (e.g. OID representing the system)
         * @param sourceRecordTargetInfo codeItem containing comma separated values for the SourceRecordTargetInfo
         * @param size  codeitem containing the size of the document in bytes
         */
        public MetadataCICollection(CodeItem authorInstitution, 
                CodeItem authorPerson,  CodeItem authorRole, 
                CodeItem authorSpeciality,  CodeItem authorTelecommunication, 
                CodeItem classCode,  CodeItem confidentialityCode, 
                CodeItem creationTime, CodeItem description, 
                CodeItem eventCodes,  CodeItem formatCode, 
                CodeItem healthcareFaciltyTypeCode, CodeItem legalAuthenticator, 
                CodeItem mimeType, CodeItem name,  
                CodeItem practiceSettingCode, CodeItem typeCode, 
                CodeItem sourceRecordTargetID, CodeItem sourceRecordTargetInfo,
                CodeItem size) {
            // intendedRecipients, sourceID and contentTypeCode stay null. This is enough for
            // mapDocumentMetadata, which reads none of them.
            super();
            this.name = name;
            this.authorInstitution = authorInstitution;
            this.authorPerson = authorPerson;
            this.authorRole = authorRole;
            this.authorSpeciality = authorSpeciality;
            this.authorTelecommunication = authorTelecommunication;
            this.classCode = classCode;
            this.confidentialityCode = confidentialityCode;
            this.creationTime = creationTime;
            this.description = description;
            this.eventCodes = eventCodes;
            this.formatCode = formatCode;
            this.healthcareFacilityTypeCode = healthcareFaciltyTypeCode;
            this.legalAuthenticator = legalAuthenticator;
            this.mimeType = mimeType;
            this.practiceSettingCode = practiceSettingCode;
            this.typeCode = typeCode;
            this.sourceRecordTargetID = sourceRecordTargetID;
            this.sourceRecordTargetInfo = sourceRecordTargetInfo;
            this.size = size;
        }

        /**
         * Constructor given a collection of <code>CodeItems</code> related to 
         * document metadata.
         * <p/>
         * @param authorInstitution codeitem containing comma separated values for AuthorInstitution
         * @param authorPerson codeitem containing one value for AuthorPerson
         * @param authorRole codeitem containing comma separated values for AuthorRole
         * @param authorSpeciality codeitem containing comma separated values for AuthorSpeciality
         * @param authorTelecommunication codeitem containing comma separated values for AuthorTelecomunication
         * @param classCode codeItem containing comma separated values for ClassCode
         * @param confidentialityCode codeItem containing comma separated values for ConfidentialityCode
         * @param creationTime codeitem (date)  when this document was created
         * @param description codeitem containing comma separated values for Description
         * @param formatCode codeItem containing comma separated values for FormatCode
         * @param healthcareFaciltyTypeCode codeItem containing comma separated values for HealthcareFacilityTypeCode
         * @param intendedRecipient codeitem containing comma separated values for IntendedRecipient
         * @param legalAuthenticator codeItem containing the legal authenticator's name
         * @param mimeType codeItem containing the mimeType (e.g. text/pdf)
         * @param name codeitem containing the name of the submission set
         * @param practiceSettingCode codeItem containing the practice setting code (e.g. GP)
         * @param typeCode codeItem containing the TypeCode
         * @param sourceID codeitem containing the source id (e.g. a system OID)
         * @param sourceRecordTargetID codeItem containing the source record target ID (e.g. OID representing the system)
         * @param sourceRecordTargetInfo codeItem containing comma separated values for the SourceRecordTargetInfo
         * @param size  codeitem containing the size of the document in bytes
         */
        public MetadataCICollection(CodeItem authorInstitution, 
                CodeItem authorPerson,  CodeItem authorRole, 
                CodeItem authorSpeciality,  CodeItem authorTelecommunication, 
                CodeItem classCode,  CodeItem confidentialityCode, 
                CodeItem creationTime, CodeItem description, 
                CodeItem eventCodes,  CodeItem formatCode, 
                CodeItem healthcareFaciltyTypeCode, CodeItem intendedRecipient, 
                CodeItem legalAuthenticator, CodeItem mimeType, 
                CodeItem name,  CodeItem practiceSettingCode, 
                CodeItem typeCode, CodeItem sourceID, 
                CodeItem sourceRecordTargetID, CodeItem sourceRecordTargetInfo,
                CodeItem size) {
            // Every field except contentTypeCode is assigned here.
            super();
            this.name = name;
            this.authorInstitution = authorInstitution;
            this.authorPerson = authorPerson;
            this.authorRole = authorRole;
            this.authorSpeciality = authorSpeciality;
            this.authorTelecommunication = authorTelecommunication;
            this.classCode = classCode;
            this.confidentialityCode = confidentialityCode;
            this.creationTime = creationTime;
            this.description = description;
            this.eventCodes = eventCodes;
            this.formatCode = formatCode;
            this.healthcareFacilityTypeCode = healthcareFaciltyTypeCode;
            this.intendedRecipients = intendedRecipient;
            this.legalAuthenticator = legalAuthenticator;
            this.mimeType = mimeType;
            this.practiceSettingCode = practiceSettingCode;
            this.typeCode = typeCode;
            this.sourceRecordTargetID = sourceRecordTargetID;
            this.sourceRecordTargetInfo = sourceRecordTargetInfo;
            this.size = size;
            this.sourceID = sourceID;
        }

        public CodeItem getAuthorInstitution() {
            return authorInstitution;
        }

        public CodeItem getAuthorPerson() {
            return authorPerson;
        }

        public CodeItem getAuthorRole() {
            return authorRole;
        }

        public CodeItem getAuthorSpeciality() {
            return authorSpeciality;
        }

        public CodeItem getAuthorTelecommunication() {
            return authorTelecommunication;
        }

        public CodeItem getClassCode() {
            return classCode;
        }

        public CodeItem getConfidentialityCode() {
            return confidentialityCode;
        }

        /**
         * contentTypeCode can only be set through setContentTypeCode.
         */
        public CodeItem getContentTypeCode() {
            return contentTypeCode;
        }

        public CodeItem getCreationTime() {
            return creationTime;
        }

        public CodeItem getDescription() {
            return description;
        }

        public CodeItem getEventCodes() {
            return eventCodes;
        }

        public CodeItem getFormatCode() {
            return formatCode;
        }

        public CodeItem getHealthcareFacilityTypeCode() {
            return healthcareFacilityTypeCode;
        }

        public CodeItem getIntendedRecipients() {
            return intendedRecipients;
        }

        public CodeItem getLegalAuthenticator() {
            return legalAuthenticator;
        }

        public CodeItem getMimeType() {
            return mimeType;
        }

        public CodeItem getName() {
            return name;
        }

        public CodeItem getPracticeSettingCode() {
            return practiceSettingCode;
        }

        public CodeItem getTypeCode() {
            return typeCode;
        }

        public CodeItem getSize() {
            return size;
        }

        public CodeItem getSourceID() {
            return sourceID;
        }

        public CodeItem getSourceRecordTargetID() {
            return sourceRecordTargetID;
        }

        public CodeItem getSourceRecordTargetInfo() {
            return sourceRecordTargetInfo;
        }

        public void setAuthorInstitution(CodeItem authorInstitution) {
            this.authorInstitution = authorInstitution;
        }

        public void setAuthorPerson(CodeItem authorPerson) {
            this.authorPerson = authorPerson;
        }

        public void setAuthorRole(CodeItem authorRole) {
            this.authorRole = authorRole;
        }

        public void setAuthorSpeciality(CodeItem authorSpeciality) {
            this.authorSpeciality = authorSpeciality;
        }

        public void setAuthorTelecommunication(CodeItem authorTelecommunication) {
            this.authorTelecommunication = authorTelecommunication;
        }

        public void setClassCode(CodeItem classCode) {
            this.classCode = classCode;
        }

        public void setConfidentialityCode(CodeItem confidentialityCode) {
            this.confidentialityCode = confidentialityCode;
        }

        public void setContentTypeCode(CodeItem contentTypeCode) {
            this.contentTypeCode = contentTypeCode;
        }

        public void setCreationTime(CodeItem creationTime) {
            this.creationTime = creationTime;
        }

        public void setDescription(CodeItem description) {
            this.description = description;
        }

        public void setEventCodes(CodeItem eventCodes) {
            this.eventCodes = eventCodes;
        }

        public void setFormatCode(CodeItem formatCode) {
            this.formatCode = formatCode;
        }

        public void setHealthcareFacilityTypeCode(CodeItem healthcareFacilityTypeCode) {
            this.healthcareFacilityTypeCode = healthcareFacilityTypeCode;
        }

        public void setIntendedRecipients(CodeItem intendedRecipients) {
            this.intendedRecipients = intendedRecipients;
        }

        public void setLegalAuthenticator(CodeItem legalAuthenticator) {
            this.legalAuthenticator = legalAuthenticator;
        }

        public void setMimeType(CodeItem mimeType) {
            this.mimeType = mimeType;
        }

        public void setName(CodeItem name) {
            this.name = name;
        }

        public void setPracticeSettingCode(CodeItem practiceSettingCode) {
            this.practiceSettingCode = practiceSettingCode;
        }

        public void setTypeCode(CodeItem typeCode) {
            this.typeCode = typeCode;
        }

        public void setSize(CodeItem size) {
            this.size = size;
        }

        public void setSourceID(CodeItem sourceID) {
            this.sourceID = sourceID;
        }

        public void setSourceRecordTargetID(CodeItem sourceRecordTargetID) {
            this.sourceRecordTargetID = sourceRecordTargetID;
        }

        public void setSourceRecordTargetInfo(CodeItem sourceRecordTargetInfo) {
            this.sourceRecordTargetInfo = sourceRecordTargetInfo;
        }
        
        
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //
    //                         Private Constructor
    //
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
   
    
    // Disable Constructor.
    private XdsMetadataUtil() {
        // hide constructor
    }

    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    //
    //                         Public Methods
    //
    //////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
   
    /**
     * This method returns a <code>SubmissionSetMetadata</code> Java Type based on
     * the input of the arguments 
     * <p/>
     * @param ssmMap a HashMap that holds the metadata values of the Submissionset 
     * @param patID the patient ID related to this DocumentSubSet
     * @param rootUID the root OID that is used to generate the UniqueID of the packages
     * @param languageCode the language code 
     * @return a SubmissionSetMetadata Java Type that can be used to be added to a XDS <code>ProvideAndRegisterDocumentSetRequestType</code> Java Type
     * @throws Exception 
     */
    public static SubmissionSetMetadata mapDocumentSubSet(HashMap<String, String> ssmMap, String patID, String rootUID, String languageCode, STL log) throws Exception {
        // A null or empty map yields null rather than an empty submission set, so callers must
        // handle null. This check runs before log is used.
        if ( (ssmMap == null) || (ssmMap.size() == 0)) return null;
        
        log.trace("XdsMetadataUtil.mapDocumentSubSet: Generate submissionSetMetadata from HashMap");
        SubmissionSetMetadata ssm = new SubmissionSetMetadata();
        StringBuffer sb = new StringBuffer();
        sb.append("Adding SubmissionSetMetadata: ");
        // HashMap iteration order is unspecified, so the order of entries in this debug line can
        // differ between runs.
        for (String key : ssmMap.keySet()) sb.append(key + ":"  +ssmMap.get(key) + " ; ");
        log.debug("XdsMetadataUtil.mapDocumentSubSet - " + sb.toString());
        
        // The submission set always gets exactly one author, built from the Author entries of the
        // map.
        ssm.setAuthor(XdsMetadataUtil.mapAuthor(ssmMap));
        ssm.setContentTypeCode(XdsMetadataUtil.getIheClassifactionFromStr(log,SchemeSetDefinition.ContentTypeCodes,ssmMap.get("ContentTypeCode"), languageCode));
        // A malformed IntendedRecipients value throws and aborts the whole mapping.
        ssm.setIntendedRecipients(XdsMetadataUtil.getIntendedRecipientsFromStr(log,ssmMap.get("IntendedRecipients")));
        // Description, Name and SourceID are copied as plain strings, without splitting.
        ssm.setDescription(ssmMap.get("Description"));
        ssm.setName(ssmMap.get("Name"));
        ssm.setSourceID(ssmMap.get("SourceID"));
        // Submission time is always the moment of mapping. No map entry can set it.
        ssm.setSubmissionTime(Calendar.getInstance());
        ssm.setPatientID(patID);
        // The unique ID is a new OID under rootUID and the UUID is random. Mapping the same map
        // twice therefore yields two distinct submission sets.
        ssm.setUniqueID(XdsMetadataUtil.new_OID(rootUID));
        ssm.setUUID(new IDGeneratorRandomUUID("urn:uuid:").generate());
        return ssm;
    }

    /**
     * This method converts a collection of <code>CodeItem'</code>s related to the Submission set 
     * to a valid SubmissionSetMetaData 
     * <p/>
     * @param ssmCiCol a collection of <code>CodeItem'</code>s
     * @param patID the patient id related to this SubmissionSetMetadata
     * @param rootUID the rootId in OID format 
     * @param languageCode the language code 
     * @return a Java XDS SubmissionSetMetadata Type (<code>SubmissionSetMetadata.java</code>) that can be added to a 
     * <code>ProvideAndRegisterDocumentSetRequestType</code>  Java Type
     * @throws Exception 
     * @see <code>ProvideAndRegisterDocumentSetRequestType</code> 
     */
    public static SubmissionSetMetadata mapDocumentSubSet(MetadataCICollection ssmCiCol, String patID, String rootUID, String languageCode, STL log) throws Exception {
        log.trace("XdsMetadataUtil.mapDocumentSubSet: Generate submissionSetMetadata, convert CodeItems to HashMap");
        HashMap<String, String> ssmMap = new HashMap<>();
        ssmMap.put("AuthorInstitution", ssmCiCol.getAuthorInstitution().getValue());
        ssmMap.put("AuthorPerson", ssmCiCol.getAuthorPerson().getValue());
        ssmMap.put("AuthorRole", ssmCiCol.getAuthorRole().getValue());
        ssmMap.put("AuthorSpeciality", ssmCiCol.getAuthorSpeciality().getValue());
        ssmMap.put("AuthorTelecommunication", ssmCiCol.getAuthorTelecommunication().getValue());
        // No constructor assigns contentTypeCode. setContentTypeCode must be called before this
        // overload runs, otherwise getValue() on the null getter result throws a
        // NullPointerException.
        ssmMap.put("ContentTypeCode", ssmCiCol.getContentTypeCode().getValue());
        ssmMap.put("Description", ssmCiCol.getDescription().getValue());
        ssmMap.put("IntendedRecipients", ssmCiCol.getIntendedRecipients().getValue());
        ssmMap.put("Name", ssmCiCol.getName().getValue());
        ssmMap.put("SourceID", ssmCiCol.getSourceID().getValue());
        // The map built here always has ten entries, so the null-or-empty check of the map
        // overload never returns null on this path. Individual values may still be null.
        return  XdsMetadataUtil.mapDocumentSubSet(ssmMap, patID, rootUID, languageCode, log);
    }
    
    /**
     * This method maps a given set of parameters from a HashMap to a valid <code>DocumentItem</code> type. The input data needs to have 
     * certain formatting rules that are descriped in the user guide of the toolkit
     * <p/>
     * @param dmMap HashMap holding values that are used to construct a valid DocumentItem DocumentItem metadata structure used in the package
     * @param patID patient id related to this document item 
     * @param srcRecTarget overrides parameter "SourceRecordTargetID" in dmMap if not null (may be left empty)
     * @param srcRecTargetInfo overrides parameter "SourceRecordTargetInfo" in dmMap if not null (may be left empty)
     * @param rootUID the root uid of the document
     * @param oddXdsRepoUid holds the repositoryID  
     * @param languageCode a lang ISO 639-1 language code (e.g. en, de, nl)
     * @param log subclass of adapter logger
     * @return a Java Type DocumentItem that can be used to be added to a XDS <code>ProvideAndRegisterDocumentSetRequestType</code> Java Type
     * @throws Exception 
     */
    public static DocumentItem mapDocumentMetadata(HashMap<String, String> dmMap, String patID, String srcRecTarget, List<String> srcRecTargetInfo, String rootUID, String oddXdsRepoUid, String languageCode, STL log) throws Exception {
        log.trace("XdsMetadataUtil.mapDocumentMetadata: Generate documentMetadata from HashMap");
        // The entry UUID is random per call and carries the "urn:uuid:" prefix. The unique ID set
        // below is a separate OID.
        DocumentItem doc = new DocumentItem(new IDGeneratorRandomUUID("urn:uuid:").generate());
        StringBuffer sb = new StringBuffer();
        sb.append("Adding DocumentMetaData: ");
        // dmMap must not be null. Unlike mapDocumentSubSet there is no null check, and this loop
        // throws a NullPointerException.
        for (String key : dmMap.keySet()) sb.append(key + ":"  +dmMap.get(key) + " ; ");
        sb.append("oddRootUID:" + rootUID + " ; OddXdsRepuUid:" + oddXdsRepoUid + ";");
        log.debug("XdsMetadataUtil.mapDocumentMetadata - " + sb.toString());
        
        doc.setDescription(dmMap.get("Description"));
        doc.setAuthor(XdsMetadataUtil.mapAuthor(dmMap));
        doc.setClassCode(XdsMetadataUtil.getIheClassifactionFromStr(log, SchemeSetDefinition.ClassCodes,dmMap.get("ClassCode"), languageCode));
        // ConfidentialityCode and EventCode may hold several codes separated by ';', and each is
        // resolved like a single code. The other coded fields take one value.
        doc.setConfidentialityCode(XdsMetadataUtil.getIheClassifactionsFromStr(log, SchemeSetDefinition.ConfidentialityCode,dmMap.get("ConfidentialityCode"), languageCode));
        // When CreationTime is missing or blank, the current time is used; else its XDS date/time (UTC).
        if ((dmMap.get("CreationTime") == null) || (dmMap.get("CreationTime").trim().length() == 0) ) doc.setCreationTime(Calendar.getInstance());
        else doc.setCreationTime(DateFormater.parseDate(dmMap.get("CreationTime").trim()));
        doc.setDescription(dmMap.get("Description"));
        doc.setEventCode(XdsMetadataUtil.getIheClassifactionsFromStr(log, SchemeSetDefinition.EventCodes,dmMap.get("EventCode"), languageCode));
        // The event code list is never left null. When EventCode is absent, the list is empty.
        if (doc.getEventCode() == null) doc.setEventCode(new ArrayList<IHEClassification>());
        doc.setFormatCode(XdsMetadataUtil.getIheClassifactionFromStr(log, SchemeSetDefinition.FormatCodes,dmMap.get("FormatCode"), languageCode));
        doc.setHealthcareFacilityCode(XdsMetadataUtil.getIheClassifactionFromStr(log, SchemeSetDefinition.HealthcareFacilityTypeCode,dmMap.get("HealthcareFacilityCode"), languageCode));
        // The document language comes from the LanguageCode map entry. The languageCode argument
        // only selects the language of the code lookups.
        doc.setLanguageCode(dmMap.get("LanguageCode"));
        doc.setLegalAuthenticator(dmMap.get("LegalAuthenticator"));
        doc.setMimeType(XdsMetadataUtil.getMimeTypeFromStr(log, SchemeSetDefinition.MimeTypes,dmMap.get("MimeType"), languageCode));
        doc.setName(dmMap.get("Name"));
        doc.setPracticeSettingCode(XdsMetadataUtil.getIheClassifactionFromStr(log, SchemeSetDefinition.PracticeSettingCode,dmMap.get("PracticeSettingCode"), languageCode));
        doc.setTypeCode(XdsMetadataUtil.getIheClassifactionFromStr(log, SchemeSetDefinition.TypeCodes,dmMap.get("TypeCode"), languageCode));
        doc.setPatientID(patID);
        // Any non-null override wins, including an empty string. Only null falls back to the map
        // entry.
        doc.setSourceRecordTargetID((srcRecTarget != null)?srcRecTarget:dmMap.get("SourceRecordTargetID"));
        // The same rule applies to the list: an empty list still replaces the map value. The map
        // value is split on ',' by getStringList, so a blank value gives null.
        doc.setSourceRecordTargetInfo((srcRecTargetInfo != null)?srcRecTargetInfo: XdsMetadataUtil.getStringList(dmMap.get("SourceRecordTargetInfo")));
        doc.setUniqueID(XdsMetadataUtil.new_OID(rootUID));
        // The repository unique ID is passed through unchanged.
        doc.setRepositoryUniqueID(oddXdsRepoUid);
        try {
            // The size string is parsed as a decimal long without trimming. "1024" sets 1024,
            // while " 1024" or "1.5" raises NumberFormatException and leaves the size unset.
            if (dmMap.get("Size") != null) doc.setSize(new Long(dmMap.get("Size")));
        } catch (NumberFormatException e) {
            // an invalid size is only logged
            log.debug(e);
        }
        log.debug(doc);
        return doc;
    }
    
    
    /**
     * This method maps a given set of parameters from a <code>CodeItem</code> 
     * collection to a valid <code>DocumentItem</code> type. The input data needs to have 
     * certain formatting rules that are descriped in the user guide of the toolkit
     * <p/>
     * @param dmCiCol collection of CodeItems holding values that are used to construct a valid DocumentItem metadata structure used in the package
     * @param patID patient id related to this document item 
     * @param srcRecTarget overrides parameter "SourceRecordTargetID" in dmMap if not null (may be left empty)
     * @param srcRecTargetInfo overrides parameter "SourceRecordTargetInfo" in dmMap if not null (may be left empty)
     * @param rootUID the root uid of the document
     * @param oddXdsRepoUid holds the repositoryID  
     * @param languageCode a lang ISO 639-1 language code (e.g. en, de, nl)
     * @param log subclass of adapter logger
     * @return a Java Type DocumentItem that can be used to be added to a XDS <code>ProvideAndRegisterDocumentSetRequestType</code> Java Type
     * @throws Exception 
     */
    public static DocumentItem mapDocumentMetadata(MetadataCICollection dmCiCol, String patID, String srcRecTarget, List<String> srcRecTargetInfo, String rootUID, String oddXdsRepoUid, String languageCode, STL log) throws Exception {
        log.trace("XdsMetadataUtil.mapDocumentMetadata: Generate documentMetadata, convert CodeItems to HashMap");
        HashMap<String, String> dmMap = new HashMap<>();
        // Every CodeItem read here must be non-null. The second and third constructors assign all
        // of them, while the first leaves classCode, creationTime, eventCodes, size and the other
        // document items null. IntendedRecipients and SourceID are not copied, so they have no
        // effect on the document item.
        dmMap.put("AuthorInstitution", dmCiCol.getAuthorInstitution().getValue());
        dmMap.put("AuthorPerson", dmCiCol.getAuthorPerson().getValue());
        dmMap.put("AuthorRole", dmCiCol.getAuthorRole().getValue());
        dmMap.put("AuthorSpeciality", dmCiCol.getAuthorSpeciality().getValue());
        dmMap.put("AuthorTelecommunication", dmCiCol.getAuthorTelecommunication().getValue());
        dmMap.put("ClassCode", dmCiCol.getClassCode().getValue());
        dmMap.put("ConfidentialityCode", dmCiCol.getConfidentialityCode().getValue());
        dmMap.put("CreationTime", dmCiCol.getCreationTime().getValue());
        dmMap.put("Description", dmCiCol.getDescription().getValue());
        dmMap.put("EventCode", dmCiCol.getEventCodes().getValue());
        dmMap.put("FormatCode", dmCiCol.getFormatCode().getValue());
        dmMap.put("HealthcareFacilityCode", dmCiCol.getHealthcareFacilityTypeCode().getValue());
        dmMap.put("LegalAuthenticator", dmCiCol.getLegalAuthenticator().getValue());
        dmMap.put("MimeType", dmCiCol.getMimeType().getValue());
        dmMap.put("Name", dmCiCol.getName().getValue());
        dmMap.put("PracticeSettingCode", dmCiCol.getPracticeSettingCode().getValue());
        dmMap.put("TypeCode", dmCiCol.getTypeCode().getValue());
        dmMap.put("SourceRecordTargetID", dmCiCol.getSourceRecordTargetID().getValue());
        dmMap.put("SourceRecordTargetInfo", dmCiCol.getSourceRecordTargetInfo().getValue());
        dmMap.put("Size", dmCiCol.getSize().getValue());
        // No LanguageCode entry is added, so the document language code is set to null on this
        // path. The languageCode argument is used only for code lookups.
        return XdsMetadataUtil.mapDocumentMetadata(dmMap, patID, srcRecTarget, srcRecTargetInfo, rootUID, oddXdsRepoUid, languageCode, log);
    }
   
    
    /**
     * This method generates a OID starting root OID
     * <p/>
     * @param rootOID the root OID that needs to be used to generate the OID
     * @return a newly generated OID
     */
    public static String new_OID(String rootOID) {
        // A null or empty root falls back to the no-argument newOID. Each call asks the factory
        // for a new OID, so mapping the same input twice gives two unique IDs.
        return ((rootOID != null) && (rootOID.length() > 0))?OIDFactory.getInstance().newOID(rootOID):OIDFactory.getInstance().newOID();
    }
    
    /*
     * Builds a single author from the comma separated AuthorInstitution,
     * AuthorTelecommunication, AuthorRole and AuthorSpeciality values and the AuthorPerson value
     */
    public static List<AuthorMetadata>mapAuthor(HashMap<String, String> map) {
        // The result always holds exactly one author, even when every author entry is absent. In
        // that case its lists and person are null.
        List<AuthorMetadata> authors = new ArrayList<AuthorMetadata>();
        // AuthorPerson is taken as a single value and never split on commas. The constructor order
        // is institutions, person, telecommunication.
        AuthorMetadata author = new AuthorMetadata(getStringList(map.get("AuthorInstitution")), map.get("AuthorPerson"), getStringList(map.get("AuthorTelecommunication")));
        author.setAuthorRole(getStringList(map.get("AuthorRole")));
        author.setAuthorSpeciality(getStringList(map.get("AuthorSpeciality")));
        authors.add(author);
        return authors;
    }
    
    /*
     * Converts a string to a List where each each value is separated by a ','!
     */   
    private static List<String>getStringList(String val) {
        // Blank input yields null, not an empty list.
        if ((val == null) || (val.trim().length() == 0)) return null;
        // Values are not trimmed and inner empty values are kept. "a, b,,c," gives ["a", " b", "",
        // "c"], because String.split drops only the trailing empty value.
        String[] values = val.split(",");
        List<String> sv = new ArrayList<String>();
        for (int i = 0 ; i < values.length ; i++) sv.add(values[i]);
        return sv;
    }
    
    /*
     * Converts a string to a list of IntendedRecipients. Recipients are separated by a ; (semicolon),
     * each one holds an organisation and a name separated by a , (comma)
     */
    public static List<IntendedRecipient>getIntendedRecipientsFromStr(STL log, String value) throws Exception {
        // Only null or zero length returns null, and whitespace is not trimmed.
        // "OrgA,NameA;OrgB,NameB" gives two recipients.
        if ((value == null) || (value.length() == 0)) return null;
        String[] loop = value.split(";");
        List<IntendedRecipient> rec = new ArrayList<IntendedRecipient>();
        for (int i = 0 ; i < loop.length ; i++ ) {
            String[] a = loop[i].split(",");
            // Each recipient needs exactly two parts. Because String.split drops trailing empty
            // strings, "OrgA,NameA," still passes. "OrgA" alone, or "OrgA,NameA,X", throws and
            // aborts the whole list.
            if (a.length != 2) throw new Exception("XdsMetadataUtil.getIntendedRecipientFromStr needs 2 values (organisation, name), given :" + value);
            // The third constructor argument is always null here.
            rec.add(new IntendedRecipient(a[0],a[1], null));
        }
        
        
        return rec;
    }
    
    
    // Splits the value by ';' and returns a list of IHEClassifications

    public static List<IHEClassification> getIheClassifactionsFromStr(STL log, SchemeSetDefinition ssDefinition,String value, String lang) throws Exception{
        // Only null or zero length counts as empty here. A blank string such as " " is passed on
        // to the lookup as a key.
        if ((value == null) || (value.length() == 0)) return null;
        String[] loop = value.split(";");
        List<IHEClassification> rec = new ArrayList<IHEClassification>();
        // Each ';' separated part is resolved on its own. A trailing ';' adds nothing, because
        // String.split drops trailing empty strings. An empty inner part, as in "A;;B", adds a
        // null entry, because the single-value method returns null for an empty string.
        for (int i = 0 ; i < loop.length ; i++ ) rec.add(getIheClassifactionFromStr(log, ssDefinition,loop[i], lang));
        return rec;
    }
    
   /*
    * If there are three comma separated values, they are a key,display,codingScheme triplet
    * else get the code from the key
    */
    public static IHEClassification getIheClassifactionFromStr(STL log, SchemeSetDefinition ssDefinition,String iheClass, String lang) throws Exception{
        if ((iheClass == null) || (iheClass.length() == 0)) return null;
        String[] a = iheClass.split(",");
        // Exactly three comma separated parts are taken as key, display and coding scheme without
        // any lookup, e.g. "K1,Report,SchemeA". Any other count, such as "K1" or "K1,Report",
        // sends the whole unsplit string to the code system as the key.
        if (a.length == 3) {
            return  new IHEClassification(a[0],a[1],a[2]);
        }
        else {
            try {
                 Code code = getCodeFromKey(log,ssDefinition, iheClass, lang);
                 if (code != null)  return new IHEClassification(code.getKey(),code.getDisplay(),code.getCodingScheme());
                 // A key unknown to the code system is not an error. Key, display and coding
                 // scheme all become the input string, so "X" gives ("X","X","X").
                 return new IHEClassification(iheClass,iheClass,iheClass);
             }
             catch (CodeSystemException e) {
                 // Lookup failures surface as a plain Exception that carries the
                 // CodeSystemException as its cause.
                 throw new Exception("XdsMetadataUtil.getIheClassifactionFromStr: Unable to get code item from code",e);
             }
        }
    }
    
    // Get the MimeType (either given by Key or Key&display)
    public static MimeType getMimeTypeFromStr(STL log, SchemeSetDefinition ssDefinition,String iheClass, String lang) throws Exception{
        if ((iheClass == null) || (iheClass.length() == 0)) return null;
        String[] a = iheClass.split(",");
        // Two parts are taken as key and display without a lookup. One part, or three or more,
        // goes to the code system lookup as one whole string.
        if (a.length == 2) {
            return new MimeType(a[0],a[1]);
        }
        else {
            try {
                 Code code = getCodeFromKey(log,ssDefinition, iheClass, lang);
                 if (code != null) return new MimeType(code.getKey(),code.getDisplay());
            }
            catch (CodeSystemException e) {
                 throw new Exception("XdsMetadataUtil.getMimeTypeFromStr: Unable to get code item from code",e);
            }
        }
        // Reached when the lookup finds no code. Key and display are then both the input string.
        return new MimeType(iheClass,iheClass);
    }
    

    /*
     * Gets a code from the XdsCodes Code System for the given scheme set definition and key
     */
    public static Code getCodeFromKey(STL log, SchemeSetDefinition ssDefinition, String key, String lang) throws CodeSystemException {
        // A new SchemeSetAccess is created for every lookup. It always queries the XdsCodes code
        // system in the given language.
        SchemeSetSystem ss = (SchemeSetSystem)new SchemeSetAccess(CodeSystemDef.XdsCodes,lang).cs();
        // A null result means the key is unknown, and the callers then fall back to using the key
        // itself.
        Code item =  ss.code(ssDefinition, key);
        log.debug("Retrieve from XdsCodes for Key '" + key + "' performed, retrieved the following CodeItem = " + item);
        return item;
    }
}

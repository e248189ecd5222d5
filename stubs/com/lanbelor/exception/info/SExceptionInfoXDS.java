/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

import com.lanbelor.exception.SException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

/** Error infos of the XDS processing. */
public final class SExceptionInfoXDS {

  public static final SExceptionInfo AccessViolation = error("XDS-1001", "Access violation.");
  public static final SExceptionInfo AttachmentPartContentIDisNull = error("XDS-1002", "The content ID of the attachment part is null.");
  public static final SExceptionInfo BPPCXdsEventCodeDocumentationofServiceEventMissmatch = error("XDS-1003", "The XDS event code of the BPPC does not match its documentationOf service event.");
  public static final SExceptionInfo BRZQRCodeError = error("XDS-1004", "The BRZ QR code could not be processed.");
  public static final SExceptionInfo CacheProvIsNullUnableToGetMetadataFromCache = error("XDS-1005", "The cache provider is null, unable to get metadata from the cache.");
  public static final SExceptionInfo CouldNotParseMetadata = error("XDS-1006", "Could not parse the metadata.");
  public static final SExceptionInfo DeleteDocumentException = error("XDS-1007", "Deleting the document failed.");
  public static final SExceptionInfo DocumentNonVersioningUpdateDenied = error("XDS-1008", "The non-versioning update of the document is denied.");
  public static final SExceptionInfo DocumentQueryDenied = error("XDS-1009", "The document query is denied.");
  public static final SExceptionInfo DocumentRetrieveDenied = error("XDS-1010", "The document retrieve is denied.");
  public static final SExceptionInfo DocumentStatusUpdateDenied = error("XDS-1011", "The document status update is denied.");
  public static final SExceptionInfo DocumentSubmitDenied = error("XDS-1012", "The document submission is denied.");
  public static final SExceptionInfo ElgaHashMismatchDetectedForDocument = error("XDS-1013", "A hash mismatch was detected for the ELGA document.");
  public static final SExceptionInfo FilterDataError = error("XDS-1014", "The filter data is invalid.");
  public static final SExceptionInfo FoundMultipleRegistryResponseElements = error("XDS-1015", "Found multiple RegistryResponse elements.");
  public static final SExceptionInfo GenericProcessingException = error("XDS-1016", "The XDS processing failed.");
  public static final SExceptionInfo HomeCommunityIDMismatch4DocumentUID = error("XDS-1017", "The home community ID does not match for the document unique ID.");
  public static final SExceptionInfo IHE_XDSDocumentUniqueIdError = error("XDSDocumentUniqueIdError", "The document unique ID is in error.");
  public static final SExceptionInfo IHE_XDSMissingDocument = error("XDSMissingDocument", "The requested document is missing.");
  public static final SExceptionInfo IHE_XDSMissingHomeCommunityId = error("XDSMissingHomeCommunityId", "The home community ID is missing.");
  public static final SExceptionInfo IHE_XDSRegistryError = error("XDSRegistryError", "Internal registry error.");
  public static final SExceptionInfo IHE_XDSRegistryMetadataError = error("XDSRegistryMetadataError", "The registry metadata is in error.");
  public static final SExceptionInfo IHE_XDSRepositoryError = error("XDSRepositoryError", "Internal repository error.");
  public static final SExceptionInfo IHE_XDSTooManyResults = error("XDSTooManyResults", "The query returned too many results.");
  public static final SExceptionInfo IHE_XDSUnavailableCommunity = error("XDSUnavailableCommunity", "The community is unavailable.");
  public static final SExceptionInfo IHE_XDSUnknownRepositoryId = error("XDSUnknownRepositoryId", "The repository is unknown.");
  public static final SExceptionInfo IHE_XDSUnknownCommunity = error("XDSUnknownCommunity", "The community is unknown.");
  public static final SExceptionInfo IHE_XDSUnknownPatientId = error("XDSUnknownPatientId", "The patient ID is unknown.");
  public static final SExceptionInfo IHE_XDSUnknownStoredQuery = error("XDSUnknownStoredQuery", "The stored query is unknown.");
  public static final SExceptionInfo IllegalAttachementContentIDMissingStartEnd = error("XDS-1018", "The attachment content ID is illegal, its start or end is missing.");
  public static final SExceptionInfo IncludeHrefIsNull = error("XDS-1019", "The href of the Include element is null.");
  public static final SExceptionInfo MetadataValueIsNullInCacheProvider = error("XDS-1020", "The metadata value is null in the cache provider.");
  public static final SExceptionInfo MissingDocumentAuthorForEVDS = error("XDS-1021", "The document author for EVDS is missing.");
  public static final SExceptionInfo MissingMandatoryValueForEnforcement = error("XDS-1022", "A mandatory value for the enforcement is missing.");
  public static final SExceptionInfo MissingMandatoryXdsAttribute = error("XDS-1023", "A mandatory XDS attribute is missing.");
  public static final SExceptionInfo MissingPatientContext = error("XDS-1024", "The patient context is missing.");
  public static final SExceptionInfo MissingRepositoryUid = error("XDS-1025", "The repository unique ID is missing.");
  public static final SExceptionInfo MissmatchOfHcIdOfRetrieveItemAndTreatmentAssertion = error("XDS-1026", "The home community ID of the retrieve item does not match the treatment assertion.");
  public static final SExceptionInfo MultipartSoapRqReceivedButShouldBeSimpleSoap = error("XDS-1027", "A multipart SOAP request was received but a simple SOAP request was expected.");
  public static final SExceptionInfo MultipartSoapRspReceivedButShouldBeSimpleSoap = error("XDS-1028", "A multipart SOAP response was received but a simple SOAP response was expected.");
  public static final SExceptionInfo MultipleDocumentUniqueIDsInDocumentRequest = error("XDS-1029", "The document request contains multiple document unique IDs.");
  public static final SExceptionInfo MultipleIncludeElementsFoundForOneDoc = error("XDS-1030", "Multiple Include elements were found for one document.");
  public static final SExceptionInfo MultiplePoliciesReceivedInAssertion = error("XDS-1031", "Multiple policies were received in the assertion.");
  public static final SExceptionInfo NOValidCXPatID = error("XDS-1032", "No valid CX patient ID.");
  public static final SExceptionInfo NoBPPCAttachmentFound = error("XDS-1033", "No BPPC attachment was found.");
  public static final SExceptionInfo NoTreatmentAssertionReceivedForHCID = error("XDS-1034", "No treatment assertion was received for the home community ID.");
  public static final SExceptionInfo NoXdsRegistryEndpointForLocalCommunity = error("XDS-1035", "No XDS registry endpoint is configured for the local community.");
  public static final SExceptionInfo PatientIdentifierIsNull = error("XDS-1036", "The patient identifier is null.");
  public static final SExceptionInfo SimpleSoapRqReceivedButShouldBeMultipart = error("XDS-1037", "A simple SOAP request was received but a multipart request was expected.");
  public static final SExceptionInfo SimpleSoapRspReceivedButShouldBeMultipart = error("XDS-1038", "A simple SOAP response was received but a multipart response was expected.");
  public static final SExceptionInfo SoapRequestException = error("XDS-1039", "The SOAP request failed.");
  public static final SExceptionInfo SzenarioNotFound = error("XDS-1040", "The scenario was not found.");
  public static final SExceptionInfo TargetIDInAssocIsNull = error("XDS-1041", "The target ID in the association is null.");
  public static final SExceptionInfo TransactionDataCacheObjectIsNull = error("XDS-1042", "The transaction data cache object is null.");
  public static final SExceptionInfo TransactionNotInstanceOfXdsTran = error("XDS-1043", "The transaction is not an XDS transaction.");
  public static final SExceptionInfo TreatmentAssertionListIsNullInTransactionDatas = error("XDS-1044", "The treatment assertion list in the transaction data is null.");
  public static final SExceptionInfo UKFConversionError = error("XDS-1045", "The UKF conversion failed.");
  public static final SExceptionInfo UKFConversionWarning = warn("XDS-1046", "The UKF conversion reported a warning.");
  public static final SExceptionInfo UUIDNotFoundInElgaRegIgnoreRplcOrUpd = warn("XDS-1047", "The UUID was not found in the ELGA registry, the replace or update is ignored.");
  public static final SExceptionInfo UnableToAccessConfigEntry = error("XDS-1048", "Unable to access the configuration entry.");
  public static final SExceptionInfo UnableToCreateB64FromXdsRequest = error("XDS-1049", "Unable to create Base64 from the XDS request.");
  public static final SExceptionInfo UnableToCreateSuccessRegistryResponse = error("XDS-1050", "Unable to create the success registry response.");
  public static final SExceptionInfo UnableToCreateXDSRegistryErrorRsp = error("XDS-1051", "Unable to create the XDS registry error response.");
  public static final SExceptionInfo UnableToGetPatientIDFromStoredQRq = error("XDS-1052", "Unable to get the patient ID from the stored query request.");
  public static final SExceptionInfo UnableToParseXDSQueryRq = error("XDS-1053", "Unable to parse the XDS query request.");
  public static final SExceptionInfo UnableToParseXDSQueryRsp = error("XDS-1054", "Unable to parse the XDS query response.");
  public static final SExceptionInfo UnableToParseXdsSubmitRq = error("XDS-1055", "Unable to parse the XDS submit request.");
  public static final SExceptionInfo UnableToReadBPPCServiceEvent = error("XDS-1056", "Unable to read the BPPC service event.");
  public static final SExceptionInfo UnableToReadMetadataAttribute = error("XDS-1057", "Unable to read the metadata attribute.");
  public static final SExceptionInfo UnableToSerializeXML = error("XDS-1058", "Unable to serialize the XML.");
  public static final SExceptionInfo UnexpectedError = error("XDS-1059", "An unexpected XDS error occurred.");
  public static final SExceptionInfo UnexpectedErrorWhilePerformingXCAQuery = error("XDS-1060", "An unexpected error occurred while performing the XCA query.");
  public static final SExceptionInfo UnexpectedErrorWhilePerformingXCARetrieve = error("XDS-1061", "An unexpected error occurred while performing the XCA retrieve.");
  public static final SExceptionInfo UnknownXCAPatientID = error("XDS-1062", "The XCA patient ID is unknown.");
  public static final SExceptionInfo UnsupportedAction = error("XDS-1063", "The XDS action is not supported.");
  public static final SExceptionInfo UnsupportedEncoding = error("XDS-1064", "The encoding is not supported.");
  public static final SExceptionInfo UnsupportedPhaseForHandler = error("XDS-1065", "The transaction phase is not supported by the handler.");
  public static final SExceptionInfo WSEIsNull = error("XDS-1066", "The web service endpoint (WSE) is null.");
  public static final SExceptionInfo XDSAccessDenied = error("XDS-1067", "XDS access denied.");
  public static final SExceptionInfo XDSRequestFailed = error("XDS-1068", "The XDS request failed.");
  public static final SExceptionInfo XdsItemForValuesResolverIsNull = error("XDS-1069", "The XDS item for the values resolver is null.");

  private SExceptionInfoXDS() {
  }

  /** Loads (and so registers) the infos of every holder class, see {@link SExceptionInfoBase#exceptionInfoForCode(String)}. */
  public static void init() {
    SExceptionInfoBase.loadHolders();
  }

  /** Reports a non-fatal error: it is logged at its info's level and processing goes on. */
  public static void process(SException e, STL stl) {
    if (e != null) {
      e.log(stl);
    }
  }

  private static SExceptionInfo warn(String code, String text) {
    return new SExceptionInfoBase(STLLevel.WARN, code, text);
  }
}

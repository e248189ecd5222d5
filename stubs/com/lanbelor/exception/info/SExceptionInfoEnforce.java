/* Stand-in for the host framework's error model (com.lanbelor.exception.info); written from the callers in src/main/java. */
package com.lanbelor.exception.info;

import static com.lanbelor.exception.info.SExceptionInfo.error;

/** Error infos of the document enforcement processing. */
public final class SExceptionInfoEnforce {

  public static final SExceptionInfo AccessDenied = error("ENF-3001", "Access denied.");
  public static final SExceptionInfo AllowedAssocsCountExceeded = error("ENF-3002", "The allowed number of associations is exceeded.");
  public static final SExceptionInfo AuthorInstitutionListSizeDoesNotMatch = error("ENF-3003", "The size of the author institution list does not match.");
  public static final SExceptionInfo AuthorInstitutionSubSetDoesNotMatchAssertionOrgID = error("ENF-3004", "The author institution of the submission set does not match the organization ID of the assertion.");
  public static final SExceptionInfo AuthorInstitutionSubSetDoesNotMatchStoredSubSet = error("ENF-3005", "The author institution of the submission set does not match the stored submission set.");
  public static final SExceptionInfo DocDeleteNotAllowed = error("ENF-3006", "Deleting the document is not allowed.");
  public static final SExceptionInfo DocUpdOnlyWithRPLCorNonVersioning = error("ENF-3007", "A document update is only allowed with RPLC or a non-versioning update.");
  public static final SExceptionInfo DuplicateSubmissionSetForTargetObjFound = error("ENF-3008", "A duplicate submission set was found for the target object.");
  public static final SExceptionInfo ExactlyOneDocumentAllowedInReplace = error("ENF-3009", "Exactly one document is allowed in a replace.");
  public static final SExceptionInfo FALSE_ELGAFlagFoundInAlreadyStoredDocument = error("ENF-3010", "An ELGA flag set to false was found in the already stored document.");
  public static final SExceptionInfo LPIDOfCommunityAssertionIsNotMatchingSubSetPatID = error("ENF-3011", "The LPID of the community assertion does not match the patient ID of the submission set.");
  public static final SExceptionInfo MultipleApprovedDocumentsFound = error("ENF-3012", "Multiple approved documents were found.");
  public static final SExceptionInfo MultipleDocumentsFound = error("ENF-3013", "Multiple documents were found.");
  public static final SExceptionInfo NOAuthorInstitutionFoundInSubSet = error("ENF-3014", "No author institution was found in the submission set.");
  public static final SExceptionInfo NOPolicyFound = error("ENF-3015", "No policy was found.");
  public static final SExceptionInfo NoDocumentAllwoedInNonVersioningUpdate = error("ENF-3016", "No document is allowed in a non-versioning update.");
  public static final SExceptionInfo NoDocumentAllwoedInStatusUpdate = error("ENF-3017", "No document is allowed in a status update.");
  public static final SExceptionInfo NoELGAFlagFoundInAlreadyStoredDocument = error("ENF-3018", "No ELGA flag was found in the already stored document.");
  public static final SExceptionInfo NonVersioningUpdateOnlyAllowedOnce = error("ENF-3019", "A non-versioning update is only allowed once.");
  public static final SExceptionInfo NotAllowedNewStatusValue = error("ENF-3020", "The new status value is not allowed.");
  public static final SExceptionInfo OwnDocumentSetIDMismatch = error("ENF-3021", "The own document set ID does not match.");
  public static final SExceptionInfo SubmissionSetForTargetDocumentNotFound = error("ENF-3022", "The submission set for the target document was not found.");
  public static final SExceptionInfo UnableToHandleXDSUpdOrRplcEnforcement = error("ENF-3023", "Unable to handle the enforcement of the XDS update or replace.");
  public static final SExceptionInfo UnsupportedAssociationCount = error("ENF-3024", "The number of associations is not supported.");
  public static final SExceptionInfo UnsupportedAssociationType = error("ENF-3025", "The association type is not supported.");
  public static final SExceptionInfo UpdateTargetObjectNotFoundInXDS = error("ENF-3026", "The target object of the update was not found in XDS.");
  public static final SExceptionInfo XdsQueryFailed = error("ENF-3027", "The XDS query failed.");

  private SExceptionInfoEnforce() {
  }
}

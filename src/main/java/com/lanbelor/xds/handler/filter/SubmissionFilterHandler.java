/*
 * Filters XDS submissions before they are forwarded: when every configured metadata selector
 * matches the transaction data, it looks up an earlier document in the registry and copies that
 * document's metadata into the first submitted entry. classLoaded reads the filter configuration
 * into fields, and execute uses those fields for each transaction. execute finds the earlier
 * document through queryDocument, either by the target of a replacement association or by patient
 * id, optionally narrowed by a PIX-mapped reference id and a creation-time window. alignSubmission
 * then edits the submitted entry's DOM, and the SOAP request is saved and handed to the superclass
 * for forwarding. If nothing is found, the handler either fails or answers with a registry success
 * response without forwarding.
 */
package com.lanbelor.xds.handler.filter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Server;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.PatIdImpl;
import com.lanbelor.hl7v3.clients.PixV3Consumer;
import com.lanbelor.hl7v3.datatype.creators.IdentifierCreator;
import com.lanbelor.hl7v3.extractor.AcknowledgementExtractor;
import com.lanbelor.hl7v3.extractor.GetIdentifiersResponseExtractor;
import com.lanbelor.hl7v3.util.CommandUtils;
import com.lanbelor.hl7v3.ws.common.II;
import com.lanbelor.hl7v3.ws.common.PRPAIN201309UV02;
import com.lanbelor.hl7v3.ws.common.PRPAIN201310UV02;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.resource.SusiResource;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransaction;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.soap.STLSoap;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.filter.XdsDocFilter;
import com.lanbelor.xds.handler.ForwardXdsSoapToWse;
import com.lanbelor.xds.handler.selector.XdsMetaDataClassificationEntry;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocDateSorter;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagString;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DateTimeRange;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.query.stored.parameter.StoredQueryArgument;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.DateFormater;
import com.lanbelor.xds.util.OIDFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

public class SubmissionFilterHandler extends ForwardXdsSoapToWse {

	/**
	 * ebRIM 3.0 namespace for the Association element that alignSubmission creates.
	 */
	private static final String RIM_NS = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";

	/**
	 * Selectors that must all match the transaction data before filtering happens; null or empty
	 * means every request is forwarded unchanged.
	 */
	private List<XdsDocFilter> xdsDocumentMetadaSelectors = null;
	private boolean errorIfMoreThanOneDocumentFound = false;
	private boolean errorIfNoDocumentFound = false;
	/**
	 * When several documents remain after the query, true takes the first element after sorting
	 * with XdsDocDateSorter and false takes the last.
	 */
	private boolean useLatestResult = true;
	private WSE registryEndpoint = null;
	/**
	 * When false, a found document still leads to forwarding, but the submission is left
	 * unmodified.
	 */
	private boolean replaceLabMetadata = true;
	private IHEClassification eventCode = null;
	/**
	 * Association type used both to recognise a replacement already in the submission and for the
	 * association added when there is none.
	 */
	private String parentDocumentRelationship = null;

	private List<String> slotsToBeAdded = null;

	/**
	 * When configured, its resolved value is mapped through PIX to a reference id that narrows the
	 * patient query; the three fields below are loaded only in that case.
	 */
	private ValueResolverBase<?> inputRefIdResolver = null;
	private PixV3ClientResource pixClientResource = null;
	private String outputRefIdTargetDomain = null;
	private String targetRefIdScheme = null;

	private ValueResolverBase<?> actualDateResolver = null;
	/**
	 * Width of the creation-time window that ends at the resolved actual date; it stays zero
	 * unless actualDateResolver is configured.
	 */
	private long timeFrameMillis = 0;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		SusiResource filterResource = handler().filter().resource("filterConfiguration");
		this.errorIfMoreThanOneDocumentFound = filterResource.getAttrValBool("errorIfMoreThanOneDocumentFound",
				false);
		this.errorIfNoDocumentFound = filterResource.getAttrValBool("errorIfNoDocumentFound", false);
		this.useLatestResult = filterResource.getAttrValBool("useLatestResult", true);
		this.replaceLabMetadata = filterResource.getAttrValBool("replaceLabMetadata", true);
		this.parentDocumentRelationship = filterResource.getAttrVal("parentDocumentRelationship",
				"urn:ihe:iti:2007:AssociationType:RPLC");

		// Only children that are XdsDocFilter instances are kept; any other child resources are
		// dropped without notice.
		if (filterResource.filter().resourceExists("xdsDocumentMetadataSelectors"))
			this.xdsDocumentMetadaSelectors = filterResource.filter().resource("xdsDocumentMetadataSelectors")
					.getChilds().stream().filter(XdsDocFilter.class::isInstance).map(XdsDocFilter.class::cast)
					.collect(Collectors.toList());

		if (filterResource.ciExists("eventCode"))
			this.eventCode = new XdsMetaDataClassificationEntry(filterResource.getCI("eventCode"));

		this.registryEndpoint = filterResource.filter().wsEndoint("registryEndpoint");
		this.slotsToBeAdded = filterResource.getAttrValStrgList("slotsToBeAdded", null);

		inputRefIdResolver = (ValueResolverBase<?>) filterResource.getCP("inputRefIdResolver");
		if (inputRefIdResolver != null) {
			this.pixClientResource = (PixV3ClientResource) filterResource.filter().resource("pixClient");
			this.outputRefIdTargetDomain = filterResource.filter().domain("outputRefIdTargetDomain").domain();
			this.targetRefIdScheme = filterResource.getAttrVal("targetRefIdScheme");
		}

		actualDateResolver = (ValueResolverBase<?>) filterResource.getCP("actualDateResolver");
		if (actualDateResolver != null) {
			// The unit name must match a TimeUnit constant, or valueOf throws; the defaults DAYS
			// and 2 give 2 × 86,400,000 = 172,800,000 ms.
			TimeUnit timeUnit = TimeUnit.valueOf(filterResource.getAttrVal("timeUnit", "DAYS"));
			int documentValidity = filterResource.getAttrValInt("documentValidity", 2);
			this.timeFrameMillis = timeUnit.toMillis(documentValidity);
		}
	}

	@Override
	public HandlerTerminationCondition execute(SusiSoapTransactionInstance trans) throws SException {

		trans.stl().info(CommandUtils.currentTime() + ": Parsing the Document");

		if (!(trans instanceof XdsTransactionInstance)) {
			trans.stl()
					.critical("you are using the '" + getName() + "' handler with a SOAP(NOT XDS) Service. Do not execute handler");
			return HandlerTerminationCondition.CONTINUE;
		}

		XdsTransactionInstance xdsTrans = (XdsTransactionInstance) trans;

		// Filtering runs for non-submit actions in any phase and for submit actions in the request
		// phase; only a submit action in the response phase reaches the else branch, which logs
		// and skips.
		if (!xdsTrans.isSubmitAction() || !trans.isResponsePhase()) {
			boolean selectorFound = false;
			if (this.xdsDocumentMetadaSelectors != null && this.xdsDocumentMetadaSelectors.size() > 0) {
				selectorFound = true;
				trans.stl().info(CommandUtils.currentTime() + ": XDS Selector NOT Null, checking the document!");
				for (XdsDocFilter selector : this.xdsDocumentMetadaSelectors) {
					try {
						if (!selector.filter(trans.data(), null, trans.stl())) {
							trans.stl().info(CommandUtils.currentTime() + ": Selector Doesn't Match: " + selector.getKey());
							selectorFound = false;
							break;
						}
					} catch (CodeSystemException e1) {
						throw new SException(SExceptionInfoXDS.FilterDataError, "Unable to filter Data",
								handler().buildCfgHierarchyInfo(), e1);
					}
				}
			}
			// Either no selectors are configured or one rejected the data, so the request is
			// forwarded without querying the registry.
			if (!selectorFound) {
				trans.stl().info(CommandUtils.currentTime() + ": No Filter matches, forwarding...");
				return super.execute(xdsTrans);
			}

			trans.stl()
					.info(CommandUtils.currentTime() + ": Document matches one of the Selector, Filtering the Content");

			XdsSubmitRqParser submitRqParser = xdsTrans.submitRequestParser();
			// Only the first document entry is matched and aligned; the metadata of any other
			// entries is not touched.
			XdsDoc doc = submitRqParser.getDocs().get(0);
			trans.stl().info(CommandUtils.currentTime() + ": Found 1 Document");

			String xdsId = (String) XdsDoc.T_PatId.read(doc, true).value();
			trans.stl().info(CommandUtils.currentTime() + ": Found Xds-ID: " + xdsId);

			trans.stl().info(CommandUtils.currentTime() + ": Querying the Document.");

			List<XdsAssoc> associations = submitRqParser.getAssocs();
			String sourceDocumentUUID = null;

			// If the submission already carries an association of the configured type, that
			// association names the earlier document directly, and its target id becomes the UUID
			// to look up.
			if (associations != null && associations.size() > 0) {
				submitRqParser.mapRelations();
				trans.stl().info(CommandUtils.currentTime() + ": Checking Associations for Replacement Association.");
				// Checked exceptions cannot leave the lambda, so a parsing failure is rethrown as
				// an unchecked exception; findAny means one arbitrary match is used if several
				// exist.
				XdsAssoc rplcAssociation = associations.stream().filter(x -> {
					try {
						return SubmissionFilterHandler.this.parentDocumentRelationship.equalsIgnoreCase(x.relationType())
								&& x.getTarget() != null && x.getTarget().getId() != null;
					} catch (Exception e) {
						throw new IllegalArgumentException("The association type could not be parsed!", e);
					}
				}).findAny().orElse(null);

				if (rplcAssociation != null) {
					// The id object can exist while holding no value; this check guards the cast
					// below.
					if (rplcAssociation.getTarget().getId() == null
							|| rplcAssociation.getTarget().getId().value() == null)
						throw new IllegalArgumentException("No TargetID found in the RPLC Association");

					sourceDocumentUUID = (String) rplcAssociation.getTarget().getId().value();
				}
			}
			String refId = null;
			DateTimeRange creationTimeRange = null;
			// The reference id and the date window are derived only for the patient-id search; a
			// lookup by UUID ignores both.
			if (sourceDocumentUUID == null) {
				if (inputRefIdResolver != null) {
					trans.stl().info(CommandUtils.currentTime() + ": inputRefIdResolver NOT null, extracting Input RefID");
					String inputRefId = inputRefIdResolver.resolveValue(trans.data(), null, trans.stl());
					trans.stl().info(CommandUtils.currentTime() + ": extracted Input RefID: " + inputRefId);
					// Returns null when PIX yields anything other than exactly one identifier; in
					// that case queryDocument falls back to a search by patient id alone.
					refId = queryForOutoutRefId(pixClientResource, inputRefId, outputRefIdTargetDomain,
							targetRefIdScheme, xdsTrans);
					trans.stl().info(CommandUtils.currentTime() + ": extracted Output RefID: " + refId);
				}

				if (actualDateResolver != null) {
					trans.stl()
							.info(CommandUtils.currentTime() + ": actualDateResolver NOT null, extracting Actual Date");
					String actualDateValue = actualDateResolver.resolveValue(trans.data(), null, trans.stl());
					trans.stl().info(CommandUtils.currentTime() + ": extracted Actual Date: " + actualDateValue);
					Date actualDate = DateFormater.parseDate(actualDateValue).getTime();
					trans.stl().info(CommandUtils.currentTime() + ": Actual Date: " + actualDate);
					// With the two-day default, an actual time T gives the window [T − 172,800,000
					// ms, T].
					Date startDate = new Date(actualDate.getTime() - timeFrameMillis);
					trans.stl().info(CommandUtils.currentTime() + ": Start Date: " + startDate);
					creationTimeRange = new DateTimeRange(startDate, actualDate);
				}
			}

			// Throws IllegalArgumentException if neither a UUID nor an XDS patient id is
			// available.
			XdsDoc sourceDocument = queryDocument(registryEndpoint, sourceDocumentUUID, xdsId, refId,
					creationTimeRange, eventCode, errorIfMoreThanOneDocumentFound, useLatestResult, trans);

			if (sourceDocument != null) {
				trans.stl().info(CommandUtils.currentTime() + ": Found One Document. Aligning Submission");
				if (replaceLabMetadata) {
					// The last argument is true only when the submission had no replacement
					// association, so an explicit association is never duplicated.
					alignSubmission(doc, sourceDocument, slotsToBeAdded, parentDocumentRelationship,
							sourceDocumentUUID == null, xdsTrans.stl());

					try {
						// The DOM edits are written back into the SOAP message so that the
						// forwarded request contains them.
						xdsTrans.data().soapRqMessage().saveChanges();
					} catch (SOAPException e1) {
						throw new SException(SExceptionInfoSoap.UnableToCreateSoapRq,
								"Unable to re-create the SOAP Request", this.handler().buildCfgHierarchyInfo(), e1);
					}
				}

				return super.execute(xdsTrans);
			} else if (errorIfNoDocumentFound) {
				trans.stl().info(CommandUtils.currentTime() + ": No Preliminary Result Found, throw exception");
				throw new SException(SExceptionInfoXDS.IHE_XDSMissingDocument, "Unable to find Preliminary Result",
						this.handler().buildCfgHierarchyInfo());

			} else {
				trans.stl().info(CommandUtils.currentTime() + ": No Document Found, return Success Response");
				// In this branch the request is not forwarded; the caller receives a success
				// response built here instead.
				Element rspElem = new XdsRegistryResponseBuilder().createXdsRegistrySuccessElem(xdsTrans);
				trans.data().createSetSoapRsp(rspElem, trans.stl());
			}
		} else {
			trans.stl().critical("you are using the '" + getName()
					+ "' handler in a response phase for a submit transaction - use the handler in the request phase - do not execute handler");
			return HandlerTerminationCondition.CONTINUE;
		}

		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Copies the service start time, merges the reference-id lists and copies the configured slots
	 * from the found document into the submitted entry, and optionally links the two entries with
	 * a new Association element.
	 */
	private static void alignSubmission(XdsDoc targetDocument, XdsDoc sourceDocument, List<String> slotsToBeAdded,
			String parentDocumentRelationship, boolean addAssociation, STL stl) throws SException {
		// The source value is read as a string, so the slot is replaced even when its format
		// differs from the target's original value.
		String serviceStartTimeValue = XdsDoc.T_ServiceStartTime.read(sourceDocument, true)
				.getValueStr();
		stl.info(CommandUtils.currentTime() + ": Setting the serviceStartTime to :" + serviceStartTimeValue);
		// The old slot is removed before the new one is added, so the entry ends up with exactly
		// one service start time.
		targetDocument.removeSlot(XdsDoc.T_ServiceStartTime, stl);
		targetDocument.addSlot(XdsDoc.T_ServiceStartTime.getId(), serviceStartTimeValue);

		// Union that keeps the target's order and appends only new source values; for example,
		// target [A,B] and source [B,C] give [A,B,C].
		List<String> targetRefIdList = targetDocument.getRefIdList(false);
		List<String> sourceRefIdList = sourceDocument.getRefIdList(false);
		if (targetRefIdList == null)
			targetRefIdList = new ArrayList<>();
		if (sourceRefIdList != null) {
			for (String val : sourceRefIdList) {
				if (!targetRefIdList.contains(val)) {
					stl.info(CommandUtils.currentTime() + ": Adding RefId :" + val);
					targetRefIdList.add(val);
				} else {
					stl.info(CommandUtils.currentTime() + ": RefId " + val + " exists, do nothing!");
				}
			}
		}
		// The whole list slot is rewritten, so an entry that had no reference ids gains a slot
		// holding only the source values, or an empty list if the source has none.
		targetDocument.removeSlot(XdsDoc.T_RefIdList, stl);
		targetDocument.addSlot(XdsDoc.T_RefIdList.getId(), targetRefIdList);

		// Each configured slot name is copied only when the source has a non-null value for it;
		// otherwise the target keeps its own slot or stays without one.
		if (slotsToBeAdded != null)
			for (String slot : slotsToBeAdded) {
				XdsTagString xdsSlot = new XdsTagString(slot, slot, XdsTagReaderFac.getTagReaderSlot());
				XdsValueString sourceValue = xdsSlot.read(sourceDocument, false);
				if (sourceValue != null && sourceValue.value() != null) {
					String value = (String) sourceValue.value();
					stl.info(CommandUtils.currentTime() + ": Adding Slot " + xdsSlot + " with value:" + value);
					targetDocument.removeSlot(xdsSlot, stl);
					targetDocument.addSlot(xdsSlot.getId(), value);
				}
			}

		if (addAssociation) {
			stl.info(CommandUtils.currentTime() + ": Adding Association of Type:" + parentDocumentRelationship);
			Element submitRqElement = targetDocument.getXmlRef();

			// The element is created in the submission's own DOM document, so it can be appended
			// without being imported.
			Element asssociation = submitRqElement.getOwnerDocument().createElementNS(RIM_NS, "Association");
			asssociation.setAttribute("associationType", parentDocumentRelationship);
			asssociation.setAttribute("sourceObject", targetDocument.getUUID(true));
			asssociation.setAttribute("targetObject", sourceDocument.getUUID(true));
			// A fresh OID prefixed with "as:" gives each added association a unique id.
			asssociation.setAttribute("id", "as:" + OIDFactory.getInstance().newOID());

			// The association is appended to the parent of the document entry's element, alongside
			// the submitted objects.
			submitRqElement.getParentNode().appendChild(asssociation);
		}
	}

	private static XdsDoc queryDocument(WSE registryEndpoint, String documentUUID, String xdsId, String refId,
			DateTimeRange creationTimeRange, IHEClassification eventCode, boolean errorIfMoreThanOneDocFound,
			boolean useLatestResult, SusiTransactionInstance trans) throws SException {

		XdsDoc ret = null;
		// Requires an endpoint, a transaction and at least one of documentUUID or xdsId.
		if (registryEndpoint == null || trans == null || (documentUUID == null && xdsId == null)) {
			throw new IllegalArgumentException("registryEndpoint, stl should have a non-null value");
		}

		trans.stl().info(CommandUtils.currentTime() + ": Creating XDS query request");

		// Security assertion elements derived from the transaction for this endpoint travel with
		// the query.
		XdsB12Endpoint endpoint = new XdsB12Endpoint(registryEndpoint,
				SusiSoapSecurityTransaction.assertionElements4WSE(registryEndpoint, trans));

		XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, (STLSoap) trans.stl());

		XdsAuditParameter auditParams = new XdsAuditParameter(trans.stl().getDevice().toString(), null, null, "");
		trans.stl().info(CommandUtils.currentTime() + ": XDS query request created, calling the Server");

		SOAPMessage rsp = null;
		// A UUID lookup fetches that entry by its id; otherwise a stored query restricted to
		// Approved status, the optional creation-time range and the event code runs, by reference
		// id when one is known and by patient id alone otherwise.
		if (documentUUID != null) {
			trans.stl().info(CommandUtils.currentTime() + ": Document UUID : " + documentUUID);
			rsp = query.getDocumentsUnparsed(auditParams, new String[] { documentUUID }, null, null);
		} else {
			CodeQueryParameter eventCodes = null;
			// Only the first schema of the configured classification is used, combined with its
			// node representation into a single-code "or" parameter.
			if (eventCode != null)
				eventCodes = new CodeQueryParameter(new CodeSchema[] { new CodeSchema(eventCode.getNodeRepresentation(),
						(String) eventCode.getSchema().get(0)) }, "or");
			trans.stl().info(CommandUtils.currentTime() + ": XDS-ID : " + xdsId);
			if (eventCode != null)
				trans.stl().info(CommandUtils.currentTime() + ": eventCode : [" + eventCode.getNodeRepresentation() + ","
						+ eventCode.getSchema() + "]");
			if (refId != null)
				rsp = query.findDocumentsByReferenceIdUnparsed(auditParams, xdsId,
						new StoredQueryArgument(null, new String[] { refId }), null, null, null, creationTimeRange, null,
						null, null, eventCodes, null, null, null,
						new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }, null, null, null);
			else
				rsp = query.getDocumentsForPatientUnparsed(auditParams, new DocumentEntryPatientId(xdsId), null, null,
						null, creationTimeRange, null, null, null, eventCodes, null, null, null,
						new String[] { "urn:oasis:names:tc:ebxml-regrep:StatusType:Approved" }, null, null, null);
		}
		trans.stl().info(CommandUtils.currentTime() + ": XDS query performed successfully, parsing the response");
		XdsQueryRspParser parser;
		try {
			// Any failure here, including a null response, is wrapped as an
			// UnableToParseXDSQueryRsp exception.
			parser = new XdsQueryRspParser(rsp.getSOAPBody(), trans.stl());
		} catch (Exception e) {
			throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, e.getMessage(),
					trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
		}
		parser.checkQueryRsp(trans.stl(), trans.actHandlerExecuted().buildCfgHierarchyInfo());
		trans.stl().info(CommandUtils.currentTime() + ": XDS query response parsed, extracting the document");
		parser.checkQueryRsp(trans.stl(), trans.actHandlerExecuted().buildCfgHierarchyInfo());

		XdsDocs docs = parser.getDocs();
		if (docs != null && docs.size() > 0) {
			// Lookup by UUID has no status or event code restriction in the query, so both are
			// applied here. When an event code is configured, an approved document is kept only if
			// one of its event codes matches its node representation (ignoring case) and first schema.
			if (documentUUID != null) {
				trans.stl().info(CommandUtils.currentTime() + ":" + docs.size() + " Found, Filtering for Approved Documents");
				Iterator<XdsDoc> iterator = docs.iterator();
				while (iterator.hasNext()) {
					XdsDoc xdsDoc = iterator.next();

					XdsValueString status = XdsDoc.T_Status.read(xdsDoc, true);

					if ((status == null
							|| !"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved".equalsIgnoreCase((String) status.value()))) {
						trans.stl()
								.info(CommandUtils.currentTime() + ": Document "
										+ (String) XdsDoc.T_UniqueID.read(xdsDoc, true).value() + " is NOT Approved, Filtered out");
						iterator.remove();
					} else {
						trans.stl().info(CommandUtils.currentTime() + ":" + docs.size()
								+ " Found, Filtering for Document with Proper EventCode");
						XdsValueClassificationList eventCodeValue = XdsDoc.T_EventCode.read(xdsDoc, true);
						// For example, a configured code X in schema S keeps a document whose
						// event codes include x with S among its schemas, and removes one whose
						// event codes are only X in another schema.
						if (eventCode != null && (eventCodeValue == null || eventCodeValue.value() == null
								|| !((eventCodeValue.value())).stream()
										.anyMatch(x -> x.getNodeRepresentation() != null && x.getSchemas() != null
												&& x.getNodeRepresentation()
														.equalsIgnoreCase(eventCode.getNodeRepresentation())
												&& x.getSchemas().contains(eventCode.getSchema().get(0))))) {
							trans.stl().info(CommandUtils.currentTime() + ": Document "
									+ (String) XdsDoc.T_UniqueID.read(xdsDoc, true).value()
									+ " Does NOT have the proper eventCode, Filtered out");
							iterator.remove();
						}
					}
				}
			}

			trans.stl().info(CommandUtils.currentTime() + ":" + docs.size() + " Final Approved Documents");

			// Sorting happens only for two or more documents; a single result is returned as is,
			// whatever useLatestResult is set to.
			if (docs.size() > 1) {
				if (errorIfMoreThanOneDocFound)
					throw new SException(SExceptionInfoXDS.IHE_XDSTooManyResults, "More Than One Document Found",
							trans.actHandlerExecuted().buildCfgHierarchyInfo());
				trans.stl().warn(CommandUtils.currentTime() + ": found multiple Documents, use the useLatestResult: "
						+ (useLatestResult));
				Collections.sort(docs, new XdsDocDateSorter());
			}
			// The UUID filtering can empty the list, so the size is checked again; with three
			// documents, index 0 is taken if useLatestResult is true and index 2 otherwise.
			if (docs.size() > 0)
				ret = docs.get(useLatestResult ? 0 : docs.size() - 1);
		}
		return ret;
	}

	// Maps the input reference id to the target domain via PIX and appends the target reference id scheme
	private static String queryForOutoutRefId(PixV3ClientResource pixClientResource, String inputRefId, String targetDomain,
			String targetRefIdScheme, SusiSoapTransactionInstance trans) throws SException {
		// The input reference id is parsed into root and extension, sent as a PIX identifier
		// query, and mapped only when the answer is successful and unambiguous.
		String ret = null;
		II patientId = null;
		try {
			PatIdImpl patIdImpl = new PatIdImpl(inputRefId);
			patientId = IdentifierCreator.createIdentifier(patIdImpl.getRoot(), patIdImpl.getExtension());

			PixV3Consumer consumer = pixClientResource.createConsumer(trans);
			// Requests the patient's identifiers only in the target domain, which is given as an
			// identifier with no extension.
			PRPAIN201309UV02 query = consumer.getIdentifiersQueryParse(patientId,
					Arrays.asList(IdentifierCreator.createIdentifier(targetDomain, null)));

			PRPAIN201310UV02 pixResponse = consumer.getIdentifiersQuerySend(query);

			// A missing or unsuccessful PIX response raises a plain exception, which the catch
			// below wraps as V3ProcessingFailed.
			if (pixResponse == null) {
				throw new Exception("No Response Returned From PIX Client!");
			} else if (!AcknowledgementExtractor.isSuccess(pixResponse)) {

				trans.stl().info(CommandUtils.currentTime() + ": PIX Query: " + "PIX Manager Returned an Error!");
				trans.stl().info(CommandUtils.currentTime() + ": PIX Error: "
						+ AcknowledgementExtractor.extractErrorDetails(pixResponse));

				throw new Exception("An Error was Returned from the PIX Manager");
			} else {
				trans.stl().info(CommandUtils.currentTime() + ": " + "PIX Query: " + "PIX Manager Queried Successfully!");
				List<II> allPatientIDs = GetIdentifiersResponseExtractor.extractPatientIDs(pixResponse);

				if (allPatientIDs != null) {
					trans.stl().info(CommandUtils.currentTime() + ": " + "PIX Query: " + allPatientIDs.size()
					  + " Patient Identifiers Returned by the PIX Manager!");

					// Zero or several identifiers leave ret null; exactly one is formatted as an
					// XDS patient id, followed by '^' and targetRefIdScheme.
					if (allPatientIDs.size() == 1) {
						ret = new PatIdImpl(allPatientIDs.get(0).getExtension(), allPatientIDs.get(0).getRoot(), null)
								.createXdsPatId() + "^" + targetRefIdScheme;
					}
				}
			}
		} catch (Exception e) {
			// Exceptions that are already SException keep their own error info; everything else,
			// including the PIX errors above, is wrapped.
			if (e instanceof SException)
				throw (SException) e;
			throw new SException(SExceptionInfoHl7V3Server.V3ProcessingFailed, e.getMessage(),
					trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
		}
		return ret;
	}

}

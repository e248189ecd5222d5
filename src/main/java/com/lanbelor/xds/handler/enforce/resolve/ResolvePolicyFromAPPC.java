/*
 * Finds the consent policy for the patient of an XDS query or retrieve request and stores it in
 * the transaction cache for later policy enforcement. classLoaded reads handler configuration
 * once: the optional registry endpoint, the patient-ID mode, the SAML value resolvers, the policy
 * scheme and the optional filter. For each request, execute works out the patient ID from the
 * request, the query response or a cache, then hands it to getPatientPolicy. That method queries
 * the registry for approved consent documents, optionally narrows them with SAML-derived values,
 * picks the newest one and reads its policy ID from its event codes. cachePolicy then retrieves
 * that document from its repository, or falls back to the default policy, and cachePolicyInTrans
 * stores the result under policyCacheKey().
 */
package com.lanbelor.xds.handler.enforce.resolve;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.IteratorClassType;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.xds.XdsRepositoryResource;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoSTS;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.cfg.resolver.SAMLAssertionValue;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.susi.security.transaction.SusiSoapSecurityTransactionInstance;
import com.lanbelor.xds.audit.XdsAuditParameter;
import com.lanbelor.xds.io.XdsB12Endpoint;
import com.lanbelor.xds.metadata.DocumentResponse;
import com.lanbelor.xds.parser.XdsParser;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.query.metadata.DocumentItem;
import com.lanbelor.xds.query.stored.XdsQualifiedQuery;
import com.lanbelor.xds.query.stored.parameter.CodeQueryParameter;
import com.lanbelor.xds.query.stored.parameter.CodeSchema;
import com.lanbelor.xds.query.stored.parameter.DocumentEntryPatientId;
import com.lanbelor.xds.service.XdsService;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.XdsPidResolver;
import com.lanbelor.xml.reader.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;

/**
 * Resolves the patient's consent policy from registry consent documents and caches it per
 * transaction; the fields below are set in classLoaded and only read afterwards.
 */
public class ResolvePolicyFromAPPC extends ResolvePolicyBase<SusiSoapSecurityTransactionInstance>
{
    /**
     * Optional registry endpoint from the filter hierarchy; when null, the local community's
     * registry is used for the query and no assertions are sent on the retrieve.
     */
    private WSE appcWse = null;
    /**
     * When true, the patient ID is resolved under the key GlobalPatientID, and this takes
     * precedence over the retrieve-cache path.
     */
    private boolean useGlobalPatID = false;
    /**
     * Stays null when the handler has no SAMLAssertionValue children; getPatientPolicy rejects
     * filtering in that case.
     */
    private Vector<SAMLAssertionValue> sAMLAssertionValueResolverV = null;
    /**
     * Scheme used to pick the policy ID out of the chosen document's event code classifications.
     */
    private String policyScheme;
    /**
     * Regular expression whose occurrences of resolver keys are replaced by SAML values before
     * matching metadata values.
     */
    private String regexFilter;
    /**
     * Null when the filterValues attribute is absent, which turns off filtering and accepts every
     * returned consent document.
     */
    private List<String> filterValues;

    /**
     * Type code and format code pairs that every consent query in getPatientPolicy is restricted
     * to.
     */
    private static final String TYPECODE_NODE = "57016-8";
    private static final String TYPECODE_SCHEME = "2.16.840.1.113883.6.1";
    private static final String FORMATCODE_NODE = "urn:ihe:iti:appc:2016:consent";
    private static final String FORMATCODE_SCHEME = "1.3.6.1.4.1.19376.1.2.3";

    /**
     * Reads the handler configuration; filterValues must be set before the resolver loop because
     * the loop checks resolver keys against it.
     */
    @Override
    public void classLoaded() throws CodeSystemException
    {
        super.classLoaded();
        this.appcWse = (WSE) handler().filter().resolveHierarchical("appcWse");
        this.useGlobalPatID = handler().getAttrValBool("addGlobalPatientID", false);

        IteratorClassType<SAMLAssertionValue> itSAMLAssertionValueResolver = new IteratorClassType<SAMLAssertionValue>(SAMLAssertionValue.class, handler().getChilds());

        // The Vector is created only when at least one resolver child exists, so the loop below
        // never runs against a null Vector.
        if (itSAMLAssertionValueResolver.hasNext())
        {
            this.sAMLAssertionValueResolverV = new Vector<>();
        }
        this.policyScheme = handler().getAttrVal("policyScheme");
        this.regexFilter = handler().getAttrVal("regexFilter");

        String[] arr = handler().getAttrValStrgA("filterValues");

        if (arr != null)
        {
            filterValues = Arrays.asList(arr);
        }

        // Collects every resolver; only keys that also appear in filterValues are checked against
        // the XdsDoc tags.
        while (itSAMLAssertionValueResolver.hasNext())
        {
            SAMLAssertionValue sm = itSAMLAssertionValueResolver.next();

            String key = sm.getKey();

            try
            {
                // filtered keys must name a known XdsDoc tag
                if (filterValues != null && !filterValues.isEmpty() && filterValues.contains(key))
                {
                    XdsDoc.getTagNN(key);
                }
            }
            catch (IllegalArgumentException e)
            {
                // A filtered key that is not an XdsDoc tag stops class loading with a
                // configuration error instead of failing later per request.
                throw new CodeSystemException(key + " is not found, please use an XdsClassification! e.g. (authorInstitution, typeCode, classCode, practiceSettingCode)");
            }
            this.sAMLAssertionValueResolverV.addElement(sm);
        }
    }

    /**
     * Only XDS query and retrieve requests are accepted, and every failure leaves as a
     * GenericProcessingException after being logged.
     */
    @Override
    public HandlerTerminationCondition execute(SusiSoapSecurityTransactionInstance trans) throws SException
    {
        try
        {
            // Opens a trace part that the finally block closes, so it is closed on every return
            // and exception path.
            trans.stl().startPart(this.getClass(), "execute");

            String patID = null;

            if (!(trans instanceof XdsTransactionInstance))
            {
                throw new SException(SExceptionInfoXDS.TransactionNotInstanceOfXdsTran, trans.location());
            }

            XdsParser parser = ((XdsTransactionInstance) trans).rqParserForAction();

            if (parser instanceof XdsQueryRqParser)
            {
                String sqID = ((XdsQueryRqParser) parser).getQueryRq().getStoredQueryID();

                trans.stl().trace("AdhocQuery id: " + sqID);

                // These four stored query IDs end the handler at once, without resolving or
                // caching any policy.
                if ("urn:uuid:a7ae438b-4bc2-4642-93e9-be891f7bb155".equals(sqID) || "urn:uuid:51224314-5390-4169-9b91-b1980040715a".equals(sqID)
                        || "urn:uuid:5737b14c-8a1a-4539-b659-e03a34a5e1e4".equals(sqID) || "urn:uuid:50d3f5ac-39a2-11de-a1cab366239e58df".equals(sqID))
                {
                    return HandlerTerminationCondition.CONTINUE;
                }

                // Only these five stored query IDs go on; any other ID is logged as an error but
                // still lets processing continue without a policy.
                if (!"urn:uuid:10b545ea-725c-446d-9b95-8aeb444eddf3".equals(sqID) && !"urn:uuid:14d4debf-8f97-4251-9a74-a90016b0af0d".equals(sqID)
                        && !"urn:uuid:5c4f972b-d56b-40ac-a5fc-c8ca9b40b9d4".equals(sqID) && !"urn:uuid:bab9529a-4a10-40b3-a01f-f68a615d247a".equals(sqID)
                        && !"urn:uuid:b909a503-523d-4517-8acf-8e5834dfc4c7".equals(sqID))
                {
                    trans.stl().error("RegistryStoredQuery Adhoc ID not found: " + sqID);
                    return HandlerTerminationCondition.CONTINUE;
                }

                trans.stl().trace("GetDocuments|GetDocumentsAndAssociations|GetFolderAndContents - using response for consent");

                // For the accepted queries the patient ID comes from the response, so the response
                // parser must already be available.
                Object o = ((XdsTransactionInstance) trans).rspParserForAction();

                if (!(o instanceof XdsQueryRspParser))
                {
                    throw new SException(SExceptionInfoXDS.UnsupportedAction, "can't cast to XdsQueryRspParser ", handler().buildCfgHierarchyInfo());
                }

                trans.stl().debug("It's a GetDocuments or GetDocumentsAndAssociations query use the result for getting the PatientID.");
                // The request parser is replaced by the response parser, so the patient-ID lookup
                // below reads the query result.
                parser = (XdsQueryRspParser) o;

                // An empty result carries no patient ID, so the handler continues without caching
                // any policy.
                if (!parser.resultFound())
                {
                    trans.stl().debug("Query returns an empty response.");
                    return HandlerTerminationCondition.CONTINUE;
                }
            }
            else if (parser instanceof XdsRetrieveRqParser)
            {
                // A retrieve request is handled later by the cache lookup for its document unique
                // ID unless useGlobalPatID is set.
                trans.stl().debug("Its a Document Retrieve use the Cache for getting the patID.");
            }
            else
            {
                throw new SException(SExceptionInfoXDS.UnsupportedAction, "only XDS Query and Retrieve supported. Got the following Parser: [" + parser + "]", handler().buildCfgHierarchyInfo());
            }

            // get the pat id with the global patient id if configured.
            if (this.useGlobalPatID)
            {
                trans.stl().debug("useGlobalPatID is true, try to get patid with key:GlobalPatientID");
                // The resolver uses the service's metadata cache together with the configured
                // lookup key.
                patID = parser.getPatientID(new XdsPidResolver(((XdsService) trans.service()).metadataCacheNN(parser.stl()), false,
                        "GlobalPatientID", handler().buildCfgHierarchyInfo()));
            }
            else if (parser instanceof XdsRetrieveRqParser)
            {
                trans.stl().debug("try to get patID from cache.");
                patID = _getPatIDforDocUniqueID((XdsTransactionInstance) trans);
            }
            else
            {
                trans.stl().debug("useGlobalPatID is false, try to get patid with key:" + XdsDoc.T_PatId.getId());
                patID = parser.getPatientID(
                        new XdsPidResolver(((XdsService) trans.service()).metadataCacheNN(parser.stl()), false, XdsDoc.T_PatId.getId(), handler().buildCfgHierarchyInfo()));
            }

            // An empty string is treated like a missing ID, so no policy lookup runs without a
            // patient.
            if ((patID == null) || patID.isEmpty())
            {
                throw new SException(SExceptionInfoXDS.PatientIdentifierIsNull, "No PatientID found from RQ or Cache", handler().buildCfgHierarchyInfo());
            }

            trans.stl().info("patientID: " + patID);
            getPatientPolicy(patID, trans);

            return HandlerTerminationCondition.CONTINUE;
        }
        catch (Exception e)
        {
            trans.stl().error(e.getMessage(), e);
            // Specific SExceptions thrown above are also rewrapped here, keeping their message and
            // cause.
            throw new SException(SExceptionInfoXDS.GenericProcessingException, e.getMessage(), trans.location(), e);
        }
        finally
        {
            trans.stl().stopActPart();
        }
    }

    /**
     * Queries approved consent documents for the patient, selects one and caches its policy, or
     * caches the default policy when none is selected.
     */
    private void getPatientPolicy(String patID, SusiSoapSecurityTransactionInstance trans) throws SException
    {
        try
        {
            WSE regWse = this.appcWse;

            // Without an appcWse the local community registry is used; a non-SException failure
            // here is reported as a missing registry endpoint.
            if (regWse == null)
            {
                trans.stl().debug("appcWse is null use communities.localCommunity.xdsRegistryWSE");
                try
                {
                    regWse = communitiesNN().localCommunityNN().xdsRegistryWSE();
                }
                catch (Exception e)
                {
                    if (e instanceof SException)
                    {
                        throw (SException) e;
                    }
                    throw new SException(SExceptionInfoXDS.NoXdsRegistryEndpointForLocalCommunity, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
                }
            }

            trans.stl().debug("use appcWse :" + regWse.cfgKey() + " - " + regWse.url());
            // Assertions for the chosen endpoint are attached to the outgoing query.
            XdsB12Endpoint endpoint = new XdsB12Endpoint(regWse, trans.assertionElements4WSE(regWse));
            XdsQualifiedQuery query = new XdsQualifiedQuery(endpoint, trans.stl());
            // The audit record carries the patient ID; the retrieve audit in cachePolicy passes
            // null instead.
            XdsAuditParameter ap = new XdsAuditParameter("PolicyBPPCHandler-Device", "PolicyBPPCHandler-UserId", "PolicyBPPCHandler-UserName", patID);

            trans.stl().debug("Creating XDS Query parameters for APPC request");
            // Build query stored parameters for match
            CodeQueryParameter typeCode = new CodeQueryParameter(new CodeSchema[] {new CodeSchema(TYPECODE_NODE, TYPECODE_SCHEME)}, "or");
            CodeQueryParameter formatCode = new CodeQueryParameter(new CodeSchema[] {new CodeSchema(FORMATCODE_NODE, FORMATCODE_SCHEME)}, "or");

            trans.stl().debug("query approved APPC for type code [" + TYPECODE_NODE + "/" + TYPECODE_SCHEME + "] and format code [" + FORMATCODE_NODE + "/" + FORMATCODE_SCHEME + "] and patID :" + patID);

            // Only the patient ID, the type code, the format code and the Approved status are
            // supplied; every other query parameter position is null.
            SOAPMessage appcSoapResponse = query.getDocumentsForPatientUnparsed(ap, new DocumentEntryPatientId(patID), null, typeCode, null, null, null, null, null, null, null, null, formatCode,
                    new String[] {"urn:oasis:names:tc:ebxml-regrep:StatusType:Approved"}, null, null, null);
            XdsQueryRspParser appcParser;

            try
            {
                // The SOAP body of the raw response is parsed here so that parse failures get
                // their own error code.
                appcParser = new XdsQueryRspParser(trans.data().soapBody(appcSoapResponse), trans.stl());
            }
            catch (Exception e)
            {
                throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
            }

            // The response status is checked before any documents are read from it.
            appcParser.checkQueryRsp(trans.stl(), handler().buildCfgHierarchyInfo());

            // First, get us a list of approved documents to process
            XdsDocs appcDocuments = appcParser.getDocs();
            List<XdsDoc> documentsToProcess = new ArrayList<>();

            // With no documents the selection list stays empty and the default policy is cached
            // below.
            if ((appcDocuments != null) && (!appcDocuments.isEmpty()))
            {
                trans.stl().debug("APPC Docs found: " + appcDocuments.size());
                // Now look for matches based on those documents and policy config

                if (filterValues != null)
                {
                    trans.stl().debug("FilterValues present, being filtering APPC documents");

                    // Filtering needs SAML values, so filterValues without any resolver children
                    // is a request-time error.
                    if (this.sAMLAssertionValueResolverV == null)
                    {
                        throw new SException(SExceptionInfo.MandatoryValueToResolveIsNull, "Unable to find Resolvers", trans.location());
                    }

                    trans.stl().trace("have SAMLValuesResolver to process");

                    // The assertion container is read from the transaction cache under the key
                    // SAMLAssertionContainer.
                    SAMLAssertionContainer aContainer = (SAMLAssertionContainer) trans.data().getCachedObject("SAMLAssertionContainer");
                    WrappedSAMLAssertion wa = null;
                    HashMap<String, String> regexReplaceBuilder = new HashMap<>();

                    for (SAMLAssertionValue sm : this.sAMLAssertionValueResolverV)
                    {
                        // extract the value from the assertion.
                        if (filterValues.contains(sm.getKey()))
                        {
                            trans.stl().debug(sm.getKey() +" contained in filterValues");

                            // use the assertion identifiers to get the desired assertion
                            String[] type = sm.assertionIdents();
                            // A resolver without assertion identifiers reads from the single
                            // assertion; otherwise the assertion is chosen by its identifiers.
                            if (type == null)
                            {
                                wa = (WrappedSAMLAssertion) aContainer.singleAssertion();
                            }
                            else
                            {
                                wa = (WrappedSAMLAssertion) aContainer.assertionNN(type);
                            }
                            String samlValue = SAMLAssertionReader.readString(sm.attribute(), wa, sm.isMandatory());
                            trans.stl().debug("Saml value found: " + samlValue);

                            if (samlValue != null)
                            {
                                trans.stl().trace("adding "+ sm.getKey() +":" + samlValue +" to list to replace regex values");
                                // A later resolver with the same key overwrites an earlier value.
                                regexReplaceBuilder.put(sm.getKey(), samlValue);
                            }
                            else
                            {
                                trans.stl().warn("samlValue is null when trying to extract from assertion????");
                            }
                        }
                    }

                    // Keys are replaced as literal text, not as patterns; for example regexFilter
                    // "typeCode|X" with typeCode mapped to "123" becomes "123|X".
                    String regexToUse = regexFilter;
                    if (!regexReplaceBuilder.isEmpty() && (regexToUse != null))
                    {
                        for (Map.Entry<String, String> entry : regexReplaceBuilder.entrySet())
                        {
                            trans.stl().trace("replacing " + entry.getKey() +" with " +entry.getValue());
                            regexToUse = regexToUse.replace(entry.getKey(), entry.getValue());
                        }

                        trans.stl().debug("new regexFilter: " + regexToUse);
                    }

                    // Got the SAML values - now extract the relevant XdsDoc tag from documents
                    for (String filterVal : filterValues)
                    {
                        XdsTagBase docTag = XdsDoc.getTagNN(filterVal);

                        XdsValue xdsVal = null;

                        trans.stl().debug("Begin searching through APPC docs");

                        // Now iterate through documents to check for a match
                        for (XdsDoc doc : appcDocuments)
                        {
                            try
                            {
                                // Any lookup failure is wrapped in a RuntimeException, which the
                                // outer catch turns into a GenericProcessingException.
                                xdsVal = doc.getValue(docTag.getId());
                            }
                            catch (Exception e)
                            {
                                throw new RuntimeException(e);
                            }

                            // A document without the filtered value fails the whole lookup rather
                            // than being skipped.
                            if (xdsVal == null)
                            {
                                trans.stl().error("Unable to find value for tag: " + docTag.getId());
                                throw new SException(SExceptionInfoXDS.UnableToParseXDSQueryRsp, "Unable to find value for tag: " + docTag.getId(), handler().buildCfgHierarchyInfo());
                            }

                            // Can be null when no resolver supplied this key, in which case the
                            // exact comparison below never matches.
                            String samlValue = regexReplaceBuilder.get(filterVal);

                            // hasn't come back as null so we can run some checks...
                            if (xdsVal.getValueType() == 2)
                            {
                                // TODO - this code is probably not the best way to match metadata attributes
                                trans.stl().debug("Processing StringList");
                                List<String> stringList = (List<String>) ((XdsValueStringList) xdsVal).value();

                                // StringList provides match against multiple possible values.
                                for (String value : stringList)
                                {
                                    trans.stl().debug("checking values: " + value +" matches " + samlValue);
                                    // When a regex is configured it decides alone, and the SAML
                                    // value only enters through the key substitution above.
                                    if (regexToUse != null)
                                    {

                                        trans.stl().trace("checking via regexFilter: " + regexToUse);
                                        // Pattern.matches needs the whole value to match, so
                                        // "123|X" accepts "123" or "X" but not "1234".
                                        if (Pattern.matches(regexToUse, value))
                                        {
                                            // A document is added once per matching value and per
                                            // filter value, so it can appear more than once; the
                                            // newest-first selection below is unaffected.
                                            documentsToProcess.add(doc);
                                            trans.stl().debug("adding doc to list: " + doc.getUniqueId(false));
                                        }
                                        else
                                        {
                                            trans.stl().trace("does not match expected value: " + samlValue);
                                        }

                                        continue;
                                    }

                                    if (value.equals(samlValue))
                                    {
                                        trans.stl().debug("adding doc to list: " + doc.getUniqueId(false));
                                        documentsToProcess.add(doc);
                                    }
                                    else
                                    {
                                        trans.stl().trace("does not match expected value: " + samlValue);
                                    }
                                }
                            }
                            else // Unsupported document metadata type
                            {
                                trans.stl().error("Unsupported xds value type: " + xdsVal.getValueType());
                            }
                        }
                    }
                }
                else // add all approved APPC documents to be processed
                {
                    trans.stl().debug("No document filtering - adding all returned APPC documents to processable list");
                    documentsToProcess.addAll(appcDocuments);
                }

                // Sorting is skipped for zero or one document, since the first entry is taken
                // either way.
                if (documentsToProcess.size() > 1)
                {
                    trans.stl().info("getting latest APPC document");
                    // sort the list by time - largest time (most recent) appears first
                    documentsToProcess.sort(new Comparator<XdsDoc>()
                    {
                        @Override
                        public int compare(XdsDoc v1, XdsDoc v2)
                        {
                            // A document without a creation time counts as 0 and so sorts after
                            // every dated document.
                            Long o1 = Long.valueOf(0);
                            Long o2 = Long.valueOf(0);
                            XdsValueDate vd1;
                            XdsValueDate vd2;
                            try
                            {
                                vd1 = XdsDoc.T_CreationTime.read(v1, false);
                                vd2 = XdsDoc.T_CreationTime.read(v2, false);
                            }
                            catch (SException e)
                            {
                                throw new RuntimeException(e);
                            }

                            if (vd1 != null && vd1.value() != null)
                            {
                                o1 = ((Date) vd1.value()).getTime();
                            }
                            if (vd2 != null && vd2.value() != null)
                            {
                                o2 = ((Date) vd2.value()).getTime();
                            }
                            // Negating the comparison gives newest first; with times 1000 and
                            // 2000, compare returns -1 times -1 = 1, so the 2000 document comes
                            // first.
                            return o1.compareTo(o2) * -1;
                        }
                    });
                }
            }
            // else - rely on defaults.

            if (documentsToProcess.isEmpty())
            {
                trans.stl().debug("no APPC found - use defaultPolicy :" + defaultPolicy());
                // The default policy name is passed as the policy ID, and the null document makes
                // cachePolicy use the default policy element.
                cachePolicy(trans, defaultPolicy(), null);
            }
            else
            {
                trans.stl().debug("Using first APPC document in list");
                // may not be the desired behavior
                XdsDoc appcToProcess = documentsToProcess.get(0);

                trans.stl().trace("Found APPC document to process " + appcToProcess);

                // TODO: can there only be one policy per APPC? or many??
                trans.stl().debug("Obtaining PolicyId from XdsDoc.EventCodes");
                // Only event code classifications in policyScheme count; exactly one is required,
                // and zero or several end with distinct errors.
                List<XdsValueClassification> policyIDs = XdsDoc.T_EventCode.read(appcToProcess, true).classificationsForScheme(policyScheme);

                if (policyIDs.isEmpty())
                {
                    throw new SException(SExceptionInfoSTS.STSNOPolicyFoundInBPPC, "for policyScheme :" + this.policyScheme, handler().buildCfgHierarchyInfo());
                }
                else if (policyIDs.size() > 1)
                {
                    throw new SException(SExceptionInfoSTS.STSMultiplePoliciesFoundInBPPC, "for policyScheme :" + this.policyScheme, handler().buildCfgHierarchyInfo());
                }

                // The node representation of that classification becomes the policy ID.
                String policyID = policyIDs.get(0).getNodeRepresentation();
                trans.stl().debug("found policyID for scheme " + policyScheme + " : " + policyID);

                cachePolicy(trans, policyID, appcToProcess);
            }
        }
        catch (Exception e)
        {
            // Every failure, including the specific SExceptions above, is reported as
            // GenericProcessingException.
            throw new SException(SExceptionInfoXDS.GenericProcessingException, e.getMessage(), trans.location(), e);
        }
    }

    /**
     * Stores the policy for the transaction: with a document it retrieves and parses that
     * document, and without one it uses the default policy element.
     */
    private void cachePolicy(SusiSoapSecurityTransactionInstance trans, String policyID, XdsDoc appcToProcess) throws Exception
    {
        // The value map comes from the same resolvers and filter values and decides which cache
        // form cachePolicyInTrans uses.
        HashMap<String, String> map = obtainValuesToMapInPolicies(trans, sAMLAssertionValueResolverV, filterValues);

        if (appcToProcess != null)
        {
            trans.stl().debug("APPC document is not null, so we must retrieve it");
            XdsValueString repoUid = XdsDoc.T_RepositoryUniqueId.getXValue(appcToProcess);
            // The repository is looked up in the local community by the document's repository
            // unique ID.
            XdsRepositoryResource repository = communitiesNN().localCommunityNN().repository((String) repoUid.value());
            Element[] assertions = null;

            // Assertions are attached only when appcWse is configured; otherwise the retrieve is
            // sent with null assertions.
            if (this.appcWse != null)
            {
                assertions = trans.assertionElements4WSE(this.appcWse);
            }

            XdsB12Endpoint endpoint = new XdsB12Endpoint(repository.getRetrieveDocumentEndpoint(), assertions);
            XdsAuditParameter ap = new XdsAuditParameter("PolicyBPPCHandler-Device", "PolicyBPPCHandler-UserId", "PolicyBPPCHandler-UserName", null);
            // The retrieve request is built from the document's UUID, unique ID and repository
            // unique ID.
            DocumentItem di = new DocumentItem(appcToProcess.getUUID(true));

            di.setUniqueID(appcToProcess.getUniqueId(true));
            di.setRepositoryUniqueID((String) repoUid.value());

            XdsQualifiedQuery retrieve = new XdsQualifiedQuery(endpoint, trans.stl());

            DocumentResponse appDoc = retrieve.retrieveDocument(di, ap, trans.stl());

            trans.stl().debug("Have response, converting InputStream to Element object to be cached");

            Element elem;
            try
            {
                // The returned stream is parsed as XML, and its root element is cached as the
                // policy.
                elem = new XmlReader().read(appDoc.getDocumentStream()).getDocumentElement();
            }
            catch (Exception e)
            {
                throw new SException(SExceptionInfoSTS.UnableToConvertPolicyByteDataToXML, e.getMessage(), handler().buildCfgHierarchyInfo(), e);
            }

            cachePolicyInTrans(trans, policyID, elem, map);

            trans.stl().debug(handler().buildCfgHierarchyInfo() + " stored policy in transaction cache with key:" + policyCacheKey());
        }
        else
        {
            // The default policy element depends on whether the transaction has a patient
            // assertion.
            cachePolicyInTrans(trans, policyID, defaultPolicy(trans.stl(), trans.hasPatientAssertion(null)), map);
            trans.stl().debug(handler().buildCfgHierarchyInfo() + " stored policy in transaction cache with key:" + policyCacheKey());
        }
    }

    private void cachePolicyInTrans(SusiSoapSecurityTransactionInstance trans, String policyID, Element elem, HashMap<String, String> map) throws SException
    {
        // An empty map selects the cache form built from the patient-assertion flag; otherwise the
        // map is passed to the cache instance.
        if (map.isEmpty())
        {
            trans.data().storeCachedObject(policyCacheKey(),
                    toPolicyCacheInstance(elem, trans.stl(), trans.hasPatientAssertion(null)));
        }
        else
        {
            trans.data().storeCachedObject(policyCacheKey(),
                    toPolicyCacheInstance(elem, trans.stl(), map));
        }
    }
}

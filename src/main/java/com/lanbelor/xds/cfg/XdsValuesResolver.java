/*
 * Resolves one configured XDS metadata attribute of a transaction to a string or a list of
 * strings. afterInitCS reads the configuration once and fills the fields that every later call
 * depends on, so it must run before any resolve call. resolveValue first serves a few reserved
 * attribute names from the SOAP request, the transaction data cache or the query and submit
 * parsers. For any other name, resolveValue and resolveValueList ask getXdsObjBase to narrow the
 * input to one XDS object, read the attribute from it, and format the result by the value's kind
 * and the configured dataType. getXdsObjBase accepts an XDS object, a transaction instance, a
 * submit or query-response parser, or a container.
 */
package com.lanbelor.xds.cfg;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.susi.core.resolver.SusiValuesResolver;
import com.lanbelor.susi.core.resolver.ValueResolverBase;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.susi.soap.SusiSoapTransactionData;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.cache.XdsCacheUtil;
import com.lanbelor.xds.parser.XdsQueryRqParser;
import com.lanbelor.xds.parser.XdsRemoveDocumentsRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.XdsRetrieveRspParser;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsContainerBase;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsRemoveDocItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItemRsp;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.writer.XmlDumpUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class XdsValuesResolver extends ValueResolverBase<Object>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Defines the type of the XDS item from which the value will be fetched.
	 */
	public enum XdsObjType
	{
		DOC,
		SUBSET,
		FOLDER,
		ASSOC
	}

	/**
	 * Set from the "type" setting, else from a DOC./SUBSET./FOLDER./ASSOC. prefix on the
	 * attribute, else from "objectType" with DOC as the default. It picks which container of a
	 * submit or query-response parser is searched.
	 */
	private XdsObjType itemType=null;
	/**
	 * Name passed to XdsObjBase.getValue, with any object-type prefix removed. resolveValue also
	 * compares it, case-sensitively, against its reserved names.
	 */
	private String  attribute=null;
	/**
	 * Selects which part of a classification is returned when dataType is not v3#cv. The default
	 * is NODE_REPRESENTATION.
	 */
	private ClassificationAttribute classificationAttribute=null;
	/**
	 * Stored lowercased with "string" as the default. Only "date", "long" and "v3#cv" change
	 * formatting, and any other value takes the default path.
	 */
	private String dataType=null;
	/**
	 * SimpleDateFormat pattern used only when dataType is "date". When it is null, dates are
	 * written with Joda DateTime.toString, which gives ISO-8601 in the default time zone.
	 */
	private String dateFormat=null;
	/**
	 * Only silences the warning for a container holding more than one object. The first object is
	 * used either way.
	 */
	private boolean returnFirst=false;
	/**
	 * Null follows the transaction phase, "true" in any case forces the request parser, and any
	 * other value forces the response parser.
	 */
	private String rquestParser=null;

	@Override
	public void afterInitCS() throws CodeSystemException
	{
		super.afterInitCS();
		this.attribute = getAttrValNotNull("attribute");

        this.dateFormat = getAttrVal("dateFormat", null);
		String type = getAttrVal("type", null);
		// An explicit type wins and leaves the attribute unchanged, prefix and all. Without one,
		// the prefix test ignores case but the remainder keeps its case, so "Doc.author" gives DOC
		// and "author".
		if (type != null)
		{
			// Enum valueOf is case-sensitive and throws IllegalArgumentException for a name that
			// is not exactly one of the four constants.
			this.itemType = XdsObjType.valueOf(type);
		}
		else if (attribute.toUpperCase().startsWith("DOC."))
		{
			this.itemType = XdsObjType.DOC;
			this.attribute = attribute.substring("DOC.".length());
		}
		else if (attribute.toUpperCase().startsWith("SUBSET."))
		{
			this.itemType = XdsObjType.SUBSET;
			this.attribute = attribute.substring("SUBSET.".length());
		}
		else if (attribute.toUpperCase().startsWith("FOLDER."))
		{
			this.itemType = XdsObjType.FOLDER;
			this.attribute = attribute.substring("FOLDER.".length());
		}
		else if (attribute.toUpperCase().startsWith("ASSOC."))
		{
			this.itemType = XdsObjType.ASSOC;
			this.attribute = attribute.substring("ASSOC.".length());
		}
		// Lowercasing here lets later checks compare against lowercase literals, so a configured
		// "V3#CV" still matches "v3#cv".
		this.dataType = (getAttrVal("dataType", "string")).toLowerCase();
        this.returnFirst = getAttrValBool("returnFirst", false);
		// objectType is consulted only when neither a type setting nor a prefix chose the item
		// type.
		if (itemType == null)
		{
			this.itemType = XdsObjType.valueOf(getAttrVal("objectType", XdsObjType.DOC.name()));
		}
		this.rquestParser = getAttrVal("rquestParser", null);
		// An unknown name makes valueOf throw, which fails initialisation.
		this.classificationAttribute = ClassificationAttribute.valueOf(getAttrVal("classificationAttribute", ClassificationAttribute.NODE_REPRESENTATION.name()));
	}

	public XdsObjType itemType(){return itemType;}

	/**
	 * Reserved attribute names are checked in order and return without mapValue. All other names
	 * go through object lookup, read, formatting and finally the inherited mapValue.
	 */
	@Override
	public String resolveValue(SusiTransactionData data, Object dataMap, STL stl) throws SException
	{
		// Needs SOAP transaction data. The request body's root element is dumped to an XML string
		// and then Base64-encoded, and any failure is wrapped in an SException.
		if (attribute.equals("XDS_RQ_B64"))
		{
			if (!(data instanceof SusiSoapTransactionData))
			{
				throw new SException(SExceptionInfo.WrongTransactionDataClassInstance,
									 "expected '"+SusiSoapTransactionData.class.getName()+"' received '"+data.getClass().getName()+"'",
									 buildCfgHierarchyInfo());
			}
			try
			{
				return com.lanbelor.generalpurpose.utils.base64.Base64Util.encodeB64(XmlDumpUtil.elemToString(((SusiSoapTransactionData)data).soapRqBodyRootElem()));
			}
			catch (Exception e)
			{
				throw new SException(SExceptionInfoXDS.UnableToCreateB64FromXdsRequest,
									 attribute+", "+e.getMessage(),
									 buildCfgHierarchyInfo(),
									 e);
			}
		}
		else if (attribute.equals("ihe:FullDocumentEntry") || attribute.equals("ihe:MinimalDocumentEntry") || attribute.equals("ihe:FolderMetadata")
				|| attribute.equals("ihe:SubmissionSetMetadata") || attribute.indexOf("FullMetadata") != -1)
		{
			// These names, and any attribute containing "FullMetadata", are looked up in the
			// transaction data cache under the attribute name itself. The result is returned as a
			// String, or null when nothing is cached.
			Object o = data.getCachedObject(attribute);
			stl.debug("resolveValue attribute:" +attribute + " -> " + o);
			return (String) o;
		}
		else if (attribute.equals("XDS_QUERY_PAT_ID"))
		{
			// The query and submit branches assume that dataMap is an XdsTransactionInstance, and
			// the patient ID is requested with a null argument.
			return ((XdsTransactionInstance)dataMap).queryRequestParser().getPatientID(null);
		}
		else if (attribute.equals("XDS_STORED_QUERY_ID"))
		{
			return ((XdsTransactionInstance)dataMap).queryRequestParser().getQueryRq().getStoredQueryID();
		}
		else if (attribute.equals("XDS_STORED_QUERY_NAME"))
		{
			return ((XdsTransactionInstance)dataMap).queryRequestParser().getQueryRq().getStoredQueryName();
		}
		else if (attribute.equals("XDS_SUBMIT_PAT_ID"))
		{
			return ((XdsTransactionInstance)dataMap).submitRequestParser().getPatientID(null);
		}
		else if (attribute.equals("XDS_DSUB_SUBSCRIPTION_REFERENCE"))
		{
			// A missing subscription reference is returned as the four-character text "null"
			// rather than as a null reference.
			Object o = ((XdsTransactionInstance)dataMap).data().getCachedObject("XDS_DSUB_SUBSCRIPTION_REFERENCE");
			return (o == null) ? "null" : (String) o;
		}
		else
		{
			// Passing true lets the lookup retry once with the transaction instance cached in the
			// data when dataMap is of no supported kind.
			XdsObjBase xdsItem = getXdsObjBase(data, dataMap, stl, true);
			if (stl.shouldLog().trace())
			{
				stl.trace("start to resolveValue for attribute; "+attribute+", from xdsItem; "+(xdsItem != null ? SUtil.classNameFromClass(xdsItem.getClass()) : "NULL"));
			}
			// read returns null only for an absent item on a non-mandatory resolver. A mandatory
			// one throws instead.
			XdsValue<?> obj = read(xdsItem);
			if (obj==null)
			{
				return null;
			}
            String value = null;
            // A list value yields its first element, except a classification list read as v3#cv or
            // by another classification attribute; an empty list or such a classification list falls
            // through to the type-specific handling below.
            if (!(obj instanceof XdsValueClassificationList && (dataType.equals("v3#cv") || (classificationAttribute != null && classificationAttribute != ClassificationAttribute.NODE_REPRESENTATION)))
                    && obj.value() instanceof List && ((List) obj.value()).size() >0){
                // For a value list ["a","b"] this branch yields "a". XdsValue elements contribute
                // their key object, and anything else contributes its string form.
                Object listObj = ((List) obj.value()).get(0);
                if (listObj instanceof XdsValue)
                {
                    value = (String)((XdsValue) listObj).toKeyObject();
                } else {
                    value = listObj+"";
                }
            }
            // Value is still null when the list shortcut did not apply or the list was empty, so
            // the type-specific formatting runs.
            if (value==null)
            {
                stl.debug("Start to resolve Value:");
                if (obj instanceof XdsValueDate)
                {
                    stl.debug("obj is a Date");
                    // For a date with format "yyyyMMdd", the Date's milliseconds go through a Joda
                    // DateTime back into a Date and are formatted by SimpleDateFormat. Without a
                    // format, the ISO text of the DateTime is used.
                    if (dataType.equals("date"))
                    {
                        if (dateFormat== null){
                            value =  new DateTime(((Date) ((XdsValueDate) obj).value()).getTime()).toString();
                        } else {
                            DateFormat format = new SimpleDateFormat(dateFormat);
                            value = format.format(new DateTime(((Date) ((XdsValueDate) obj).value()).getTime()).toDate());
                        }

                    } else if (dataType.equals("long")){
                        // "long" gives epoch milliseconds as decimal text.
                        value = ((Date) ((XdsValueDate) obj).value()).getTime() +"";
                    } else {
                        value = ((XdsValueDate) obj).getValueStr();
                    }
                }
                else if (obj instanceof XdsValueClassification)
                {
                    stl.debug("obj is a Classification");
                    // v3#cv joins the node representation, the literal "v3#CV" and only the first
                    // schema. For node "X" and schema "S" this gives "Xv3#CVS", and an empty
                    // schema list makes get(0) throw.
                    if (dataType.equals("v3#cv")){
                        value = ((XdsValueClassification) obj).getNodeRepresentation();
                        value += "v3#CV" + ((XdsValueClassification) obj).getSchemas().get(0);
                    } else {
                        value = getClassificationAttributeValue((XdsValueClassification) obj, classificationAttribute);
                    }
                }
                else if (obj instanceof XdsValueClassificationList)
                {
                    stl.debug("obj is a ClassificationList");
                    List<XdsValueClassification> cl = (List<XdsValueClassification>)((XdsValueClassificationList) obj).value();
                    // Each entry is appended with a trailing comma, so two entries "A" and "B"
                    // give "A,B,". An empty list leaves value null.
                    for (XdsValueClassification c : cl){
                        if (dataType.equals("v3#cv")){
                            value = (value == null ? "" : value) + c.getNodeRepresentation();
                            value += "v3#CV" + c.getSchemas().get(0) + ",";
                        } else {
                            value = (value == null ? "" : value) + getClassificationAttributeValue(c, classificationAttribute) + ",";
                        }
                    }
                }
                else if (obj instanceof XdsValueString)
                {
                    stl.debug("obj is a String");
                    value = obj.toString();
                }
                else if (obj.getXmlRef() != null)
                {
                    stl.debug("could not resolve as Date, Classification, ClassificationList, or String --> try to add the value from the xmlRef:" + obj.getXmlRef().toString());
                    if (obj.toKeyObject() == null)
                    {
                        return null;
                    }
                    else if (obj.toKeyObject() instanceof List)
                    {
                        List valueList = (List) obj.toKeyObject();
                        if (valueList.isEmpty())
                        {
                            return null;
                        }
                        value = (String) valueList.get(0);
                    }
                    else if (obj.toKeyObject() instanceof String)
                    {
                        value = (String) obj.toKeyObject() + "";
                    }
                    else
                    {
                        return null;
                    }
                }
                else
                {
                    // Value stays null and still goes through mapValue below.
                    stl.debug("could not resolve value for attribute : '"+attribute+"' --> ignored");
                }
            }
			if (stl.shouldLog().debug())
			{
				// xdsItem is non-null here, because read returned a value and read returns null
				// for a null item.
				stl.debug("end resolvedValue for attribute; "+attribute+", from xdsItem; "+SUtil.classNameFromClass(xdsItem.getClass())+", value '"+value+"'");
			}
			return mapValue(value,stl);
		}
	}
	
	/**
	 * Does not handle the reserved names that resolveValue handles. It uses the same lookup and
	 * read, then returns one entry for a date, one entry per classification for v3#cv, and
	 * otherwise the value's external object as a list.
	 */
	public List<String> resolveValueList(SusiTransactionData data, Object dataMap, STL stl) throws SException
	{
		XdsObjBase xdsItem = getXdsObjBase(data, dataMap, stl, true);
		if (stl.shouldLog().trace())
		{
			stl.trace("start to resolveValueList for attribute; "+attribute+", from xdsItem; "+(xdsItem != null ? SUtil.classNameFromClass(xdsItem.getClass()) : "NULL"));
		}
		stl.debug("Resolve Datatype: "+ dataType + "for "+ attribute);
		XdsValue<?> obj = read(xdsItem);
		if (obj==null)
		{
			return null;
		}
		List<String> values = null;
		if (obj instanceof XdsValueDate)
		{
			String value;
			if (dataType.equals("date"))
			{	   
				if (dateFormat== null){
					value = new DateTime(((Date)((XdsValueDate) obj).value()).getTime()).toString();
				} else {
					DateFormat format = new SimpleDateFormat(dateFormat);
					value = format.format(new DateTime(((Date)((XdsValueDate) obj).value()).getTime()).toDate());
				}
	        } else if (dataType.equals("long")){
	        	value = ((Date)((XdsValueDate) obj).value()).getTime() +"";
	        } else {
	        	value = ((XdsValueDate) obj).getValueStr();
	        }
			// Dates always produce a single-entry list, formatted as in resolveValue.
			values = new ArrayList<String>();
			values.add(value);
		} else if (dataType.equals("v3#cv")){		
		
			// Under v3#cv, a value that is neither a classification nor a classification list
			// leaves this list empty instead of null.
			values = new ArrayList<String>();
			if (obj instanceof XdsValueClassification)
			{
				String value;
				value = ((XdsValueClassification) obj).getNodeRepresentation();
				value += "v3#CV" + ((XdsValueClassification) obj).getSchemas().get(0);
				values.add(value);
			}
			else if  (obj instanceof XdsValueClassificationList)		
			{
				List<XdsValueClassification> cl = (List<XdsValueClassification>)((XdsValueClassificationList) obj).value();
				for (XdsValueClassification c : cl){
					String value;
					value = c.getNodeRepresentation();
					value += "v3#CV" + c.getSchemas().get(0);
					values.add(value);
		        }
				
			}
		} 
		else 
		{
			// A List external object is assigned directly as the result. Any other external object
			// is cast to String and wrapped in a new single-entry list.
			Object valueObj = obj.toExternalObject();
			if (valueObj instanceof List)
			{
				values = (List)valueObj;
			}
			else
			{
				values = new ArrayList<String>();
				values.add((String)valueObj);
			}
		}
		if (stl.shouldLog().debug())
		{
			stl.debug("resolvedValueList for attribute; "+attribute+", from xdsItem; "+SUtil.classNameFromClass(xdsItem.getClass())+", value '"+values+"'");
		}
		// Null is returned only when read returned null.
		return values;
	}

	/**
	 * Narrows the input step by step: an XDS object is used as is, and a transaction instance is
	 * turned into its action parser. Query, retrieve and remove parsers return at once. A submit
	 * or query-response parser yields the container for itemType, and a container yields its first
	 * object. The handled flag records whether any step matched, which drives the single retry at
	 * the end.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private XdsObjBase getXdsObjBase(SusiTransactionData data, Object dataMap, STL stl, boolean first) throws SException
	{
		XdsObjBase obj = null;
		XdsSubmitRqQueryRspParser parser = null;
		XdsContainerBase container = null;
		boolean handled=false;

		if (dataMap instanceof XdsObjBase)
		{
			stl.trace("found dataMap instanceof XdsObjBase; "+dataMap.getClass().getName());
			handled = true;
			obj = (XdsObjBase)dataMap;
		}
		
		// The cached instance lets a caller pass any dataMap and still be resolved against the
		// current transaction.
		SusiTransactionInstance transInst = (SusiTransactionInstance)data.getCachedObject("SusiTransactionInstance");
		if (obj == null && (dataMap instanceof XdsTransactionInstance || transInst instanceof XdsTransactionInstance ))
		{
			// dataMap is replaced so that the cast below works when only the cached instance is an
			// XDS transaction.
			if (!(dataMap instanceof XdsTransactionInstance))
			{
				dataMap = transInst;
			}
			stl.trace("found XdsTransactionInstance");
			handled = true;
			XdsTransactionInstance trans = (XdsTransactionInstance)dataMap;
			Object parserNotNull = null;
			

			if (rquestParser == null)
			{
				parserNotNull  = trans.isRequestPhase() ? trans.rqParserForAction() : trans.rspParserForAction();
			}
			else if (rquestParser != null)
			{
				if (rquestParser.equalsIgnoreCase("true"))
				{
					parserNotNull = trans.rqParserForAction();
				}
				else
				{
					parserNotNull = trans.rspParserForAction();
				}
			}

			// A query request returns its query object whatever itemType is set. Like the other
			// early returns here, it skips the final mandatory null check.
			if (parserNotNull instanceof XdsQueryRqParser)
			{
				return ((XdsQueryRqParser)parserNotNull).getQueryRq().getQuery();
			}
			if (parserNotNull instanceof XdsRetrieveRqParser)
			{
				// Only the first requested document UID is looked up in the cache. With no items,
				// control falls through to the submit-parser check, which throws because this
				// parser is of another kind.
				String[] docUids = ((XdsRetrieveRqParser)parserNotNull).itemsToArray();
				if (docUids.length>0)
				{
					if (docUids.length>1)
					{
						trans.stl().warn("more than one retrieve item found - only use first one");
					}
					return XdsCacheUtil.docFromCache(null, trans, buildCfgHierarchyInfo(), docUids[0], null);
				}
			}
			if (parserNotNull instanceof XdsRetrieveRspParser)
			{
				List<XdsRetrieveItemRsp> docUids = ((XdsRetrieveRspParser)parserNotNull).items();
				if (docUids.size()>=1)
				{
					if (docUids.size()>1)
					{
						trans.stl().warn("more than one retrieve item found - only use first one");
					}
					return XdsCacheUtil.docFromCache(null, trans, buildCfgHierarchyInfo(), docUids.get(0).docUid(), null);
				}
			}
			if (parserNotNull instanceof XdsRemoveDocumentsRqParser)
			{
				// Removal requests also use only the first document UID. An empty list falls
				// through to the same unsupported-parser exception.
				List<XdsRemoveDocItem> objToRemove = ((XdsRemoveDocumentsRqParser)parserNotNull).objToRemove();
				if (!objToRemove.isEmpty())
				{
					if (objToRemove.size()>1)
					{
						trans.stl().warn("more than one remove item found - only use first one");
					}
					String docUid = objToRemove.get(0).docUid();
					return XdsCacheUtil.docFromCache(null, trans, buildCfgHierarchyInfo(), docUid, null);
				}
			}

			if (!(parserNotNull instanceof XdsSubmitRqQueryRspParser))
			{
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,
							 attribute+" - unsupported parser of Transaction; "+parserNotNull.getClass(),
							 buildCfgHierarchyInfo());
			}
			parser = (XdsSubmitRqQueryRspParser)parserNotNull;
		}
		if (obj == null && (dataMap instanceof XdsSubmitRqQueryRspParser || parser != null))
		{
			stl.trace("found dataMap instanceof XdsSubmitRqQueryRspParser itemType; "+itemType);
			handled = true;
			if (parser==null)
			{
				parser = (XdsSubmitRqQueryRspParser)dataMap;
			}
			// itemType is never null after afterInitCS, so one of these four getters is always
			// called.
			if (XdsObjType.DOC == itemType)
			{
				container = parser.getDocs();
			}
			else if (XdsObjType.SUBSET == itemType)
			{
				container = parser.getSubSets();
			}
			else if (XdsObjType.ASSOC == itemType)
			{
				container = parser.getAssocs();
			}
			else if (XdsObjType.FOLDER == itemType)
			{
				container = parser.getFodlers();
			}
		}
		if (obj == null && (dataMap instanceof XdsContainerBase || container != null))
		{
			stl.trace("found dataMap instanceof XdsContainerBase");
			handled = true;
			if (container==null)
			{
				container = (XdsContainerBase)dataMap;
			}
			// An empty container leaves obj null, and only the mandatory check below can then
			// reject it.
			if (container.size()>0)
			{
				obj = (XdsObjBase)container.get(0);
			}
			if (!returnFirst && container.size()>1)
			{
				stl.warn("returnFirst flag not set but received XdsContainer as input - return first object");
			}
		}

		// The first call retries once with the transaction instance cached in the data. The nested
		// call passes false, so a second failure throws instead of recursing again.
		if (!handled)
		{
			if (!first)
			{
				throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,
						 					attribute+" - received unsupported object; "+dataMap.getClass(),
						 					buildCfgHierarchyInfo());
			}
			// retry once with the transaction instance cached in the transaction data
			SusiTransactionInstance ti = (SusiTransactionInstance)data.getCachedObject("SusiTransactionInstance");
			obj = getXdsObjBase(data, ti, stl, false);
		}
		// A null result is allowed only for a non-mandatory resolver.
		if (obj == null && isMandatory())
		{
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute, attribute+" - XDS Object is null", buildCfgHierarchyInfo());
		}
		return obj;
	}
	
	/**
	 * For a null item, it throws when mandatory and otherwise returns null. Exceptions from
	 * getValue are wrapped in an SException that names the attribute.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	protected XdsValue<?> read(XdsObjBase xdsItem) throws SException
	{
		XdsValue<?> value;
		if (xdsItem==null)
		{
			if (isMandatory()){
				throw new SException(SExceptionInfoXDS.XdsItemForValuesResolverIsNull, attribute, buildCfgHierarchyInfo());
			}
			else
			{
				return null;
			}
		}
		try
		{
			value = xdsItem.getValue(attribute);
		}
		catch (Exception e)
		{
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,
					 				attribute+" - "+e.getMessage(), 
					 				buildCfgHierarchyInfo(),
					 				e);
		}
		// A mandatory resolver needs both the wrapper and its inner value to be non-null. A
		// non-mandatory one may return a wrapper whose value is null.
		if (isMandatory() && (value==null || value.value() == null ))
		{
			throw new SException(SExceptionInfoXDS.MissingMandatoryValueForEnforcement, attribute, buildCfgHierarchyInfo());
		}
		return value;
	}

    public String attribute(){return attribute;}

	public SusiValuesResolver.ValuesResolverType type(){return SusiValuesResolver.ValuesResolverType.XDS;}
	
	/**
	 * A null attribute counts as NODE_REPRESENTATION. SCHEMAS joins all schemas with ";", so
	 * ["a","b"] becomes "a;b". A null classification or a null schema list gives null.
	 */
	private String getClassificationAttributeValue(XdsValueClassification c, ClassificationAttribute classificationAttribute)
	{
		String ret=null;
		if (c != null)
		{
			if (classificationAttribute == null || classificationAttribute == ClassificationAttribute.NODE_REPRESENTATION )
			{
				ret = c.getNodeRepresentation();
			}
			else if (classificationAttribute == ClassificationAttribute.VALUE)
			{
				ret =  c.getValue();
			}
			else if (classificationAttribute == ClassificationAttribute.SCHEMAS)
			{
				if (c.getSchemas() != null)
				{
					ret = c.getSchemas().stream().collect(Collectors.joining(";"));
				}
			} 
		}
		return ret;
	}
}

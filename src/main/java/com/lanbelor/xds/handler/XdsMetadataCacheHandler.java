/*
 * Collects configured metadata values from each document, submission set and folder in a
 * transaction's parsed submit request or query response, and adds them as keyed entries to the XDS
 * metadata cache. classLoaded sorts the handler's child cache-item configurations into three lists
 * by item type and reads two boolean attributes. execute then walks the parsed objects of each
 * type that has at least one configured item and builds one value map per object through read.
 * Each map holds an object-type marker, the object's id and the configured values; document maps
 * may also hold a global patient ID resolved from SAML assertions. Every entry is indexed by the
 * object's id and unique id, and classLoaded must run before execute, because empty item lists
 * make execute cache nothing.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.cache.entry.ObjectMapCacheEntry;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.codesystem.model.IteratorCOBImpl;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentString;
import com.lanbelor.xds.cache.XdsCacheItemCfg;
import com.lanbelor.xds.cache.XdsCacheItemCfg.XdsItemType;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsFolder;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValue;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler that stores configured metadata of XDS documents, submission sets and folders in the metadata cache
 * 
 */
public final class XdsMetadataCacheHandler extends XdsHandler
{
	/**
	 * Filled by classLoaded from child configurations of type DOC; while this list is empty,
	 * execute skips documents even when the parser holds some.
	 */
	private List<XdsCacheItemCfg> docItems = new ArrayList<XdsCacheItemCfg>();
	private List<XdsCacheItemCfg> subSetItems = new ArrayList<XdsCacheItemCfg>();
	private List<XdsCacheItemCfg> folderItems = new ArrayList<XdsCacheItemCfg>();
	
	/**
	 * Key under which each cached map records its item type name (DOC, SUBSET or FOLDER), so
	 * entries of different kinds can be told apart within one cache.
	 */
	private static final String OBJECT_TYPE_TAG = "ObjType";
	
	private boolean addGlobalPatientID = true;
	private boolean printCacheStatsTrace = false;
	
	public XdsMetadataCacheHandler()
	{
		super();
	}
	
	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		
		// Only children of class XdsCacheItemCfg are taken from the handler's child list; an item
		// whose type matches none of the three branches below is dropped without notice.
		COBIteratorFilterClass fc = new COBIteratorFilterClass(XdsCacheItemCfg.class);
		List<XdsCacheItemCfg> items = (new IteratorCOBImpl(fc, handler().getChilds())).getList();
		
		for(XdsCacheItemCfg item : items)
		{
			if(item.type() == XdsItemType.DOC)
			{
				docItems.add(item);
			}
			else if(item.type() == XdsItemType.SUBSET)
			{
				subSetItems.add(item);
			}
			else if(item.type() == XdsItemType.FOLDER)
			{
				folderItems.add(item);
			}
		}
		
		addGlobalPatientID = handler().getAttrValBool("addGlobalPatientID", true);
		printCacheStatsTrace = handler().getAttrValBool("printCacheStatsTrace", false);
	}
	
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException
	{
		XdsSubmitRqQueryRspParser parser = trans.queryRspOrSubmitRqParser();
		
		if(trans.stl().shouldLog().debug())
		{
			trans.stl().debug("having '" + docItems.size() + "' doc-, '" + subSetItems.size() + "' subSet- and '" + folderItems.size()
					+ "' folder metadata to cache");
		}
		
		// With no parser the handler only logs an alert and still returns CONTINUE, so the chain
		// goes on without caching anything.
		if(parser != null)
		{
			// read the global patientID value from the assertions
			String globalPatID = null;
			if(addGlobalPatientID)
			{
				// A cached "TreatmentAssertions" list takes precedence; only when it is absent are
				// the container's assertions tried in order, stopping at the first one that
				// resolves GlobalPatientID.
				@SuppressWarnings("unchecked")
				List<WrappedSAMLAssertion> wa = (List<WrappedSAMLAssertion>) trans.data().getCachedObject("TreatmentAssertions");
				if(wa == null)
				{
					// fall back to the assertion container
					List<WrappedSAMLAssertion> ass = trans.assertionContainerNN().list();
					for(WrappedSAMLAssertion a : ass)
					{
						globalPatID = a.valuesResolverValue("GlobalPatientID", trans.data(), false);
						
						if(globalPatID != null)
						{
							break;
						}
					}
				}
				else
				{
					// A present but empty list is an error and does not fall back to the
					// container; otherwise only the first assertion is asked, through the NN
					// variant of the resolver.
					if(wa.size() == 0)
					{
						throw new SException(SExceptionInfoXDS.TreatmentAssertionListIsNullInTransactionDatas, handler().buildCfgHierarchyInfo());
					}
					else
					{
						globalPatID = wa.get(0).valuesResolverValueNN("GlobalPatientID", trans.data());
					}
				}
				
				trans.stl().trace("store global patientID value '" + globalPatID + "' for key '" + "GlobalPatientID" + "'");
				
				// global patID must be available
				if(globalPatID == null)
				{
					throw new SException(SExceptionInfoXDS.TreatmentAssertionListIsNullInTransactionDatas,
							"NO treatment assertion found with a global patID", handler().buildCfgHierarchyInfo());
				}
			}
			else
			{
				trans.stl().trace("do not store global patientID from assertion to metadata cache - addGlobalPatientID is false");
			}
			
			
			List<ObjectMapCacheEntry> cacheObjs = new ArrayList<ObjectMapCacheEntry>();
			
			// Each type's loop runs only when at least one item of that type is configured, and
			// then every parsed object of that type gets an entry holding at least its type and
			// id.
			if(docItems.size() > 0)
			{
				trans.stl().trace("Docs in Parser: " + parser.getDocs().size());
				
				// parse each document
				for(XdsDoc doc : parser.getDocs())
				{
					Map<String, Object> values = new HashMap<String, Object>(docItems.size());
					
					values.put(OBJECT_TYPE_TAG, XdsItemType.DOC.name());
					// The id is stored under the id tag's key and is also the first index key
					// below.
					values.put(XdsDoc.T_ID.getId(), doc.getId().value());
					
					for(XdsCacheItemCfg itemCfg : docItems)
					{
						read(itemCfg, values,  doc, trans);
					}
					
					// Only document maps receive the global patient ID; submission set and folder
					// maps never do.
					if(globalPatID != null)
					{
						values.put("GlobalPatientID", globalPatID);
					}
					
					// Two index keys per entry: the object id and its unique id, the latter read
					// with the mandatory flag set.
					List<String> indexKeys = new ArrayList<String>(2);
					indexKeys.add((String)doc.getId().value());
					indexKeys.add((String) XdsDoc.T_UniqueID.read(doc, true).value());
					
					cacheObjs.add(new ObjectMapCacheEntry(indexKeys, values));
				}
			}
			
			if(subSetItems.size() > 0)
			{
				// parse each submission set
				for(XdsSubSet sub : parser.getSubSets())
				{
					Map<String, Object> values = new HashMap<String, Object>(docItems.size());
					
					values.put(OBJECT_TYPE_TAG, XdsItemType.SUBSET.name());
					values.put(XdsSubSet.T_ID.getId(), sub.getId().value());
					
					for(XdsCacheItemCfg itemCfg : subSetItems)
					{
						read(itemCfg, values,  sub, trans);
					}
					
					List<String> indexKeys = new ArrayList<String>(2);
					indexKeys.add((String)sub.getId().value());
					indexKeys.add((String) XdsSubSet.T_UniqueID.read(sub, true).value());
					
					cacheObjs.add(new ObjectMapCacheEntry(indexKeys, values));
				}
			}
			
			if(folderItems.size() > 0)
			{
				// parse each folder
				for(XdsFolder folder : parser.getFodlers())
				{
					Map<String, Object> values = new HashMap<String, Object>(docItems.size());
					
					values.put(OBJECT_TYPE_TAG, XdsItemType.FOLDER.name());
					values.put(XdsFolder.T_ID.getId(), folder.getId().value());
					
					for(XdsCacheItemCfg itemCfg : folderItems)
					{
						read(itemCfg, values,  folder, trans);
					}
					
					List<String> indexKeys = new ArrayList<String>(2);
					indexKeys.add((String)folder.getId().value());
					indexKeys.add((String) XdsFolder.T_UniqueID.read(folder, true).value());
					
					cacheObjs.add(new ObjectMapCacheEntry(indexKeys, values));
				}
			}
			
			// All entries go to the cache in a single add call; cache stats are traced only when
			// trace logging is on and printCacheStatsTrace is true, and the entry dump needs only
			// trace logging.
			if(cacheObjs.size() > 0)
			{
				trans.stl().info("cache metadata for '" + cacheObjs.size() + "' XDS objects");
				trans.serviceXds().metadataCacheNN(trans.stl()).add(cacheObjs);
				
				if(printCacheStatsTrace && trans.stl().shouldLog().trace())
				{
					trans.stl().trace(trans.serviceXds().metadataCacheNN(trans.stl()).stats());
				}
				
				if(trans.stl().shouldLog().trace())
				{
					trans.stl().trace(new STLContentString(cacheObjs.toString(), "metadataCache"));
				}
			}
			else
			{
				trans.stl().trace("NO metadata availabel for storage in cache");
			}
		}
		else
		{
			trans.stl().alert("Unable to use handler :" + handler().getKey() + ", because of wrong transaction phase for handler and action combination");
		}
		
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Reads the value of one configured cache item from the XDS object or the assertions into the given map.
	 * 
	 * @throws SException
	 */
	private void read(XdsCacheItemCfg itemCfg, Map<String, Object> values, XdsObjBase doc, XdsTransactionInstance trans) throws SException
	{
		STL stl = trans.stl();
		
		XdsTagBase tag = itemCfg.tag();
		// Three sources are tried in order: an XDS tag read from the object, a values-resolver
		// lookup across all assertions, or a direct read from the assertion of the configured
		// type; an item with none of the three throws.
		if(tag != null)
		{
			XdsValue<?> value = tag.read(doc, itemCfg.mandatory());
			
			// A null tag value leaves the key absent from the map, unlike the assertion paths
			// below, which store null under the key.
			if(value != null)
			{
				values.put(tag.getId(), value.toExternalObject());
			}
		}
		else
		{
			if(itemCfg.assertionValuesResolver())
			{
				List<WrappedSAMLAssertion> assertions = trans.assertionContainerNN().list();
				
				String value = null;
				for(WrappedSAMLAssertion a : assertions)
				{
					stl.trace("try to read ValuesResolverValue '" + itemCfg.tagKey() + "' with assertionType :" + a.type());
					
					value = a.valuesResolverValue(itemCfg.tagKey(), trans.data(), false);
					
					if(value != null)
					{
						stl.trace("store assertion value '" + value + "' for key '" + itemCfg.tagKey() + "' from assertionType :" + a.type());
						break;
					}
				}
				
				// A non-mandatory item whose value no assertion resolves is still put into the
				// map, with null as its value.
				if(itemCfg.mandatory() && value == null)
				{
					throw new SException(SExceptionInfoXDS.MissingMandatoryXdsAttribute, "Unable to read SAML assertionValuesResolver value  :"
							+ itemCfg.tagKey());
				}
				
				values.put(itemCfg.tagKey(), value);
				// Returning here keeps the direct assertion-type read below from running for
				// resolver items.
				return;
			}
			else if(itemCfg.assertionType() == null)
			{
				// no other possibilities which tag could be used to read the value...
				throw new SException(SExceptionInfo.UnexpectedError, "Unable to handle cache tag :" + itemCfg.tagKey()
						+ ", tag==null, assertionType==null, assertionValuesResolver==false");
			}
			
			// read assertion value
			{
				// Fetches the assertion of the configured type through the NN accessor and reads
				// the tag key from it with the item's mandatory flag.
				WrappedSAMLAssertion wa = (WrappedSAMLAssertion) trans.assertionContainerNN().assertionNN(itemCfg.assertionType());
				String value = SAMLAssertionReader.readString(itemCfg.tagKey(), wa, itemCfg.mandatory());
				stl.trace("store assertion value '" + value + "' for key '" + itemCfg.tagKey() + "'");
				values.put(itemCfg.tagKey(), value);
			}
		}
	}
}

/*
 * Turns cached document metadata into XdsDoc objects, and keeps a map of enforced scenarios for
 * each transaction. _docFromCache picks a cache access, looks up the metadata map by unique ID or
 * entry UUID, and copies its key/value pairs into a new XdsDoc. If there is no entry, or the
 * caller asks for a registry query, it queries the registry through the configured "XdsWse"
 * service instead. getSzenarioCache reads a HashMap from the transaction data cache under a fixed
 * key and creates it if it is absent.
 */
package com.lanbelor.xds.cache;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoCache;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.SusiCacheObjectHandler;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.xds.parser.XdsQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.cfg.XdsObjFacCfg;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class XdsCacheUtil {

	/**
	 * Key in the transaction data cache under which getSzenarioCache stores the scenario map.
	 */
	public static final String TransCacheKey_EnforcedSzenariosMap = "TransCacheKey_EnforcedSzenariosMap";
	
	
	
	/**
	 * Uses the cache first; the registry is queried only when the entry is missing.
	 */
	public static XdsDoc docFromCache (ObjectMapCacheAccess providerOptional, XdsTransactionInstance trans, String location, String uid, String uuid) throws SException {
		return _docFromCache(providerOptional, trans, location, uid, uuid, false);
	}
	public static XdsDoc docFromCache (ObjectMapCacheAccess providerOptional, XdsTransactionInstance trans, String location, String uid, String uuid, boolean useXdsQueryInsteadOfCache) throws SException {
		return _docFromCache(providerOptional, trans, location, uid, uuid, useXdsQueryInsteadOfCache);
	}
	private static XdsDoc _docFromCache (ObjectMapCacheAccess providerOptional, XdsTransactionInstance trans, String location, String uid, String uuid, boolean useXdsQueryInsteadOfCache) throws SException {
		
		// A provider passed by the caller wins; otherwise the metadata cache of the transaction's
		// XDS service is used.
		ObjectMapCacheAccess cacheAccess = providerOptional;
		if (cacheAccess == null) 
			cacheAccess = trans.serviceXds().metadataCacheNN(trans.stl());
		
		if (cacheAccess == null) throw new SException(SExceptionInfoXDS.CacheProvIsNullUnableToGetMetadataFromCache, "service: " + trans.service().buildCfgHierarchyInfo(), location); 
		
		// The unique ID wins over the UUID as the lookup key and as the identifier in log and
		// error messages.
		String id = uid != null ? uid : uuid;
		
		// A forced registry query leaves entry null, so the cached value is skipped even when one
		// exists.
		@SuppressWarnings("unchecked")
		Map<String, Object> entry = useXdsQueryInsteadOfCache ? null : (Map<String, Object>) cacheAccess.get(id);
		
		if (entry == null) {
			
			SusiBaseCacheProvider cacheProvider = cacheAccess.cacheProvider();
			WSE xdsWse = null;
			try {
				// Without an "XdsWse" config item nothing is queried, and the missing-entry
				// exception below is thrown.
				xdsWse = (WSE) cacheProvider.getCI("XdsWse");
			} catch (CodeSystemException e) {
				throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry, e.getMessage(), location, e);
			}
			
			if (xdsWse != null) {
				trans.stl().debug("Object not found in cache but XdsWse configured to lookup registry for metadata");
				// Only the identifiers that are non-null are sent, each as a one-element array.
				XdsQueryRspParser parser = trans.xqDocuments(xdsWse, uuid != null ? new String[] {uuid} : null, uid != null ? new String[] {uid} : null);
				if (parser.getDocs().size() == 0) {
					trans.stl().warn("Object with ID " + id + " not found in registry: " + xdsWse);
				} else if (parser.getDocs().size() > 1) {
					// several results of the same logical document: prefer the approved one
					String lid = (String) parser.getDocs().get(0).getLid().value();
					boolean sameLid = true;
					for (XdsDoc document : parser.getDocs())
						if (!lid.equals(document.getLid().value())) {
							sameLid = false;
							trans.stl().warn("Multiple objects with different logical ID found for ID " + id + " in registry: " + xdsWse);
						}	
				    // If all results share one logical ID, the first approved one in result order
				    // is returned; for example, with three versions where only the second is
				    // approved, the second is returned.
				    if (sameLid) {
				    	for (XdsDoc document : parser.getDocs()) {
				    		if (document.isApproved()) 
				    			return document;
				    	}
				    	trans.stl().warn("Multiple objects but no approved one for ID " + id + " in registry: " + xdsWse);
				    }
				} else {
					return parser.getDocs().get(0);
				}
			}
			
			// Reached when there is no WSE, no result, differing logical IDs, or no approved
			// document.
			throw new InternalExternalException(
					new SException(SExceptionInfoCache.NotNullAbleCacheEntryNotFoundWithKey, "the object: " + id, location), 
					SExceptionInfoXDS.MissingPatientContext); 
		}
		
		// A cache entry must hold the entry UUID under the T_ID key; otherwise the document cannot
		// be built.
		String uuidD = (String) entry.get(XdsDoc.T_ID.getId());
		if (uuidD == null) 
			throw new InternalExternalException(
					new SException(SExceptionInfoXDS.MetadataValueIsNullInCacheProvider, "UUID", location), 
					SExceptionInfoXDS.MissingPatientContext);
		
		XdsDoc doc = new XdsDoc(new XdsObjFacCfg(), uuidD);
		
		// The caller's identifier is put in the tag map before the cached values are applied.
		if (uid != null) 
			doc.getTagMap().put(XdsDoc.T_UniqueID.getId(), new XdsValueString(uid));
		else 
			doc.getTagMap().put(XdsDoc.T_ID.getId(), new XdsValueString(uuid));
		
		// Each cached key/value pair is passed to the document, and each is traced to the log
		// first.
		for (Iterator<Map.Entry<String, Object>> it = entry.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Object> e = it.next();
			trans.stl().trace("XdsCacheUtil.docFromCache: add from cache to doc - key: " + e.getKey() + " --> value: " + e.getValue());
			doc.setXdsCacheValue4Object(e.getKey(), e.getValue(), true);
		}
		
		return doc;
		
	}
	
	
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, List<Code>> getSzenarioCache(XdsTransactionInstance trans, String location) throws SException {
		
		try {
			// The handler gives an empty map when the transaction data holds nothing under this
			// key.
			return (HashMap<String, List<Code>>) trans.data().getCachedObject(TransCacheKey_EnforcedSzenariosMap, new SusiCacheObjectHandler() {
	            public Object getObject4Chache(String key) {
	            	return new HashMap<String, List<Code>>();
	            }
	        });
		} catch (Exception e) {
			// Any failure while reading or creating the map is wrapped, with the cache key as
			// detail.
			throw new SException(SExceptionInfoXDS.TransactionDataCacheObjectIsNull, TransCacheKey_EnforcedSzenariosMap, location, e);
		}
		
	}
	
}

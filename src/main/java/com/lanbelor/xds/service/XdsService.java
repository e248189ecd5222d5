/*
 * Adapts the generic SUSI service to XDS: SOAP requests get an XdsTransactionInstance, and failed
 * SOAP transactions are answered by a failed registry response unless their first error belongs to
 * SExceptionInfoSoap, in which case the inherited SOAP fault is kept. It also resolves the
 * metadata cache provider and the HL7 V3 PIX, PDQ and XCPD clients by walking the configuration
 * tree upwards from itself. Two attributes tune reference id comparison and the detail given in
 * errors.
 */
package com.lanbelor.xds.service;

import com.lanbelor.cache.SusiBaseCacheProvider;
import com.lanbelor.cache.access.ObjectMapCacheAccess;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoHl7V3Client;
import com.lanbelor.exception.info.SExceptionInfoSoap;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.SusiService;
import com.lanbelor.susi.core.service.transaction.SusiTransaction;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.susi.hl7.client.PdqV3ClientResource;
import com.lanbelor.susi.hl7.client.PixV3ClientResource;
import com.lanbelor.susi.hl7.client.XcpdClientResource;
import com.lanbelor.susi.soap.SusiSoapTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.builder.XdsRegistryResponseBuilder;
import com.lanbelor.xds.parser.XdsStatusParser.XdsRspStatus;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.lang.reflect.Field;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * The service of the XDS handlers: its SOAP requests run as XdsTransactionInstance, a failed request is answered
 * with a registry error response (a SOAP fault for SOAP-level errors), and it holds the resources the handlers ask
 * it for.
 */
public class XdsService extends SusiService {

  @Override
  public SusiTransactionInstanceImpl createTransactionInstance(SusiTransactionData data, STL stl) throws SException {
    // Only SOAP services get the XDS transaction type, and errorResponse relies on this when it
    // casts the transaction.
    return isSoap() ? new XdsTransactionInstance(data, new SusiTransaction(this), stl, this) : super.createTransactionInstance(data, stl);
  }

  @Override
  public SOAPMessage errorResponse(SusiSoapTransactionInstance trans) throws SOAPException {
    // The first full exception decides, or the first partial one when there is none; at least one
    // must exist, else get(0) fails.
    if (isSoapError((trans.hasExceptions() ? trans.exceptions() : trans.partialExceptions()).get(0).getInfo()))
      return super.errorResponse(trans);
    try {
      XdsRegistryResponseBuilder builder = new XdsRegistryResponseBuilder();
      builder.addStatus(XdsRspStatus.Failed);
      // Clears the response message held in the transaction data before the registry error
      // response is built.
      trans.data().soapRspMessage(null);
      return builder.createXdsRegistryErrorSoap((XdsTransactionInstance) trans);
    } catch (SException e) {
      // If the registry response cannot be built, the failure is logged and the plain SOAP fault
      // is used instead.
      trans.stl().error("unable to build the registry error response", e);
      return super.errorResponse(trans);
    }
  }

  /**
   * Checks by identity against every public field of SExceptionInfoSoap, so only those constants
   * count as SOAP-level errors.
   */
  private static boolean isSoapError(SExceptionInfo info) {
    for (Field f : SExceptionInfoSoap.class.getFields()) {
      try {
        if (f.get(null) == info)
          return true;
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return false;
  }

  /**
   * Resolved on first use by metadataCacheNN and then kept for the life of the service.
   */
  private ObjectMapCacheAccess metadataCache;

  /** the metadata cache: the cache provider configured for the service (or above it) */
  public synchronized ObjectMapCacheAccess metadataCacheNN(STL stl) throws SException {
    // Synchronized so that concurrent first calls do not resolve and log the cache twice; a failed
    // lookup leaves the field null, so the next call searches again.
    if (metadataCache == null) {
      // Starts at this service and climbs through its parents; the first level holding a
      // SusiBaseCacheProvider child ends the walk, and within a level the first such child wins.
      for (CodeObject o = this; o != null && metadataCache == null; o = o.getParent())
        for (CodeObject c : o.getChilds())
          if (c instanceof SusiBaseCacheProvider) {
            metadataCache = new ObjectMapCacheAccess((SusiBaseCacheProvider) c);
            break;
          }
      if (metadataCache == null)
        throw new SException(SExceptionInfoXDS.CacheProvIsNullUnableToGetMetadataFromCache, "no cache provider configured", buildCfgHierarchyInfo());
      stl.debug("metadata cache " + metadataCache.cacheProvider());
    }
    return metadataCache;
  }

  /** the fewest '^' separated components a reference id must have to be compared (attribute minRefIdTokenSize, default 5) */
  public int minRefIdTokenSize() {
    // With the attribute unset, a reference id needs 5 components, for example a^b^c^d^e.
    return getAttrValInt("minRefIdTokenSize", 5);
  }

  /** whether registry errors carry the stack trace (with returnInternalExceptionInfo) */
  public boolean addStackTraceToRegistryError() {
    return getAttrValBool("addStackTraceToRegistryError", false);
  }

  /** The PIX V3 client configured for the service (or above it). */
  public PixV3ClientResource pixClientResourceNN() throws SException {
    return resourceNN(PixV3ClientResource.class, SExceptionInfoHl7V3Client.NOPixV3ClientConfigured);
  }

  /** The PDQ V3 client configured for the service (or above it). */
  public PdqV3ClientResource pdqClientResourceNN() throws SException {
    return resourceNN(PdqV3ClientResource.class, SExceptionInfoHl7V3Client.NOPdqV3ClientConfigured);
  }

  /** The XCPD client configured for the service (or above it). */
  public XcpdClientResource xcpdClientResourceNN() throws SException {
    return resourceNN(XcpdClientResource.class, SExceptionInfoHl7V3Client.NOXcpdClientConfigured);
  }

  /**
   * Uses the same upward search as the metadata cache but caches nothing, so each call walks the
   * tree again; the nearest level wins, and a miss raises the given error with the configuration
   * hierarchy.
   */
  private <T> T resourceNN(Class<T> type, SExceptionInfo missing) throws SException {
    for (CodeObject o = this; o != null; o = o.getParent())
      for (CodeObject c : o.getChilds())
        if (type.isInstance(c))
          return type.cast(c);
    throw new SException(missing, "no " + type.getSimpleName() + " configured", buildCfgHierarchyInfo());
  }
}

/*
 * Finds, among the direct children of a community, the configured repository or XDS-I source whose
 * uniqueId attribute equals a given repository unique id. Both public lookups go through one
 * generic search that filters by type. When nothing matches, the search ends in an XDS
 * unknown-repository exception that carries the transaction's location.
 */
package com.lanbelor.xds.query.susi;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.Community;
import com.lanbelor.config.interfaces.xds.XdsISourceResource;
import com.lanbelor.config.interfaces.xds.XdsRepositoryResource;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

/** The repositories a community configures (children with the attribute uniqueId), by repository unique id. */
public final class XdsWseUtil {

	private XdsWseUtil() {
	}

	public static XdsRepositoryResource resolveXdsRepository(XdsTransactionInstance trans, String repositoryUid, Community community) throws SException {
		return find(XdsRepositoryResource.class, trans, repositoryUid, community);
	}

	public static XdsISourceResource resolveXdsIRepository(XdsTransactionInstance trans, String repositoryUid, Community community) throws SException {
		return find(XdsISourceResource.class, trans, repositoryUid, community);
	}

	private static <T> T find(Class<T> type, XdsTransactionInstance trans, String repositoryUid, Community community) throws SException {
		// The community must be a CodeObject; the first child of the wanted type with a matching
		// uniqueId wins, so any duplicate after it is never returned.
		for (CodeObject c : ((CodeObject) community).getChilds())
			if (type.isInstance(c) && c.getAttrVal("uniqueId", "").equals(repositoryUid))
				return type.cast(c);
		throw new SException(SExceptionInfoXDS.IHE_XDSUnknownRepositoryId, "repository " + repositoryUid + " is not configured for " + community,
				trans.location());
	}
}

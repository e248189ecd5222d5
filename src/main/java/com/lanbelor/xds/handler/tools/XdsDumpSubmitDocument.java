/*
 * Writes XDS submission details into a transaction data's cached objects so that later steps can
 * read them by key. The SOAP action string goes under "SoapRequestAction", and each key/value pair
 * from a document's or submission set's dump() goes under its own key. The public dump methods
 * take the data and STL logger out of a transaction instance and hand them to _dumpDoc, or they
 * work on the data directly. _dumpDoc puts a prefix on keys for related documents so they get
 * names apart from the parent document's keys. The nested enum turns relation identifier strings
 * into constants.
 */
package com.lanbelor.xds.handler.tools;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstanceImpl;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;

import java.util.HashMap;

public class XdsDumpSubmitDocument {

	/**
	 * Each constant returns its own XDS identifier, which differs from the constant name for SIGNS
	 * ("signs") and NonVersioningUpdate (a URN).
	 */
	public static enum XdsDumpRelationTypEnum {
		RPLC {
			@Override
			public String getXdsIdentifier() {
				return "RPLC";
			}
		},
		APND {
			@Override
			public String getXdsIdentifier() {
				return "APND";
			}
		},
		XFRM {
			@Override
			public String getXdsIdentifier() {
				return "XFRM";
			}
		},
		XFRM_RPLC {
			@Override
			public String getXdsIdentifier() {
				return "XFRM_RPLC";
			}
		},
		SIGNS {
			@Override
			public String getXdsIdentifier() {
				return "signs";
			}
		},
		UpdateAvailabilityStatus {
			@Override
			public String getXdsIdentifier() {
				return "UpdateAvailabilityStatus";
			}
		},
		NonVersioningUpdate {
			@Override
			public String getXdsIdentifier() {
				return "urn:elga-bes:AssociationType:NonVersioningUpdate";
			}
		}
		;
		abstract String getXdsIdentifier();

		/**
		 * Matching is exact and case-sensitive: "signs" gives SIGNS, but "SIGNS" throws. A null or
		 * empty string gives null, which _dumpDoc treats as a plain document with no relation.
		 */
		public static XdsDumpRelationTypEnum getDumpRelationFor(String relationTyp) throws SException {
			if (relationTyp == null || relationTyp.length() == 0)
				return null;
			if (RPLC.getXdsIdentifier().equals(relationTyp))
				return RPLC;
			if (APND.getXdsIdentifier().equals(relationTyp))
				return APND;
			if (XFRM.getXdsIdentifier().equals(relationTyp))
				return XFRM;
			if (XFRM_RPLC.getXdsIdentifier().equals(relationTyp))
				return XFRM_RPLC;
			if (SIGNS.getXdsIdentifier().equals(relationTyp))
				return SIGNS;
			if (UpdateAvailabilityStatus.getXdsIdentifier().equals(relationTyp))
				return UpdateAvailabilityStatus;
			if (NonVersioningUpdate.getXdsIdentifier().equals(relationTyp))
				return NonVersioningUpdate;
			
			throw new SException(SExceptionInfo.EncodingException, "Unknown relationTyp:"+relationTyp+" ! Can't dump Document.");
		}
	}
			
	/**
	 * A non-empty array of source document items selects ProvideAndRegisterDocumentSet-b. A null
	 * or empty array selects RegisterDocumentSet-b.
	 */
	public void dumpSoapAction(SusiTransactionInstanceImpl trans, SourceDocumentItem[] sdi) {
		String soapAction = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
		if (sdi == null || sdi.length == 0) {
			soapAction = "urn:ihe:iti:2007:RegisterDocumentSet-b";
		}
		dumpSoapAction(trans.data(), trans.stl(), soapAction);
	}

	public void dumpSoapAction(SusiTransactionData data, STL stl, SourceDocumentItem[] sdi) {
		String soapAction = "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b";
		if (sdi == null || sdi.length == 0) {
			soapAction = "urn:ihe:iti:2007:RegisterDocumentSet-b";
		}
		dumpSoapAction(data, stl, soapAction);
	}

	public void dumpProvideAndRegisterDocumentSetSoapAction(SusiTransactionData data, STL stl) {
		data.storeCachedObject("SoapRequestAction", "urn:ihe:iti:2007:ProvideAndRegisterDocumentSet-b");
	}
	
	public void dumpUpdateDocumentSetSoapAction(SusiTransactionInstanceImpl trans) {
		trans.data().storeCachedObject("SoapRequestAction", "urn:ihe:iti:2010:UpdateDocumentSet");
	}

	private void dumpSoapAction(SusiTransactionData data, STL stl, String soapAction) {
		data.storeCachedObject("SoapRequestAction", soapAction);
	}

	/**
	 * Only dm[0] is dumped, with no relation, so its keys carry no prefix and the submission-set
	 * keys are added as well.
	 */
	public void dumpFirstParentDocument(SusiTransactionDataImpl data, STL stl, SubmissionSetMetadata sm, DocumentMetadata[] dm) {
		if (!_validate(stl, dm))
			return;
		_dumpDoc(data, stl, sm, dm[0], null);
	}
	
	public void dumpParentDocument(SusiTransactionInstanceImpl trans, SubmissionSetMetadata sm, DocumentMetadata dm) {
		_dumpDoc(trans.data(), trans.stl(), sm, dm, null);
	}

	/**
	 * sm is passed as null, so no submission-set keys are written for a related document.
	 */
	public void dumpRelatedDocument(SusiTransactionInstanceImpl trans, DocumentMetadata dm, XdsDumpRelationTypEnum relationTyp) {
		_dumpDoc(trans.data(), trans.stl(), null, dm, relationTyp);
	}

	public XdsDumpRelationTypEnum getDumpRelationFor(String relationTyp) throws SException {
		return XdsDumpRelationTypEnum.getDumpRelationFor(relationTyp);
	}

	/**
	 * Returns false for a null array, an empty array or a null first element. An array with more
	 * than one element is logged as an error but still passes, and the caller then uses only the
	 * first element.
	 */
	private boolean _validate(STL stl, DocumentMetadata[] dm) {
		if (dm == null || dm.length == 0 || dm[0] == null) {
			stl.debug("Got empty DocumentMetadata, can't dump it.");
			return false;
		}
		if (dm.length != 1) {
			stl.error("Error: Got "+dm.length+". Documents to dump, will only dump the FIRST one !");
		}
		return true;
	}

	/**
	 * UpdateAvailabilityStatus is the one non-null relation that is dumped without the related
	 * prefix, so its metadata keys collide with a parent's keys in the same cache.
	 */
	private boolean _isRelatedDocument(XdsDumpRelationTypEnum relationTyp, STL stl) {
		if (relationTyp == null)
			return false;
		 if (relationTyp.equals(XdsDumpRelationTypEnum.UpdateAvailabilityStatus)) {
			stl.debug("RelationType  is ["+relationTyp.getXdsIdentifier()+"] -> dump Document as Parent !");
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private void _dumpDoc(SusiTransactionData data, STL stl, SubmissionSetMetadata sm, DocumentMetadata dm, XdsDumpRelationTypEnum relationTyp) {
		stl.startPart(this.getClass(), "_dumpDoc");

		if (dm == null) {
			stl.debug("Got empty DocumentMetadata, can't dump it.");
			stl.stopActPart();
			return;
		}

		try {
			if (relationTyp != null)
				stl.debug("relationTyp:"+relationTyp.getXdsIdentifier());

			// prefixNumber is always 0, so a related document's key k is stored as "0_related_k".
			int prefixNumber = 0;
			String releationPrefix = _isRelatedDocument(relationTyp, stl) ? prefixNumber+"_related_" : "";

			HashMap<String,String> map = dm.dump();
			for (String key : map.keySet()) {
				String logkey = releationPrefix+key;
				data.storeCachedObject(logkey, map.get(key));
				stl.debug(logkey+" -> "+map.get(key));
			}
			// The relation key is "0_related__RelationType" for related documents and
			// "_RelationType" for UpdateAvailabilityStatus.
			if (relationTyp != null) {
				String logkey = releationPrefix+"_RelationType";
				data.storeCachedObject(logkey, relationTyp.getXdsIdentifier());
				stl.debug(logkey+" -> "+relationTyp.getXdsIdentifier());
			}
			// Submission-set keys are never prefixed.
			if (sm != null) {
				map = sm.dump();
				for (String key : map.keySet()) {
					data.storeCachedObject(key, map.get(key));
					stl.debug(key+" -> "+map.get(key));
				}
			}
		} catch (Exception e) {
			stl.error("Can't dump Values!");
			stl.error(e);
		} finally {
			stl.stopActPart();
		}
	}
}

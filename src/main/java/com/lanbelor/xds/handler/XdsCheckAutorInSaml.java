/*
 * Checks that the AuthorInstitution org ids in an XDS submit request match the XSPA organization
 * id of the transaction's SAML assertion. classLoaded reads the flags, and executeSubmitRq takes
 * one assertion and reads its org id. It then checks the first submission set and each document
 * through the static checkAuthor overloads. The overload taking (orgIdToCheck, authors, ...) does
 * the matching, and with throwError true a mismatch aborts the request. The
 * document-versus-document overload tries each institution of one document against another author
 * list and only returns the outcome.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.InternalExternalException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.XONObj;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsObjBase;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.XdsSubSets;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.List;

public class XdsCheckAutorInSaml extends XdsSubmitRqHandler {

	private boolean validateSubSet;
	private boolean validateDoc;
	
	private boolean ignoreMissingDoc;
	
	private boolean allowNullDisplay;
	
	private String assertionType;
	
	private String idPrefixRplc;
	
	/**
	 * 
	 *
	 * validateSubSet			: check the AuthorInstitution of the first subset against the XSPA org id of the assertion
	 * validateDoc				: check the AuthorInstitution of every document against the XSPA org id of the assertion
	 * 
	 * ignoreMissingDoc			: only possible if validateSubSet == true - is only checked if validateDoc == true
	 * allowNullDisplay 		: passed to XONObj.getOrgID when reading the org id of an author
	 * idPrefixRplc				: a prefix to cut for the oid before comparing
	 * 
	 * 
	 */
	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		
		validateSubSet = handler().getAttrValBool("validateSubSet", true);
		validateDoc = handler().getAttrValBool("validateDoc", true);
		
		ignoreMissingDoc = handler().getAttrValBool("ignoreMissingDoc", true);
		
		allowNullDisplay = handler().getAttrValBool("allowNullDisplay", false);
		
		assertionType = handler().getAttrVal("assertionType");
		idPrefixRplc = handler().getAttrVal("idPrefixRplc");
		
		// Both flags default to true, so configuring validateSubSet=false without also setting
		// ignoreMissingDoc=false fails at load. Skipping a submission without documents is only
		// allowed when the submission set has already been checked.
		if(ignoreMissingDoc && !validateSubSet) {
			throw new CodeSystemException("ignoreMissingDoc can only be true if validateSubSet is also true"); 
			
		}
	}
	
	
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		 
		trans.stl().debug("CheckXdsPIDinAssertion start to check if the PID in the XDS submission equals to the PID in the Assertion"
				+ "validateSubSet:" + validateSubSet + ", validateDoc:" + validateDoc + ", ignoreMissingDoc:" + ignoreMissingDoc
				+", assertionType:" + assertionType
				+ ", allowNullDisplay:" + allowNullDisplay);
				
					
		// assertionType is a comma-separated list of assertion types handed to assertionNN.
		// Without it, the container's single assertion is used.
		WrappedSAMLAssertion saml = (assertionType != null) ? (WrappedSAMLAssertion) trans.assertionContainerNN().assertionNN(assertionType.split(",")) : (WrappedSAMLAssertion) trans.assertionContainerNN().singleAssertion();
		
		
		String xspaOrgID = (String) SAMLAssertionReader.XSPA_ORG_ID.read(saml, true);
		
		trans.stl().debug("XSPA_ORG_ID :" + xspaOrgID);
		
		
		XdsSubmitRqParser parser = trans.submitRequestParser();
		
		
		//START RETRIEVE AuthorInstitution from SubSet
		if(validateSubSet) {
		
			XdsSubSets subSets = parser.getSubSets();
			if (subSets.size() == 0) {
				throw new SException(SExceptionInfoXDS.IHE_XDSRegistryMetadataError, "no SubSet found", handler().buildCfgHierarchyInfo() );
			}
			
			// Only the first submission set is checked; any further ones are not read.
			XdsValueStringList authors = XdsSubSet.T_AuthorInstitution.read((XdsObjBase) subSets.get(0), true);
	
			// throwError is true, so a submission set without a matching author stops the handler
			// with an InternalExternalException carrying DocumentSubmitDenied.
			checkAuthor(xspaOrgID, authors, trans.stl(), "SUBSET", "XSPA_ORG_ID", allowNullDisplay, idPrefixRplc, true, SExceptionInfoXDS.DocumentSubmitDenied);
			
		}
			
		//END RETRIEVE AuthorInstitution from SubSet
		
		
		if(validateDoc) {
			
			//START RETRIEVE AuthorInstitution from Document
			
			XdsDocs docs = parser.getDocs();
			if (docs.size() == 0) {
				if(ignoreMissingDoc){
					trans.stl().debug("validateDoc is true but no doc received - ignoreMissingDoc is also true - subSet validated - succeed");
					// Returning here is only reachable with validateSubSet true (enforced in
					// classLoaded), so the submission set has already passed at this point.
					return HandlerTerminationCondition.CONTINUE;
				} else {
					throw new SException(SExceptionInfoXDS.IHE_XDSRegistryMetadataError, "no docs found", handler().buildCfgHierarchyInfo() );
				}
			}
			
			// Every document must match on its own; the first document without a matching
			// AuthorInstitution throws and ends the loop.
			for (XdsDoc doc : docs) {
				
				XdsValueStringList authors = XdsDoc.T_AuthorInstitution.read(doc, true);
	
				checkAuthor(xspaOrgID, authors, trans.stl(), "DOC", "XSPA_ORG_ID ", allowNullDisplay, idPrefixRplc, true, SExceptionInfoXDS.DocumentSubmitDenied);
			}
			
			//END RETRIEVE AuthorInstitution from Document
		}
		
			
		return HandlerTerminationCondition.CONTINUE;
	}



	/** 
	 * Checks whether one of the AuthorInstitutions of otherDoc matches one of authorsDoc.
	 * A mismatch is only logged, never thrown; throwError is not evaluated here.
	 **/
	public static AuthorMatch checkAuthor(STL stl, String whatToCheck, String valueFrom, boolean allowNullDisplay,String idPrefixRplc, boolean throwError, XdsValueStringList authorsDoc, XdsDoc otherDoc, SExceptionInfo exInfo)  throws SException {
		
		XdsValueStringList authorsBppc = XdsSubSet.T_AuthorInstitution.read(otherDoc, true);
		
		// Starts as "no match", so an empty institution list, or one where no org id can be read,
		// returns false with a null author.
		AuthorMatch found = new AuthorMatch(false, null);
		for(String  institution : (List<String>) authorsBppc.value()) {
			
			XONObj xon = new XONObj(institution);
			
			String orgIDOrg = xon.getOrgID(allowNullDisplay);
			
			if(orgIDOrg == null) {
				stl.warn("having doc with no authorInstID - allowNullDisplay :" + allowNullDisplay + " - ignore author.. ");
				continue;
			}
			
			// The inner call gets throwError false and never throws for a mismatch. found is
			// overwritten on each pass, so after the loop it holds the last result or the first
			// match.
			found = checkAuthor(orgIDOrg, authorsDoc, stl, whatToCheck, valueFrom, allowNullDisplay, idPrefixRplc, false, exInfo);
			
			if(found.isTrue()){
				stl.debug("author in doc :" + orgIDOrg + " does match authors of doc :" + otherDoc.getId()); 
				break;
			} else {
				if(stl.shouldLog().trace()) {
					stl.trace("author in doc :" + orgIDOrg + " does not match authors of doc :" + otherDoc.getId());
				}
			}
		}
			
		return found;
	}

	/** 
	 * Checks whether the org id orgIdToCheck is one of the org ids of authors,
	 * after removing idPrefixRplc from both sides.
	 * Throws if nothing matches and throwError is true.
	 **/
	public static AuthorMatch checkAuthor(String orgIdToCheck, XdsValueStringList authors, STL stl, String whatToCheck, String valueFrom, boolean allowNullDisplay, String idPrefixRplc, boolean throwError, SExceptionInfo exInfo) throws SException {
		
		AuthorMatch found = new AuthorMatch(false, null);
		
		// replaceAll treats idPrefixRplc as a regular expression and removes every match, not only
		// a leading one. For example, "urn:oid:" turns "urn:oid:1.2.3" into "1.2.3". Both sides
		// are stripped the same way before comparing.
		String orgIDReceived = (idPrefixRplc == null) ? orgIdToCheck : orgIdToCheck.replaceAll(idPrefixRplc, "");
		
		for (String author : (List<String>) authors.value()) {
			
			XONObj xon = new XONObj(author);
			
			String orgIDOrg = xon.getOrgID(allowNullDisplay);
			
			// Authors whose XON yields no org id can never match and are skipped silently.
			if(orgIDOrg == null) {
				continue;
			}
			
			String orgID = (idPrefixRplc == null) ? orgIDOrg : orgIDOrg.replaceAll(idPrefixRplc, "");
			
			// The loop stops at the first equal org id, and the AuthorMatch keeps the full raw
			// author string, not the stripped id.
			if(orgID != null && orgID.equals(orgIDReceived)) {
				found = new AuthorMatch(true, author);
				break;
			}
		}

		if (!found.isTrue() && throwError) {
			// The enforcement info describes the mismatch, and the caller's exInfo, e.g.
			// DocumentSubmitDenied, is attached as the outer info.
			throw(new InternalExternalException(new SException(
					SExceptionInfoEnforce.AuthorInstitutionSubSetDoesNotMatchAssertionOrgID,
					"received AuthorInstitution in " + whatToCheck + "--- NOT matches --- author from " + valueFrom,
					stl.getActIdent() + ""), exInfo));
		} else {
			stl.debug("received AuthorInstitution in " + whatToCheck + ((found.isTrue()) ? 
					"<< EQUALS >> to " :  "--- NOT matches ---") + " author from " + valueFrom + "  ==>"
					+ orgIdToCheck);
			
			return found;
		}
	}

}

package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfo;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.XONObj;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * this simple handler is used to change the AuthorInstitute in 
 * submitted entries according to a cfg list
 * will only be executed on Submit transactions
 */
public final class XdsChangeAuthorInstiHandler extends XdsQueryRspSubmitRqHandler {

	/**
	 * Maps an organization OID, as extracted from the submission set's author institution, to the
	 * text that replaces every author institution entry.
	 */
	private Map<String,String> authorM = new HashMap<>();

	/**
	 * classLoaded
	 * CodeLists will not be read out of the cfg object, but as a codelist.
	 */
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		
		// A fresh map on each load, so entries from an earlier configuration do not remain.
		authorM = new HashMap<String,String>();
		//get the codelist MapAuthorInsti from the config for ci or cl
        CodeObject docitem = handler().getCI("MapAuthorInsti");
        // A code item named MapAuthorInsti takes precedence; the code list is only consulted when
        // no item exists.
        if (docitem==null) {
        	docitem = handler().getCL("MapAuthorInsti");
        }
        //and parse it
        if (docitem!=null) {
            // take entries of codelist and store in map
            List<CodeObject> child = docitem.getChilds();
            if (child!=null) {
                for (CodeObject cob : child) {
                    // Inactive entries are skipped; if two active entries share a key, the later
                    // one wins.
                    if (!cob.isActive()) {
						continue;
					}
                    String oldOID = cob.getKey();
                    String newName = cob.getValue();
					authorM.put(oldOID,newName);
                }
            }
        }		
	}

	@Override
	protected HandlerTerminationCondition executeQueryRsp(XdsTransactionInstance trans) throws SException {
		// Query responses are rejected outright; this handler works only on submissions.
		throw new SException(SExceptionInfo.UnsupportedAction, "the " + handler().buildCfgHierarchyInfo() + " only " +
				"supports submit actions and not: " + trans.data().soapActionRqStr(), handler().buildCfgHierarchyInfo());
	}

	/**
	 * test if the new subset etc. has an author.organizationIdentifier and
	 * if this one is part of the config option.
	 * if so then change the content of all "author.institution" tags inside
	 * the new subsetr and all new docs 
	 * and trigger that the metadatda in soapRq get changed afterwards.
	 */
	private boolean _changeAuthor(XdsTransactionInstance trans, Map<String,String> authMap) throws SException {

		boolean metadataChanged = false;
		//first parse the submissionset Author.AuthorInstitution
		if ((trans.submitRequestParser().getSubSets()==null) ||
			(trans.submitRequestParser().getSubSets().size()==0) ) {
			trans.stl().info("_changeSetIdAndAuthor: transaction contains no submissionset -> do nothing");			
			return metadataChanged;
		}
		//parse subset author.AuthorInstitution
		XdsSubSet sub = trans.submitRequestParser().getSubSets().get(0);
		XdsValueStringList authorInsts = XdsSubSet.T_AuthorInstitution.read(sub, false);
		@SuppressWarnings("unchecked")
		List<String> authorList = (authorInsts==null) ? null : (List<String>)authorInsts.value();
		if (authorList==null || authorList.isEmpty() || authorList.get(0)==null) {
			trans.stl().info("_changeAuthor: submissionset contains no author institution -> do nothing");
			return metadataChanged;
		}
		String authorNameOID = authorList.get(0);
		trans.stl().info("_changeAuthor: author from new subset ["+authorNameOID+"]");
		XONObj xon = new XONObj(authorNameOID);
		String orgIDOrg = xon.getOrganizationIdentifier();
		trans.stl().info("_changeAuthor: OrganizationIdentifier from new subset ["+orgIDOrg+"]");
		//extract the OID from this subset
		String regex = "(\\d+(?:\\.\\d+)+)";
		// The first run of at least two dot-separated numbers counts, e.g. "Example
		// Hospital^^^^^^^^^1.2.40.0.10.1.6.1.1.1.382" yields "1.2.40.0.10.1.6.1.1.1.382"; a single
		// number such as "382" does not match.
		Matcher matcher = Pattern.compile(regex).matcher(orgIDOrg);
		if (!matcher.find()) {
			trans.stl().info("_changeAuthor: Subset Author.OrganizationIdentifier ["+orgIDOrg+"] not part of the config -> should not be changed.");
			return metadataChanged;
		}
		orgIDOrg = matcher.group(1);
		trans.stl().info("_changeAuthor: extracted OID from new subset ["+orgIDOrg+"]");

		//check if this is one of the values to be modified
		if (!authMap.containsKey(orgIDOrg)) {
			trans.stl().info("_changeAuthor: Subset Author.OrganizationIdentifier ["+orgIDOrg+"] not part of the config -> should not be changed.");
			return metadataChanged;
		}
		//now use the new value from the map
		String newAuthor = authMap.get(orgIDOrg);
		XdsValueStringList institutions = XdsSubSet.T_AuthorInstitution.read(sub, true);
		trans.stl().info("_changeAuthor: subset.T_AuthorInstitution ["+institutions+"] xmlRef ["+institutions.getXmlRef()+"]");
		
		@SuppressWarnings("unchecked")
		List<org.w3c.dom.Node> nodes = (List<org.w3c.dom.Node>)institutions.getXmlRef();
		for (int i =0; i < nodes.size();i++) {
			Node node = nodes.get(i);
			if (node!=null && node.getTextContent()!=null) {
				trans.stl().info("_changeAuthor: change subset text for ["+node.getTextContent()+"] to ["+newAuthor+"]");
				// The whole node value is replaced by the configured text, whatever the node held
				// before.
				node.setNodeValue(newAuthor);
				// Drops the parsed tag entry so it is not kept alongside the edited node.
				sub.getTagMap().remove(XdsSubSet.T_AuthorInstitution.getId());
				metadataChanged = true;
			}
		}

		//now do the same with all new docs
		if ((trans.submitRequestParser().getDocs()==null) ||
		    (trans.submitRequestParser().getDocs().size()==0) ) {
			trans.stl().info("_changeAuthor: No docs included in the submission -> do nothing");
		} else {
			// Every document's institutions are overwritten based on the submission set's OID
			// alone; the documents' own OIDs are not checked.
			for (XdsDoc doc : trans.submitRequestParser().getDocs()) {
				institutions = XdsDoc.T_AuthorInstitution.read(doc, true);
				@SuppressWarnings("unchecked")
				List<Node> nodes2 = (List<org.w3c.dom.Node>) institutions.getXmlRef();
				for (int i =0; i < nodes2.size();i++) {
					Node node = nodes2.get(i);
					if (node!=null && node.getTextContent()!=null) {
						trans.stl().info("_changeAuthor: change doc text for ["+node.getTextContent()+"] to ["+newAuthor+"]");
						node.setNodeValue(newAuthor);
						doc.getTagMap().remove(XdsDoc.T_AuthorInstitution.getId());
						metadataChanged = true;
					}
				}
			}				
		}
		return metadataChanged;
	}
	
	/**
	 * parse the submitrequest and change the author institution if configured,
	 * otherwise ignore the submission
	 */
	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException {
		
		// Non-submit transactions pass through untouched.
		if (!trans.isSubmitAction()) {
			trans.stl().debug("ignore no submit transaction: "+trans.data().soapActionRqStr());
			return HandlerTerminationCondition.CONTINUE;
		}
		
		boolean metadataChanged = _changeAuthor(trans, authorM);
		
		if (metadataChanged) {
			try {
				// save changes into document to be able to reparse the submission
				trans.data().soapRqMessage().saveChanges();
				trans.renewSubmitRqParser();
				trans.stl().trace("saveChanges on soapRqMessage done");
			} catch (Exception e) {
				throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.",
						trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
			}
		}
		
		// The chain always continues, whether or not anything was changed.
		return HandlerTerminationCondition.CONTINUE;
	}
	

	
	/**
	 * little testmain for check the regex that should extract the OID from the string
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		 String name = "Example Hospital^^^^^^^^^1.2.40.0.10.1.6.1.1.1.382";
		 XONObj xon = new XONObj(name);
		 String orgIDOrg = xon.getOrganizationIdentifier();
		 String regex = "(\\d+(?:\\.\\d+)+)";
		 Matcher matcher = Pattern.compile(regex).matcher(orgIDOrg);
		 if (matcher.find()) {
		 		System.out.println(" orgIDOrg["+matcher.group(1)+"]");
		 }
		 String oldSetID = "8183e111d4264e2f9d14c3e8fd7e3716^^^&amp;1.2.40.0.10.1.6.1.1.1.382.1.101.3.2&amp;ISO^urn:elga:iti:xds:2014:ownDocument_setId^&amp;1.2.40.0.10.1.6.1.0.1.0.1.1.8.1&amp;ISO";
		 // Keeps the text before the first '^', here "8183e111d4264e2f9d14c3e8fd7e3716".
		 String oldSet = oldSetID.substring(0,oldSetID.indexOf("^"));
		 System.out.println("oldSet ["+oldSet+"]");
	}

	
}

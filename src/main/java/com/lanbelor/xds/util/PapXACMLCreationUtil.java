/*
 * Wraps a received XACML policy tree and edits it for a policy administration point, then fits the
 * result into an XDS submission. The constructor reads its settings from the handler's CodeObject
 * and refuses a tree that has no RQ child policy set. The tree keeps an RQ part and an RSP part,
 * and all use case and user-created scenario policies live under the RSP part. Each use case or
 * scenario can hold a permit list of healthcare providers whose org IDs come from the SAML
 * assertion and from document author metadata. When the RSP part loses its last child policy, it
 * is swapped for a reference to the default RSP policy. Other methods serialize and validate the
 * finished tree, add it to the SOAP request as a new document with metadata, an association and an
 * attachment, or remove a received XACML document from the request.
 */
package com.lanbelor.xds.util;

import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.COBIteratorFilterClass;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.hl7.XONObj;
import com.lanbelor.susi.enforce.EnforceUtil;
import com.lanbelor.susi.enforce.cfg.EnforcementCfg;
import com.lanbelor.susi.security.saml.SAMLAssertionReader;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentByteArray;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.xds.handler.XACMLCreationHandler;
import com.lanbelor.xds.io.ByteArrayDataSource;
import com.lanbelor.xds.metadata.AuthorMetadata;
import com.lanbelor.xds.metadata.DocumentMetadata;
import com.lanbelor.xds.metadata.IHEClassification;
import com.lanbelor.xds.metadata.MimeType;
import com.lanbelor.xds.metadata.SourceDocument;
import com.lanbelor.xds.metadata.SourceDocumentItem;
import com.lanbelor.xds.metadata.SubmissionSetMetadata;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.source.io.RequestDocumentV3;
import com.lanbelor.xds.source.metadata.MetadataCreator;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.reader.XmlReader;
import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**utility class to create XACML Policy object and build PolicySet*/
public class PapXACMLCreationUtil{

    /**
     * Root element of the received description, usually a PolicySet but possibly a bare Policy.
     * New elements are imported into its owner document, and the editing paths give it a new
     * PolicySetId.
     */
    private Element policy = null;
    /**
     * Prefix that finds the RQ child policy set, read from the handler config. The constructor
     * fails if no child matches it.
     */
    private String rqPrefix = null;
    /**
     * Prefix that finds the RSP child policy set. New RSP containers get an ID made of this prefix
     * plus a new OID, so later lookups can find them again.
     */
    private String rspPrefix = null;
    /**
     * Config hierarchy text from the handler. It is passed to every EnforceUtil lookup and
     * SException as error context, and it must be set before the constructor's first lookup.
     */
    private String buildPath = null;
    /**
     * Config source taken from the XACMLCreationHandler. All attribute reads (templates, prefixes,
     * ignore flags, metadata overrides) go through it.
     */
    private CodeObject handler = null;
    /**
     * Enforcement settings found by a hierarchical search for an EnforcementCfg. They are used to
     * build the EnforceUtil instances that validate policies, and a null result stops
     * construction.
     */
    private EnforcementCfg enforceDocCfg = null;
    private Code xacmlPolicyCode = null;
    /**
     * ID of the default RSP policy. getRspPolicyToAddUseCase compares against it to find a
     * placeholder RSP to replace, and checkRSPPolicyEmptyAddDefaultDeny writes it as the text of a
     * PolicySetIdReference.
     */
    private String defaultRspPolicy = null;
    /**
     * Setting passed to EnforceUtil.toggleSzenarioDenyForEmptySubject after each change to a
     * permit list.
     */
    private String denyPolicy = null;
    /**
     * Template file name, relative to PAP/templates, loaded when an RSP container must be created.
     */
    private String emptyRspPolicyTemplate = null;
    /**
     * Prefix that finds the HCP permit list inside a use case policy. It also starts the ID of
     * every newly created list.
     */
    private String hcpPolicyPrefix = null;
    /**
     * Fallback permit-list template file, used when the use case Code has no permitHCPTemplate
     * attribute.
     */
    private String defaultPermitHCPTemplate = null;
    /**
     * Optional setting, read with getAttrVal rather than getAttrValNotNull.
     * setTargetSelectorAndHcpPermitListToUserCreatedUseCase throws when it is null.
     */
    private String userCreatedTargetSelector = null;
    /**
     * Supplies the CodeObject, the required generatedPrefix attribute of use case codes, and code
     * lookups for event codes.
     */
    private XACMLCreationHandler xacmlHandler = null;
    
    /**creates a handler to work with a received XACML PolicySet
     * @param <b>policy</b> received PolicySet
     * @param <b>xacmlPolicyCode</b> code of the XACML policy document
     * @param <b>generateOID</b> boolean to indicate, if a new OID should be created for the received XACML PolicySet
     * @param <b>xacmlHandler</b> handler
     * @throws SException*/
    public PapXACMLCreationUtil(Element policy, Code xacmlPolicyCode, boolean generateOID, XACMLCreationHandler xacmlHandler) throws SException{
        this.policy = policy;
        this.handler = xacmlHandler.handler();
        this.xacmlHandler = xacmlHandler;
        this.xacmlPolicyCode = xacmlPolicyCode;
        // The new ID is set before any lookup, so policySetID() already returns it right after
        // construction.
        if(generateOID){
            this.policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID());
        }
        try{
            // CodeSystemException from this lookup or from any required attribute below is wrapped
            // as UnableToAccessConfigEntry along with the config path.
            this.enforceDocCfg = (EnforcementCfg)handler.resolveHierarchical(new COBIteratorFilterClass(EnforcementCfg.class));
            this.defaultRspPolicy = handler.getAttrValNotNull("defaultRspPolicy");
            this.denyPolicy = handler.getAttrValNotNull("denyPolicy");
            this.emptyRspPolicyTemplate = handler.getAttrValNotNull("emptyRspPolicyTemplate");
            this.hcpPolicyPrefix = handler.getAttrValNotNull("hcpPolicyPrefix");
            this.defaultPermitHCPTemplate = handler.getAttrValNotNull("permitHCPTemplate");
            // Only this attribute may be missing, so the field can stay null.
            this.userCreatedTargetSelector = handler.getAttrVal("userCreatedTargetSelector");
        }catch(CodeSystemException e){
            throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,e.getMessage(),handler.buildCfgHierarchyInfo(),e);
        }

        // resolveHierarchical can return null without throwing, so a missing EnforcementCfg needs
        // its own check.
        if(this.enforceDocCfg == null){
            throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,"EnforcementCfg",handler.buildCfgHierarchyInfo());
        }

        // Must be set before policySetRq and policySetRsp run below, because both pass it to
        // EnforceUtil.
        this.buildPath = handler.buildCfgHierarchyInfo();

        try{

            this.rqPrefix = handler.getAttrValNotNull("rqPolicyPrefix");
            this.rspPrefix = handler.getAttrValNotNull("rspPolicyPrefix");

        }catch(CodeSystemException e){
            throw new SException(SExceptionInfoXDS.UnableToAccessConfigEntry,e.getMessage(),handler.buildCfgHierarchyInfo(),e);
        }
        
        // A tree with no RQ policy set is rejected at once, so later methods never need to handle
        // a missing RQ part.
        if(policySetRq() == null){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,
                    "NO RQ policy ("+rqPrefix+") found",handler.buildCfgHierarchyInfo());
        }
        
        // The result is discarded. The call only makes any SException from the RSP lookup surface
        // during construction, and a missing RSP part is allowed because later editing creates
        // one.
        policySetRsp(); // VALIDATE
        
    }

    /** get the XACML Code for this document<br>
     * the returned code can also be <code>null</code>*/
    public Code xacmlPolicyCode(){
    	// Can be null. xacmlPolicyMetadata dereferences it, so a null code there ends up as an
    	// UnableToReadMetadataAttribute SException.
    	return this.xacmlPolicyCode;
    }
    
    
    /**
     * @return the PolicySet of the received XACML description.<br><u>WARNING</u>: If the XACML description does not start with a PolicySet, but a Policy, the Policy element will be returned by this operation.
     */
    public Element policySet(){
        return this.policy;
    }
    
    /**
     * @return the RQ PolicySet of the received XACML description, or <code>null</code> if it can not be found
     * @throws SException
     */
    public Element policySetRq() throws SException{
    	// Searched again on every call, so after DOM edits it reflects the current tree. Prefix
    	// lookups pass false; the scenario lookups below pass true together with the full code.
    	return EnforceUtil.getSinglePolicySet(this.policy,this.rqPrefix,false,buildPath);
    }

    /**
     * @return the RSP PolicySet of the received XACML description, or <code>null</code> if it can not be found
     * @throws SException
     */
    public Element policySetRsp() throws SException{
    	return EnforceUtil.getSinglePolicySet(this.policy,this.rspPrefix,false,buildPath);
    }
    
    /**
     * @return the PolicySet, which regulates the access for the specified use case
     * @throws SException
     */
    public Element policySetUseCase(String useCaseID) throws SException{
    	// Searches only inside the RSP part, so a matching set under RQ is never returned. If RSP
    	// is missing, null is passed on to EnforceUtil.
    	return EnforceUtil.getSinglePolicySet(policySetRsp(), useCaseID,false,buildPath);
    }
    
	/**
	 * adds the selected use case USER CREATED TARGET SZENARIO access to the Hierarchy 
	 * @throws SException 
	 */
	public void addUserCreatedSzenarioPolicy(XdsTransactionInstance trans,Code useCaseToAdd,Code generatedID, Element xacmlPolicyTemplate, boolean citizenAccess) throws SException{
        // Four cases follow. A citizen with an existing scenario gets it rebuilt. A citizen
        // without one gets it created. An HCP without one gets an exception. An HCP with one has
        // the sender added to its permit list.
        trans.stl().debug("addUserCreatedSzenarioPolicy :"+useCaseToAdd+" with id :"+generatedID+", citizenAccess :"+citizenAccess);
        // Besides returning the RSP container, this gives the root a new ID and replaces a default
        // RSP placeholder with a real, empty RSP set.
        Element existingRspPolicy = getRspPolicyToAddUseCase(trans,xacmlPolicyTemplate);
        
        // The generated code is used unchanged as the scenario PolicySetId, so the lookup below
        // must be an exact match rather than a prefix match.
        String szenarioPolicyID = generatedID.getCode();
    	
        Element existingUseCasePolicy = EnforceUtil.getSinglePolicySet(policySetRsp(), szenarioPolicyID, true, buildPath);
    	
        if(citizenAccess && existingUseCasePolicy != null){
            trans.stl().debug("szenario Policy "+szenarioPolicyID+" exists but reStored from citizenAccess - clear useCasePolicy");
        	
        	// Assumes the scenario is a direct child of the RSP container; removeChild throws a
        	// DOM exception otherwise.
        	existingRspPolicy.removeChild(existingUseCasePolicy); // if existingUseCase exists, remove it, all Deny/Permits are removed
        	existingUseCasePolicy = null; // has to be creates newly
        }
        
        // if there is no use case found an the Hierarchy will be changed for auth. HCP, an error will occur
        if(!citizenAccess && existingUseCasePolicy == null)
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"addUserCreatedSzenarioPolicy - NO existingUseCasePolicy found for HCP write access",buildPath);
                
        // Reached either when a citizen had no scenario or when the citizen branch above just
        // removed one.
        if(existingUseCasePolicy == null){
        	existingUseCasePolicy = addUserSzenarioPolicy(trans, szenarioPolicyID, xacmlPolicyTemplate, existingRspPolicy);
            // Copies the generated code's display into the new scenario's Description, unless the
            // code turns that off.
            setPolicyDisplay(generatedID,existingUseCasePolicy,trans.stl());
            trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(existingRspPolicy,"existingRspPolicy"+szenarioPolicyID));
        }else{
            trans.stl().debug("szenario Policy "+szenarioPolicyID+" - handle user Szenario with existing SzenarioPolicy");
        }
                
        if(!citizenAccess){
        	// allowHCPListCreation is false, so a scenario that has no permit list causes an
        	// InvalidPolicySetCount exception instead of getting a new list.
        	handlePermitSendingHCPforSzenarioAndUseCase(trans, useCaseToAdd, existingUseCasePolicy,
        			false,null // no metadata handling for user created szenario
        			);
        }       
        
        // Runs on all paths, including citizen access, so the deny state always matches the final
        // permit list.
        toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
	}
	
    private void setPolicyDisplay(Code policyCode, Element xacmlPolicy,STL stl) throws SException{
    	// The setXacmlDsc attribute defaults to true, so only an explicit false skips the update.
    	if(!policyCode.getAttrValBool("setXacmlDsc", true)){
    		stl.trace("setXacmlDsc is false for code :"+policyCode.getCode()+" - do not set code display to policy dsc");
    		return;
   	}
        Element description;
		try{
			// A null result means the policy has no Description yet, and one is created below.
			description = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Description", xacmlPolicy, false, false);
		}catch(Exception e){
			throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet, e.getMessage(), buildPath, e);
		}
        if(description != null){
        	stl.debug("set display :"+policyCode.getDisplay()+" to existing Description in policy :"+policyCode.getCode());
            description.setTextContent(policyCode.getDisplay());
        }else{
        	stl.debug("set display :"+policyCode.getDisplay()+" to newly created Description in policy :"+policyCode.getCode());
            description = xacmlPolicy.getOwnerDocument().createElementNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os","Description");
            description.setTextContent(policyCode.getDisplay());
            // DOM insertBefore appends when the reference node is null, so the new Description
            // becomes the first element child, or the only child.
            xacmlPolicy.insertBefore(description, STLSoapUtil.getFistChildElem(xacmlPolicy, ".*"));
        }
    }
    
    private Element addUserSzenarioPolicy(XdsTransactionInstance trans, String szenarioPolicyID,Element xacmlPolicyTemplate, Element existingRspPolicy) throws SException {
        trans.stl().debug("szenario Policy "+szenarioPolicyID+", does not exist - add default szenario Policy");
        // Sets the ID on the caller's template element itself, so the caller sees the changed
        // attribute after the call.
        xacmlPolicyTemplate.setAttribute("PolicySetId",szenarioPolicyID);
        // Deep import copies the template into the root's document so that it can be appended
        // under the RSP container.
        Element existingUseCasePolicy =  (Element) policy.getOwnerDocument().importNode(xacmlPolicyTemplate, true);
        existingUseCasePolicy = (Element) existingRspPolicy.appendChild(existingUseCasePolicy);
        trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(existingUseCasePolicy,"existingUseCasePolicy_"+szenarioPolicyID));
        
		try{
			// Obligations are optional. When present, the single Obligation inside gets the
			// scenario ID as its ObligationId, which ties obligations to the scenario.
			Element obligations = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Obligations", existingUseCasePolicy, false, false);
			if(obligations != null){
		        Element obligation = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Obligation", obligations, true, true);
		        obligation.setAttribute("ObligationId", szenarioPolicyID);
		        trans.stl().debug("szenario PolicySetID "+szenarioPolicyID+", set as ObligationId");
			}
	        // Returns the appended node, not the template, so that later edits reach the live
	        // tree.
	        return existingUseCasePolicy;
		}catch(Exception e){
			throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet, e.getMessage(), buildPath, e);
		}
	}

	public void addUseCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd,Element xacmlPolicyTemplate, boolean citizenAccess, XdsValueStringList authors) throws SException{
        trans.stl().debug("addUseCasePolicy :"+useCaseToAdd);
        Element existingRspPolicy = getRspPolicyToAddUseCase(trans,xacmlPolicyTemplate);
        // Every use case Code must carry generatedPrefix; attrNN enforces this. The prefix is how
        // the use case policy is found later.
        String useCasePrefix = xacmlHandler.attrNN(useCaseToAdd, "generatedPrefix");
        
        // Prefix lookup, because use case policy IDs end with a new OID each time they are
        // created.
        Element existingUseCasePolicy = policySetUseCase(useCasePrefix);
        
        if(citizenAccess && existingUseCasePolicy != null){
            trans.stl().debug("use case Policy "+useCaseToAdd.getCode()+" exists but reStored from citizenAccess - clear useCasePolicy");
        	
        	existingRspPolicy.removeChild(existingUseCasePolicy); // if existingUseCase exists, remove it, all Deny/Permits are removed
        	// Looked up again after removal rather than set to null, so a second matching set, if
        	// any, would be reused instead of a new one being created.
        	existingUseCasePolicy = policySetUseCase(useCasePrefix);
        }
      
        if(existingUseCasePolicy == null){
            trans.stl().debug("use case Policy "+useCaseToAdd.getCode()+", does not exist - add default useCase Policy");
            // The ID is made of the prefix plus a new OID, so that policySetUseCase finds it
            // later. For example, prefix "urn:uc:a:" and OID "1.2.3" give "urn:uc:a:1.2.3".
            xacmlPolicyTemplate.setAttribute("PolicySetId",useCasePrefix+OIDFactory.getInstance().newOID());
            existingUseCasePolicy =  (Element) policy.getOwnerDocument().importNode(xacmlPolicyTemplate, true);
            existingUseCasePolicy = (Element) existingRspPolicy.appendChild(existingUseCasePolicy);
        }else{
            trans.stl().debug("existingUseCasePolicy "+useCaseToAdd.getCode()+" - handle use case with existing existingUseCasePolicy");
        }
        
        if(!citizenAccess){
        	// Unlike the scenario path, a missing permit list may be created here, and document
        	// authors may be added to it.
        	handlePermitSendingHCPforSzenarioAndUseCase(trans, useCaseToAdd, existingUseCasePolicy, 
        			true,authors // allow HCP list creation 
        			);
        }
        
        toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
	}
	
	/**
	 * Static so that callers without an instance can update the deny state of a use case policy.
	 */
	public static void toggleSzenarioDenyForEmptySubject(XdsTransactionInstance trans, Element existingUseCasePolicy, String denyPolicy) throws SException{
		EnforceUtil.toggleSzenarioDenyForEmptySubject(trans, existingUseCasePolicy, denyPolicy);
	}

	private void handlePermitSendingHCPforSzenarioAndUseCase(XdsTransactionInstance trans, Code useCaseToAdd, Element existingUseCasePolicy,
			boolean allowHCPListCreation, XdsValueStringList authors) throws SException {
		
        // Expects exactly one wrapped assertion in the transaction. Its XSPA organization ID, read
        // as required, identifies the sending HCP.
        WrappedSAMLAssertion ass = (WrappedSAMLAssertion)trans.assertionContainerNN().singleAssertion();
        String orgIDSAML = (String) SAMLAssertionReader.XSPA_ORG_ID.read(ass,true);
        trans.stl().debug("NO citizenAccess - add sending HCP '"+orgIDSAML+"' as permitted");
        
    	// get the list of allowed HCPs    	
        Element hcpList = EnforceUtil.getSinglePolicySet(existingUseCasePolicy, hcpPolicyPrefix, false, buildPath);
        
        if(hcpList != null){
            
        	trans.stl().debug("NO citizenAccess - hcpList already exist - add HCP as Subject '"+orgIDSAML+"' to existing Subjects");
        	
        	// Checks every AttributeValue anywhere in the list, not only those under Subject, so
        	// any equal text counts as already permitted.
        	NodeList nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
            int len = nl.getLength();
    		boolean found = false;
    		for(int i=0;i<len;i++){
    			if(nl.item(i).getTextContent().equals(orgIDSAML)){
    				trans.stl().debug("HCP already permitted - do not add again :" + orgIDSAML);
    				found = true;
    				break;
    			}
    		}
    		if(!found){
    			// take the first Subject of the permit HCP template
	            Element hcpListTmp = readPolicyTemplate(trans, permitHCPTemplateFile(trans, useCaseToAdd));
	            nl = hcpListTmp.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subject");
	            Element newSubject = (Element) nl.item(0);
	            nl = newSubject.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
	            // The pattern Subject must hold at most one AttributeValue, because exactly one
	            // value is set to the org ID.
	            if(nl.getLength() > 1){
	                throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"multiple AttributeValue found in permitHCPTemplate",buildPath);
	            }
	            ((Element)nl.item(0)).setTextContent(orgIDSAML);
	            
	            // append to existing <Subjects>
	            nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subjects");
	            // More than one Subjects element is rejected, since it would be unclear which one
	            // should get the new Subject.
	            if(nl.getLength() > 1){
	                throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"multiple Subjects found in permitHCPTemplate",buildPath);
	            }
	
	            // No Subjects element means the list cannot take another Subject, so it is thrown
	            // away and rebuilt from the template with the sender as its only entry.
	            if(nl.getLength() == 0){
	                // no <Subjects> found, add another permitted HCP
	            	trans.stl().debug("NO citizenAccess - no more Subjects found - add permitHCPTemplate and permit '"+orgIDSAML+"'");
	                // The old list is detached first; createEmptyHCPList then inserts the new one
	                // into the use case policy.
	                hcpList.getParentNode().removeChild(hcpList);
	                
	                hcpList = createEmptyHCPList(trans, existingUseCasePolicy, orgIDSAML, useCaseToAdd); // append all data, and add to szenario policy
	                nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subjects");
	                
	            }else{
	            	// The template Subject belongs to the template's document and must be imported
	            	// before it can be appended to the live list.
	            	newSubject = (Element) hcpList.getOwnerDocument().importNode(newSubject, true);
	            	((Element)nl.item(0)).appendChild(newSubject);
	            }
    		}
        }else{
        	// no hcpList found 
        	if(!allowHCPListCreation) throw new SException(SExceptionInfoPAP.InvalidPolicySetCount, "NO HCP Permit List found and allowHCPListCreation is false", buildPath);

        	trans.stl().debug("NO citizenAccess - and hcpList is null - add permitHCPTemplate and permit '"+orgIDSAML+"'");  
            hcpList = createEmptyHCPList(trans, existingUseCasePolicy, orgIDSAML, useCaseToAdd); // append all data, and add to szenario policy
        }
		// Only the use case path passes authors; for user-created scenarios it is null and this
		// step is skipped.
		if(authors != null) addMetadataAuthorToHCPList(useCaseToAdd,hcpList, authors, orgIDSAML, trans);
	}
	
	private void addMetadataAuthorToHCPList(Code useCaseToAdd,Element existingHcpList,XdsValueStringList authors, String orgIDSAML, XdsTransactionInstance trans) throws SException{
		
		// useMetadataAuthor defaults to true, so authors are added unless the use case turns it
		// off.
		boolean useMetadataAuthor = useCaseToAdd.getAttrValBool("useMetadataAuthor", true);
		if(!useMetadataAuthor){
			trans.stl().debug("useMetadataAuthor is FALSE for useCase :"+useCaseToAdd.getDisplay()+" - do not set metdadata authors "+authors+" as permitted HCP");
			return;
		}
		trans.stl().debug("useMetadataAuthor is TRUE for useCase :"+useCaseToAdd.getDisplay()+" - do set metdadata authors as permitted HCPs :"+authors);
		boolean samlAuthorInMetadata = false;
		// Each author string is parsed as an HL7 XON value to get its organization ID. The raw
		// list is cast to strings without a check.
		for(String author : (List<String>) (List) authors.value()){
			String orgID = new XONObj(author).getOrgID(false);
			trans.stl().trace("retrieved orgID :"+orgID+", from XONObj :"+author);
			// Records whether the SAML sender is among the authors. The check only takes effect
			// after every author has been handled.
			if(orgIDSAML.equals(orgID)){
				trans.stl().trace("orgIDSAML '"+orgIDSAML+" matches author of metadata'");
				samlAuthorInMetadata = true;
			}
			// Queried again for each author, so an author added earlier in the loop counts as
			// present. Duplicate authors are therefore added only once.
			NodeList nl = existingHcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
    		int len = nl.getLength();
    
    		boolean found = false;
    		for(int i=0;i<len;i++){
    			if(nl.item(i).getTextContent().equals(orgID)){
    				trans.stl().debug("HCP already permitted - do not add again :" + orgID);
    				found = true;
    				break;
    			}
    		}
    		if(!found){
    			trans.stl().debug("found HCP '"+orgID+"' from metadata authors to add to HCP permit List");
    			// take the first Subject of the permit HCP template
	            Element hcpListTmp = readPolicyTemplate(trans, permitHCPTemplateFile(trans, useCaseToAdd));
	            nl = hcpListTmp.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subject");
	            Element newSubject = (Element) nl.item(0);
	            nl = newSubject.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
	            ((Element)nl.item(0)).setTextContent(orgID);
	            
	            // append to existing <Subjects>
	            nl = existingHcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subjects");
                // Appends to the first Subjects element, so the list must already contain one at
                // this point.
                newSubject = (Element)existingHcpList.getOwnerDocument().importNode(newSubject, true);
            	((Element)nl.item(0)).appendChild(newSubject);
    		}
		}
		// Authors appended above stay in the DOM when this throws. An empty author list always
		// fails here, because the flag stays false.
		if(!samlAuthorInMetadata){
			throw new SException(SExceptionInfoPAP.InvalidConsent, "author of SAML '"+orgIDSAML+"' is not included in metadata author list :"+authors, buildPath);
		}
	}
	
	private Element getRspPolicyToAddUseCase(XdsTransactionInstance trans, Element xacmlPolicyTemplate) throws SException {
		// Every add path goes through this method, so each addition gives the container a new ID.
		policy.setAttribute("PolicySetId", OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
		
		// remove the default RSP policy, if it is set
        Element existingRspPolicy = policySetRsp();
        // The default RSP can appear either as a PolicySet whose ID is defaultRspPolicy or as a
        // PolicySetIdReference holding that ID as text. The second form is what
        // checkRSPPolicyEmptyAddDefaultDeny leaves behind.
        if(existingRspPolicy != null && (existingRspPolicy.getAttribute("PolicySetId").equals(defaultRspPolicy)
        		|| (existingRspPolicy.getNodeName().equals("PolicySetIdReference") && existingRspPolicy.getTextContent().equals(defaultRspPolicy)))){
        	trans.stl().debug("existingRspPolicy is the default policy :"+defaultRspPolicy+", remove and add new");
        	// Assumes the placeholder is a direct child of the root. The lookup is then repeated,
        	// in case a real RSP set also exists.
        	policy.removeChild(existingRspPolicy);
        	existingRspPolicy = policySetRsp();
        }
        
        // if there is no RSP policy (or the default policy has been removed), it has to be added
        if(existingRspPolicy == null){
        	trans.stl().debug("existingRspPolicy is null - add :"+emptyRspPolicyTemplate);
            // Starts from the configured empty RSP template. The ID is made of rspPrefix plus a
            // new OID, so policySetRsp finds the new container from then on.
            existingRspPolicy = readPolicyTemplate(trans, emptyRspPolicyTemplate);
            existingRspPolicy.setAttribute("PolicySetId",rspPrefix+OIDFactory.getInstance().newOID());
            // Imported because readPolicyTemplate returns an element of a separate, newly parsed
            // document.
            existingRspPolicy = (Element) policy.getOwnerDocument().importNode(existingRspPolicy, true);
            existingRspPolicy = (Element) policy.appendChild(existingRspPolicy);
        }else{
        	trans.stl().debug("existingRspPolicy is not null - handle use case with existing RSP policy");
        }
        return existingRspPolicy;
	}

	private String permitHCPTemplateFile(XdsTransactionInstance trans, Code useCase){
		// A use case's own permitHCPTemplate attribute overrides the configured default.
		String permitHCPTemplateUC = useCase.getAttrVal("permitHCPTemplate");
		if(permitHCPTemplateUC == null){
			trans.stl().debug("permitHCPTemplate of useCase :"+useCase.getDisplay()+" is null - use default :"+defaultPermitHCPTemplate);
			return defaultPermitHCPTemplate;
		}
       	trans.stl().debug("use permitHCPTemplate '"+permitHCPTemplateUC+"' of useCase :"+useCase.getDisplay());
        return permitHCPTemplateUC;
	}

	public void removeUseCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd) throws SException{
        // The new ID is set before the checks, so even the early return below leaves the root with
        // a changed ID.
        policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
        trans.stl().debug("removeUseCasePolicy :"+useCaseToAdd);
        
        Element rspPolicy = policySetRsp();
        // A missing RSP part is only logged, while a missing use case below throws
        // MissingPolicySetId.
        if(rspPolicy == null){
        	trans.stl().notice("existingRspPolicy is null - unable to removeUseCasePolicy :"+useCaseToAdd);
        	return;
        }
        
        String useCasePrefix = xacmlHandler.attrNN(useCaseToAdd, "generatedPrefix");
        
        Element existingUseCasePolicy = policySetUseCase(useCasePrefix);
        if(existingUseCasePolicy == null){
        	trans.stl().notice("existingUseCasePolicy is null - unable to removeUseCasePolicy :"+useCaseToAdd);
        	throw new SException(SExceptionInfoPAP.MissingPolicySetId, "use case policy '"+useCaseToAdd.getCode()+"' does not exist", handler.buildCfgHierarchyInfo());
        }else{
        	trans.stl().debug("use case Policy "+useCaseToAdd.getCode()+" exists - remove it");
        	// Assumes the use case policy is a direct child of the RSP part.
        	rspPolicy.removeChild(existingUseCasePolicy);
        	existingUseCasePolicy = policySetUseCase(useCasePrefix);
        }
        
        // Removing the last use case would leave an empty RSP set, so the default reference is put
        // back in its place.
        checkRSPPolicyEmptyAddDefaultDeny(trans);
	}
	
	public void removeUserCreatedUseCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd) throws SException{
        policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
        trans.stl().debug("removeUserCreatedUseCasePolicy :"+useCaseToAdd);
        
        Element rspPolicy = policySetRsp();
        if(rspPolicy == null){
        	trans.stl().notice("existingRspPolicy is null - unable to removeUserCreatedUseCasePolicy :"+useCaseToAdd);
        	return;
        }
        
        // User-created scenarios are matched exactly by their code, because their PolicySetId is
        // the generated code itself.
        Element existingUseCasePolicy = EnforceUtil.getSinglePolicySet(policySetRsp(), useCaseToAdd.getCode(), true, buildPath);
        
        if(existingUseCasePolicy == null){
        	trans.stl().notice("existingUseCasePolicy is null - unable to removeUserCreatedUseCasePolicy :"+useCaseToAdd);
        	throw new SException(SExceptionInfoPAP.MissingPolicySetId, "use case policy '"+useCaseToAdd.getCode()+"' does not exist", handler.buildCfgHierarchyInfo());
        }else{
        	trans.stl().debug("removeUserCreatedUseCasePolicy "+useCaseToAdd.getCode()+" exists - remove it");
        	rspPolicy.removeChild(existingUseCasePolicy);
        }
        
        checkRSPPolicyEmptyAddDefaultDeny(trans);
	}
	
	/**
	 * checks, if the RSP policy is empty now, and re-sets the DefaultRspPolicy as new RSP policy<br>
	 */
	private void checkRSPPolicyEmptyAddDefaultDeny(XdsTransactionInstance trans) throws SException {
        // Called only after the RSP part was confirmed to exist. Only direct children are checked.
        Element rspPolicy = policySetRsp();
        NodeList nl = rspPolicy.getChildNodes();
        boolean hasChild = false;
        for(int i=0;i<nl.getLength();i++){
        	Node n = nl.item(i);
        	// Names are compared by suffix, so namespace-prefixed names such as xacml:Policy also
        	// match. PolicySetIdReference is listed on its own because it does not end in either
        	// of the other two names.
        	if(n instanceof Element && ( n.getNodeName().endsWith("PolicySet") || n.getNodeName().endsWith("Policy") || n.getNodeName().endsWith("PolicySetIdReference"))){
                System.out.println("have child :"+n.getNodeName());
                hasChild = true;
        		break;
        	}
        }
        if(!hasChild){
        	trans.stl().debug("rsp has no child - set defaultRspPolicy :"+defaultRspPolicy+", as new RspPolicy");
        	// The empty RSP set is replaced by an unprefixed PolicySetIdReference in the XACML 2.0
        	// namespace whose text is defaultRspPolicy. getRspPolicyToAddUseCase recognizes this
        	// form.
        	policy.removeChild(rspPolicy);
        	Node n = policy.getOwnerDocument().createElementNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os","PolicySetIdReference");
        	policy.appendChild(n); // append default policy
        	((Element)n).setTextContent(defaultRspPolicy);
        }
        
	}
	
	/**
	 * removes the sending HCP from the permitted HCP list of a UserCreated Szenario
	 */
	public void removeHcpFromUserCreatedCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd) throws SException{
        // Same exact-code lookup as removeUserCreatedUseCasePolicy. A null result is handled by
        // the private overload below.
        Element existingUseCasePolicy = EnforceUtil.getSinglePolicySet(policySetRsp(), useCaseToAdd.getCode(), true, buildPath);
        removeHcpFromCasePolicy(trans,useCaseToAdd,existingUseCasePolicy);
        toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
	}
	
	/**
	 * removes the sending HCP from the permitted HCP list of a use case
	 */
	public void removeHcpFromCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd) throws SException{
		// Use cases are found by generatedPrefix, while scenarios above are found by exact code.
		String useCasePrefix = xacmlHandler.attrNN(useCaseToAdd, "generatedPrefix");
        Element existingUseCasePolicy = policySetUseCase(useCasePrefix);
        removeHcpFromCasePolicy(trans,useCaseToAdd,existingUseCasePolicy);
        toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
	}
	
	private void removeHcpFromCasePolicy(XdsTransactionInstance trans,Code useCaseToAdd, Element existingUseCasePolicy) throws SException{
        policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
        trans.stl().debug("removeHcpFromCasePolicy :"+useCaseToAdd+"");
		        
        if(existingUseCasePolicy == null){
        	trans.stl().notice("existingUseCasePolicy is null - unable to removeUseCasePolicy :"+useCaseToAdd);
        	// Config can make a missing use case policy a silent no-op. The flag defaults to
        	// false, so by default an InvalidConsent exception follows.
        	if(handler.getAttrValBool("removeHcpFromCasePolicy_ingoreNotExistingUseCasePolicy", false)) return;
        	throw new SException(SExceptionInfoPAP.InvalidConsent, "use case policy '"+useCaseToAdd.getCode()+"' does not exist", handler.buildCfgHierarchyInfo());
        }

        WrappedSAMLAssertion ass = (WrappedSAMLAssertion)trans.assertionContainerNN().singleAssertion();
        String orgIDSAML = (String) SAMLAssertionReader.XSPA_ORG_ID.read(ass,true);
        
        trans.stl().debug("hcp to remove - orgIDSAML :"+orgIDSAML);
        
        // The permit list is expected to exist here; only the use case policy is checked for null.
        Element hcpList = EnforceUtil.getSinglePolicySet(existingUseCasePolicy, hcpPolicyPrefix, false, buildPath);
        NodeList nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
        int len = nl.getLength();
        
        List<Node>hcpsToRemove = new ArrayList<Node>();
        // Matches are collected first because getElementsByTagNameNS returns a live list, and
        // removing nodes during the scan would shift its indices.
        for(int i=0;i<len;i++){
        	if(nl.item(i).getTextContent().equals(orgIDSAML)){
				trans.stl().info("HCP to remove :" + orgIDSAML+", found in permitted HCP list");
				hcpsToRemove.add(nl.item(i));
        	}
        }
        
		if(hcpsToRemove.size() == 0){
			// a missing HCP may be ignored by configuration
			if(!handler.getAttrValBool("removeHcpFromCasePolicy_ingoreNotExistingHCP", false)){
                throw new SException(SExceptionInfoPAP.InvalidConsent, "HCP for use case '"+useCaseToAdd.getCode()+"' does not exist", handler.buildCfgHierarchyInfo());
			}
		}
        
        // if there are more PRM list - remove only the ones with the fitting orgID
		Element parent;
		for(Node n : hcpsToRemove){
			trans.stl().info("remove HCP from permit list:" + orgIDSAML);
			// The parent is the element that holds the value, which in XACML 2.0 is a SubjectMatch
			// inside a Subject.
			parent = (Element) n.getParentNode();
			n.getParentNode().removeChild(n);
			
			// remove empty subjects from subject list
			NodeList nlc = parent.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
			// When no AttributeValue is left under that parent, the whole enclosing element is
			// removed. This drops a Subject that no longer matches anyone.
			if(nlc.getLength() == 0){
				trans.stl().info("remove empty Subject from subjects");
				parent.getParentNode().getParentNode().removeChild(parent.getParentNode());
			}
		}
	}
	
	/**
	 * set the target selector (subject + resource target and resource selector) to a user created Szenario and add the permit List
	 * @throws SException if the received policy is not valid, no target selector is configured or no Resource is received
	 */
	public void setTargetSelectorAndHcpPermitListToUserCreatedUseCase(XdsTransactionInstance trans,Code useCase,Element targetSubjectPolicy, XdsDoc xdsDoc) throws SException{
        policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
        trans.stl().debug("setTargetSelectorAndHcpPermitListToUserCreatedUseCase :"+useCase+" - received in xdsDoc :"+xdsDoc.getId());
        
        // validate the received policy
        try{
            // The received policy must pass EnforceUtil validation. Any exception, checked or not,
            // becomes InvalidXACMLPolicySet.
            EnforceUtil util = new EnforceUtil(this.enforceDocCfg, trans.stl());
            util.policy(targetSubjectPolicy, trans.stl());
            trans.stl().debug("received HCP permit List XACML Policy is valide");
        
        }catch(Exception e){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,e.getMessage(),this.handler.buildCfgHierarchyInfo(),e);
        }
        
        // Checked only after validation, so an invalid policy is reported first even when no
        // selector is configured.
        if(userCreatedTargetSelector == null) 
        	throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"NO userCreatedTargetSelector configured",handler.buildCfgHierarchyInfo());

        // create target selector
        Element userCreatedTargetSelectorPolicyTmp = readPolicyTemplate(trans,userCreatedTargetSelector);
        

        trans.stl().debug("UseCase Code:"+useCase.getCode());
        trans.stl().addContent(STLLevel.DEBUG,new STLXmlElemContent(policySetRsp(),"policySetRsp"));
        
        
        // readPolicyTemplate throws rather than returning null, so this only guards the debug log
        // call.
        if(userCreatedTargetSelectorPolicyTmp != null)
        trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(userCreatedTargetSelectorPolicyTmp,"userCreatedTargetSelectorPolicyTmp"));

        
        // check, if the existing policy has already a szenario access defined and get it
        Element existingUseCasePolicy = EnforceUtil.getSinglePolicySet(policySetRsp(), useCase.getCode(), true, buildPath);
        if(existingUseCasePolicy != null){
        	trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(existingUseCasePolicy,"existingUseCasePolicy"));
        }
   	
        // Imported into the scenario's document so that it can be placed next to the existing
        // policies.
        userCreatedTargetSelectorPolicyTmp = (Element) existingUseCasePolicy.getOwnerDocument().importNode(userCreatedTargetSelectorPolicyTmp, true);
        
        NodeList nl = existingUseCasePolicy.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Policy");
        Element p = (Element) nl.item(0); // select first Policy
        // Inserted right before the first descendant Policy, under that Policy's own parent, so
        // that the selector comes before existing Policies in document order.
        userCreatedTargetSelectorPolicyTmp = (Element) p.getParentNode().insertBefore(userCreatedTargetSelectorPolicyTmp, p); // add policy before first Policy (to get correct order if PolicySets and Policies
        
        // remove default DenyPolicy from the policy
        Element defaultDenyPolicy = EnforceUtil.getSinglePolicySet(existingUseCasePolicy,"DefaultDenyPolicy",true,buildPath);
        if(defaultDenyPolicy != null) 
        	defaultDenyPolicy.getParentNode().removeChild(defaultDenyPolicy);
        
        // The selector and every Policy and Rule inside it get new "urn:"+OID identifiers, so
        // repeated use of the same template never produces duplicate IDs.
        userCreatedTargetSelectorPolicyTmp.setAttribute("PolicySetId", "urn:"+OIDFactory.getInstance().newOID()); // set new PolicySetID        
        
        nl = userCreatedTargetSelectorPolicyTmp.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Policy");
        // Only this first Policy of the selector gets the received Resources in its Target.
        Element targetSelectorPolicy = (Element) nl.item(0); // select first Policy of the target selector
        // set new PolicyID for each Policy
        for(int i=0;i<nl.getLength();i++){
        	((Element)nl.item(i)).setAttribute("PolicyId", "urn:"+OIDFactory.getInstance().newOID());
        }
        

        // set new Rule ID
        nl = userCreatedTargetSelectorPolicyTmp.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Rule");
        // A selector with no Rule is rejected before any Resources are copied.
        if(nl.getLength() == 0){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"no Rule found in permitHCPTemplate",buildPath);
        }
        for(int i=0;i<nl.getLength();i++){
        	((Element)nl.item(i)).setAttribute("RuleId", "urn:"+OIDFactory.getInstance().newOID());
        }

        // get the resource access from the received policy, and added in the target
        Element resourcesReceived = null;
		try{
			// The received policy must contain a Resources element; a failed lookup becomes
			// InvalidXACMLPolicySet.
			resourcesReceived = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os","Resources",targetSubjectPolicy,true,true);
		}catch(Exception e){
			throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet, e.getMessage(), buildPath, e);
		}
        NodeList nlResource = resourcesReceived.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os","Resource"); // get list of all Resource Elements got added in the target selector
        // An empty Resources element throws in the else branch, so a selector without resource
        // restrictions is never stored.
        if(nlResource != null && nlResource.getLength() != 0){
        
        	Element targetCfg = null;
    		try{
    			targetCfg = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Target", targetSelectorPolicy, true,true);
    		}catch(Exception e){
    			throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet, e.getMessage(), buildPath, e);
    		}
    		
        	// import and append received resource access into target selector policy, namespaces are all from received targetSubjectPolicy
        	resourcesReceived = (Element) policy.getOwnerDocument().importNode(resourcesReceived, true);
        	// The received Resources are appended to the Target of the selector's first Policy.
        	targetCfg.appendChild(resourcesReceived);
        	
            // allow sending submitter in permit list
            setHcpPermitListToUseCase(trans, useCase, targetSubjectPolicy, xdsDoc, existingUseCasePolicy);
            toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
        }else{
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"NO Resource Element found in Resources",buildPath);
        }
	}
	
	/**
	 * set the permitted submitter policy to the hcpPermitPolicy and removes the document with all metadata from the submission
	 * @throws SException if the use case policy does not exist, or the hcpPermitPolicy is not valide 
	 */
	public void setHcpPermitListToUseCase(XdsTransactionInstance trans,Code useCase,Element hcpPermitPolicy, XdsDoc xdsDoc) throws SException{
		// generatedPrefix is required. A missing use case policy reaches the private overload as
		// null, which throws InvalidConsent there.
		String useCasePrefix = xacmlHandler.attrNN(useCase, "generatedPrefix");
		
		// check, if the existing policy has already a use case defined and get it
        Element existingUseCasePolicy = policySetUseCase(useCasePrefix);
        
        setHcpPermitListToUseCase(trans, useCase, hcpPermitPolicy, xdsDoc, existingUseCasePolicy);
        toggleSzenarioDenyForEmptySubject(trans,existingUseCasePolicy,denyPolicy);
	}
    
	private void setHcpPermitListToUseCase(XdsTransactionInstance trans,Code useCase,Element hcpPermitPolicy, XdsDoc xdsDoc, Element existingUseCasePolicy) throws SException{
        // Also reached from the scenario path, so that path gives the root a new ID once more.
        policy.setAttribute("PolicySetId",OIDFactory.getInstance().newOID()); // set a new PolicySetID for the container policy
        trans.stl().debug("setHcpPermitListToUseCase :"+useCase+" - received in xdsDoc :"+xdsDoc.getId());
        
        // validate the received policy
        try{
            EnforceUtil util = new EnforceUtil(this.enforceDocCfg, trans.stl());
            util.policy(hcpPermitPolicy, trans.stl());
            trans.stl().debug("received HCP permit List XACML Policy is valide");
        
        }catch(Exception e){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,e.getMessage(),this.handler.buildCfgHierarchyInfo(),e);
        }
		
        
        if(existingUseCasePolicy == null){
        	trans.stl().notice("existingUseCasePolicy is null - unable to setHcpPermitListToUseCase");
        	throw new SException(SExceptionInfoPAP.InvalidConsent, "use case policy '"+useCase.getCode()+"' does not exist", handler.buildCfgHierarchyInfo());
        }
        
        // An existing permit list is replaced as a whole, not merged.
        Element hcpList = EnforceUtil.getSinglePolicySet(existingUseCasePolicy, hcpPolicyPrefix, false, buildPath);
        if(hcpList != null){ 
        	trans.stl().debug("existing permit HCP list is not null - remove it and store newly received one");
        	existingUseCasePolicy.removeChild(hcpList);
        }
        
        // A null org ID removes the template's first AttributeValue. All template Subjects are
        // then removed, leaving only the Subjects container.
        hcpList = createEmptyHCPList(trans, existingUseCasePolicy, null, useCase); // the Subjects of the returned list get replaced by the received ones
        NodeList nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subject");
        List<Node> remove = new ArrayList<Node>();
        for(int i=0;i< nl.getLength();i++){
        	remove.add(nl.item(i));
        }
		// Ends up as the parent of the last removed Subject. The template must therefore contain
		// at least one Subject, because received Subjects are appended here.
		Element subjects = null;
        for(Node n : remove){
        	subjects = (Element) n.getParentNode();
        	n.getParentNode().removeChild(n);
        }

        // Every Subject anywhere in the received policy is copied, in document order.
        nl = hcpPermitPolicy.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Subject"); // all hcp are permitted
        for(int i=0;i< nl.getLength();i++){
        	Element subject = (Element) subjects.getOwnerDocument().importNode(nl.item(i),true);
        	subjects.appendChild(subject);
        }

        // remove XACML policy doc from the submission
    	Element bodyRootElem = trans.data().soapRqBodyRootElem();
    	// Document elements of the ProvideAndRegister body. When there is only one, the body is
    	// left as it is.
    	nl = bodyRootElem.getElementsByTagNameNS("urn:ihe:iti:xds-b:2007", "Document"); // Document in RQ body
    	remove = new ArrayList<Node>();
    	if(nl.getLength() > 1){
        	for(int i=0;i< nl.getLength();i++){
        		String id = ((Element)nl.item(i)).getAttribute("id");
                if(id.equals(xdsDoc.getId().toString())){
                	trans.stl().debug("remove <XACML> Document with id:"+id);
                	NodeList nlI = ((Element)nl.item(i)).getElementsByTagNameNS("http://www.w3.org/2004/08/xop/include", "Include");
                	String href = ((Element)nlI.item(0)).getAttribute("href");
                	// The xop Include href carries the attachment's content ID with a "cid:"
                	// scheme and URL escaping. Both are undone so it can be compared with the
                	// attachment's bracketed Content-Id.
                	if(href.startsWith("cid:")) href = href.substring(4);
                	trans.stl().debug("href for doc is:"+href);
                	
                	href = URLDecoder.decode(href);
                	trans.stl().debug("href for doc decoded is:"+href);
                	Iterator<AttachmentPart> itAttach = trans.data().soapRqMessage().getAttachments();
                	while(itAttach.hasNext()){
                		AttachmentPart usedAttachPart = itAttach.next();
                		trans.stl().debug("check attachment :"+usedAttachPart.getContentId());
                		// SOAP Content-Id values are wrapped in angle brackets. For example, href
                		// "cid:a%40b" decodes to "a@b" and matches the Content-Id "<a@b>".
                		if(usedAttachPart.getContentId().equals("<"+href+">")){
                			trans.stl().debug("remove attachment :"+usedAttachPart.getContentId());
                			// Removed through the attachment iterator while scanning, so no second
                			// pass over the attachments is needed.
                			itAttach.remove();
                		}
                	}

                	remove.add(nl.item(i));
                }
        	}
    	}
    	
    	// remove XACML registry metadata
    	trans.stl().debug("remove XACML metadata :"+xdsDoc.getId());
    	// Searches the RegistryObjectList that contains the document's ExtrinsicObject for
    	// Classifications whose classifiedObject is this document's ID.
    	nl = ((Element)xdsDoc.getXmlRef().getParentNode()).getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "Classification"); // Classification in RegObjList
    	if(nl != null){
        	for(int i=0;i< nl.getLength();i++){
        		String idc = ((Element)nl.item(i)).getAttribute("classifiedObject")+"";
                if(idc.equals(xdsDoc.getId().toString())){
                	trans.stl().debug("remove classification with classifiedObject :"+idc);
                	remove.add(nl.item(i));
                }
        	}
    	}
    	
    	// All DOM removals are deferred until now because the NodeLists scanned above are live.
    	for(Node n : remove){
    		n.getParentNode().removeChild(n);
    	}
    	// The parsed XdsDoc object is dropped as well, after its XML references were cleared.
    	xdsDoc.remove(true);
    	
    	// remove assoc for metadata doc
        List<XdsAssoc> assocs = trans.submitRequestParser().getAssocs();
        for(XdsAssoc assoc : assocs){
        	// Every association whose target is the removed document is dropped. The parser is
        	// rebuilt after each removal so that it matches the changed request.
        	String target = (String) XdsAssoc.T_TARGET_OBJECT.read(assoc, true).toString();
	        if(target.equals(xdsDoc.getId().toString())){
	        	trans.stl().debug("remove assoc '"+assoc.getId()+"' for XACML metadata target :"+xdsDoc.getId());
	        	assoc.remove(true);
	        	trans.renewSubmitRqParser(); // renew the parser after modification of the request
	        }
        }
	}
	
	private Element createEmptyHCPList(XdsTransactionInstance trans,Element existingUseCasePolicy,String orgIDSAML,Code useCase) throws SException{
		// read the permit HCP template
        Element hcpList = readPolicyTemplate(trans, permitHCPTemplateFile(trans, useCase));
        // A template whose root local name contains "PolicySet" gets a PolicySetId, and every
        // nested Policy gets a new PolicyId. Otherwise the root itself is a Policy and gets a
        // PolicyId. Either root ID starts with hcpPolicyPrefix, so later lookups find the list.
        if(hcpList.getLocalName().indexOf("PolicySet") != -1){ // is a PolicySet
            hcpList.setAttribute("PolicySetId",hcpPolicyPrefix+OIDFactory.getInstance().newOID());
            NodeList nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Policy");
            for(int i=0;i<nl.getLength();i++){
            	((Element)nl.item(i)).setAttribute("PolicyId", "urn:"+OIDFactory.getInstance().newOID());
            }
        }else{
            hcpList.setAttribute("PolicyId",hcpPolicyPrefix+OIDFactory.getInstance().newOID());
        }
        
        hcpList = (Element) policy.getOwnerDocument().importNode(hcpList, true);
        Element obligations = null;
		try{
			 // Used only as an insertion point; a missing Obligations element simply means the
			 // list is appended.
			 obligations = STLSoapUtil.getSingleElem("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Obligations", existingUseCasePolicy, false, false);
		}catch(Exception e){
			throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet, e.getMessage(), buildPath, e);
		}
        // XACML 2.0 requires Obligations to be the last child, so the list is placed before them.
        if(obligations != null)
            hcpList = (Element) existingUseCasePolicy.insertBefore(hcpList,obligations);        
        else
            hcpList = (Element) existingUseCasePolicy.appendChild(hcpList);
        
        // A template without a Rule is rejected after the list has already been inserted into the
        // use case policy.
        NodeList nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "Rule"); 
        if(nl.getLength() == 0){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"no Rule found in permitHCPTemplate",buildPath);
        }
        for(int i=0;i<nl.getLength();i++){
        	((Element)nl.item(i)).setAttribute("RuleId", "urn:"+OIDFactory.getInstance().newOID()); // add new permit RuleID
        }

        // At least one AttributeValue is required, because the first one is either set to the
        // sender's org ID or removed.
        nl = hcpList.getElementsByTagNameNS("urn:oasis:names:tc:xacml:2.0:policy:schema:os", "AttributeValue");
        if(nl.getLength() == 0){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,"no AttributeValue found in permitHCPTemplate",buildPath);
        }
        
        // set the SENDING HCP for permission
        if(orgIDSAML != null) ((Element)nl.item(0)).setTextContent(orgIDSAML); else nl.item(0).getParentNode().removeChild(nl.item(0));
		// Returns the inserted live node, so callers edit the tree directly.
		return hcpList;
	}
    
    /**
     * @return the PolicySetId of the PolicySet
     */
    public String policySetID(){
    	// Returns the current root ID, which the editing methods have replaced with a new OID.
    	return this.policy.getAttribute("PolicySetId");
    }

	public XdsDoc addXACMLMetadata(XdsTransactionInstance trans, PapXACMLCreationUtil xacmlPolicy, XdsSubmitRqParser receivedBPPCs, SubmissionSetMetadata ssm) throws SException {
		// The parser argument is always replaced by the transaction's current parser, so the value
		// passed in is ignored.
		receivedBPPCs = trans.submitRequestParser(); // use the current parser of the transaction
        
		// Serializes and validates the policy passed in, not necessarily this instance, and uses
		// those bytes as the attachment content.
		byte[] xacmlDoc = xacmlPolicy.checkXACMLPolicyIsValide(trans, xacmlPolicy);  		
        
		// The BPPC document provides patient ID, author and codes for the new XACML metadata. The
		// new entries are placed right before it.
		XdsDoc bppc = this.getBPPC(receivedBPPCs);
		
		//generate metadata
        DocumentMetadata dm = xacmlPolicyMetadata("policy created by SpiritACS/PAP", bppc, trans.stl(), xacmlPolicy);
        SourceDocumentItem sd = new SourceDocument(xacmlDoc,dm);
        MetadataCreator mc = new MetadataCreator(sd,ssm,null);
        // Builds ebRIM metadata for one source document in the given submission set, then turns it
        // into a v3 request DOM.
        Element xacmlMetadata = mc.create().getDocumentElement();
        
        RequestDocumentV3 v3_creator = new RequestDocumentV3();
        try{
        	xacmlMetadata = v3_creator.createDocument(xacmlMetadata.getOwnerDocument()).getDocumentElement();
			
		}catch(ParserConfigurationException e){
			throw new SException(SExceptionInfoXDS.UnableToSerializeXML, "metadata : "+e.getMessage(), "XdsDoc.clone", e);
		}
        
        // Parses the generated request to get the single new XdsDoc. Its XML reference is then
        // moved into the live request.
        XdsDoc newDoc = (XdsDoc) trans.newSubmitRqParser(xacmlMetadata).getDocs().get(0);
        
        xacmlMetadata = newDoc.getXmlRef();
        
        XdsDoc oldDoc = bppc;

        // insert the new document metadata in the submissionRQ
    	trans.stl().trace("set insert new XDS metadata to submit RegistryObjectList");
		try{
			xacmlMetadata = (Element) oldDoc.getXmlRef().getOwnerDocument().importNode(xacmlMetadata, true);
			
		}catch(Exception e){
			throw new SException(SExceptionInfoXDS.UnableToSerializeXML, "metadata : "+e.getMessage(), "XdsDoc.clone", e);
		}
    	// Inserted before the BPPC ExtrinsicObject and re-pointed with setXmlRef, so newDoc refers
    	// to the node inside the request.
    	xacmlMetadata = (Element)oldDoc.getXmlRef().getParentNode().insertBefore(xacmlMetadata,oldDoc.getXmlRef());
    	newDoc.setXmlRef(xacmlMetadata);
		
        // clone hasMember assoc in the submission
    	trans.stl().trace("clone existing hasMember assoc");
    	// Copies the first HasMember association. The copy gets a new "as:" plus UUID id and
    	// targets the new document, so the submission set also contains it.
    	Element assoc = ((XdsAssoc)receivedBPPCs.getAssocWithType("HasMember", null, null).get(0)).getXmlRef();
        Element newAssoc = (Element) oldDoc.getXmlRef().getOwnerDocument().importNode(assoc,true);      
        newAssoc.setAttribute("id", "as:"+UUID.randomUUID().toString());
        newAssoc.setAttribute("targetObject", newDoc.getId().toString());
    	trans.stl().trace("set insert new ASSOC to submit RegistryObjectList - id:"+newAssoc.getAttribute("id")+", targetObject :"+newAssoc.getAttribute("targetObject"));
        oldDoc.getXmlRef().getParentNode().insertBefore(newAssoc,assoc);
        
    	//attachments
        AttachmentPart attach = trans.data().soapRqMessage().createAttachmentPart(new DataHandler( new ByteArrayDataSource(xacmlDoc,"text/xml")));
        // The Content-Id is the document ID in angle brackets, which matches the "cid:" href set
        // on the Include element below.
        attach.setContentId("<"+newDoc.getId().toString()+">");
        trans.data().soapRqMessage().addAttachmentPart(attach);
    	trans.stl().trace("added new xacmlDoc as attachment to SOAP message with contentId :"+attach.getContentId());

    	//document reference
		Element bodyRootElem;
		Element oldDocRef;
		Element newDocRef;
		Element docInclude;
		try{
			bodyRootElem = STLSoapUtil.getSingleBodyRootElem(trans.data().soapRqMessage(),true);
			// The request body must hold exactly one Document element at this point, and it is
			// cloned as the reference for the new one. Any lookup failure is reported as
			// UnableToReadBPPCServiceEvent.
			oldDocRef = STLSoapUtil.getSingleElem("urn:ihe:iti:xds-b:2007","Document", bodyRootElem, true,true);
			newDocRef = (Element) oldDoc.getXmlRef().getOwnerDocument().importNode(oldDocRef,true);
			docInclude = STLSoapUtil.getSingleElem("http://www.w3.org/2004/08/xop/include","Include", newDocRef, true,true);   
		}catch(Exception e){
			throw new SException(SExceptionInfoXDS.UnableToReadBPPCServiceEvent,"serviceEnvents is null",handler.buildCfgHierarchyInfo(),e);
		}
        newDocRef.setAttribute("id",newDoc.getId().toString());
        docInclude.setAttribute("href", "cid:"+newDoc.getId().toString());

    	trans.stl().trace("added new Document reference with id:"+newDocRef.getAttribute("id")+", Include@href:"+docInclude.getAttribute("href")+" to the ProvideAndRegisterDocumentSetRequest");
        
        
        // The new Document reference goes before the existing one, the same order as the metadata
        // and association above.
        bodyRootElem.insertBefore(newDocRef,oldDocRef);
        
    	trans.stl().trace("renewSubmitRqParser");
        // The parser is rebuilt so that its documents and associations include the inserted
        // entries.
        trans.renewSubmitRqParser(); // renew docs element in parser after modification of the input
        return newDoc;
	}	
	
	public XdsDoc getBPPC(XdsSubmitRqParser receivedBPPCs) throws SException {
    	// Documents are checked in parser order, and each event code is looked up as a configured
    	// code by node representation and first scheme.
    	for(XdsDoc doc : receivedBPPCs.getDocs()){
	        XdsValueClassificationList eventCodes = XdsDoc.T_EventCode.read(doc, true);
	        for(XdsValueClassification ec : (ArrayList<XdsValueClassification>) (ArrayList) eventCodes.value()){ 
	            // A document is returned as soon as any one of its event codes has isXACML unset
	            // or false. A document with mixed codes is therefore treated as a BPPC.
	            if(!xacmlHandler.codeNN(ec.getNodeRepresentation(), (String) ec.getSchemas().get(0), receivedBPPCs.stl()).getAttrValBool("isXACML", false))
	                return doc; 
	        }    		
    	}
        // Reached when every event code of every document is marked isXACML, including the case of
        // no documents at all.
        throw new SException(SExceptionInfoXDS.NoBPPCAttachmentFound,"did not find any BPPC with flag isXACML=false",handler.buildCfgHierarchyInfo());
	}
	
    /* check if xacml document is valide */
    public byte[] checkXACMLPolicyIsValide(XdsTransactionInstance trans, PapXACMLCreationUtil xacmlPolicy) throws SException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        // get XACMLDocument
        try{
            // Serializes the root of the instance passed in. An I/O failure is reported as an
            // invalid policy set.
            new XmlSerializer().serialize(xacmlPolicy.policySet(), out);
        }catch(IOException e){
            throw new SException(SExceptionInfoPAP.InvalidXACMLPolicySet,e.getMessage(),trans.actHandlerExecuted().buildCfgHierarchyInfo(),e);
        }
        byte[] xacmlToStore = out.toByteArray();

		// log xacmlDocument
		trans.stl().trace(new STLContentByteArray(xacmlToStore,"XACMLPolicyToStore"));

		// check if xacml doc is valide
    	trans.stl().startPart(getClass(), "testDeployPolicy");
		try{
	        EnforceUtil util = new EnforceUtil(this.enforceDocCfg, trans.stl());
	        util.policy(xacmlPolicy.policySet(), trans.stl());
        	trans.stl().debug(xacmlPolicy.policySetID()+" PolicySet is valide");
	        
		}finally{
			trans.stl().stopActPart();
		}
		// Returns the bytes serialized before validation, which become the attachment and its
		// metadata source.
		return xacmlToStore;
    }

	private DocumentMetadata xacmlPolicyMetadata(String comment, XdsDoc docs, STL stl,PapXACMLCreationUtil xacml) throws SException{

        DocumentMetadata meta = new DocumentMetadata();
        // Each call gives the XACML document a new urn:uuid entry ID. Its uniqueId is the policy
        // set's current ID.
        meta.setUUID("urn:uuid:" + UUID.randomUUID().toString());
        // The BPPC patient ID is used both as the patient ID and as the source record target.
        meta.setPatientID((String)XdsDoc.T_PatId.read(docs,true).value());
        meta.setSourceRecordTargetID((String)XdsDoc.T_PatId.read(docs,true).value());
        stl.trace("add patientID '"+meta.getPatientID()+"' from document");
        meta.setCreationTime(Calendar.getInstance());
        meta.setServiceStartTime(Calendar.getInstance());
        meta.setUniqueID(xacml.policySetID());
        // Name and description can be configured. Otherwise both fall back to the comment passed
        // in.
        meta.setDescription(handler.getAttrVal("xacmlDescription", comment));
        meta.setName(handler.getAttrVal("xacmlName", comment));

        // author
        List<String> author = new ArrayList<String>();
        String authorCfg = handler.getAttrVal("xacmlAuthor");
        // A configured xacmlAuthor overrides the first author institution of the BPPC.
        author.add(authorCfg != null ? authorCfg : (String) ((List) XdsDoc.T_AuthorInstitution.read(docs,true).value()).get(0));

        meta.setAuthor(new ArrayList<AuthorMetadata>());
        meta.getAuthor().add(new AuthorMetadata(author,null,null));
        stl.trace("add author '"+author+"' from document");
        
        // Mimetype
        meta.setMimeType(new MimeType("text/xml", "text/xml"));
        
        // language code
        meta.setLanguageCode(handler.getAttrVal("xacmlLangCode","de"));
        
        
        // confidentiality, classCode, formatCode, typeCode, practice setting, healthcare facility
        try{
			// confidentiality code
			meta.addConfidentialityCode(createClassification((XdsValueClassification) ((ArrayList) XdsDoc.T_ConfidentialityCode.read(docs,true).value()).get(0),"xacmlConfCode"));
			
			// classCode
			meta.setClassCode(createClassification(XdsDoc.T_ClassCode.read(docs,true),"xacmlClassCode"));
			
			// formatCode
			meta.setFormatCode(createClassification(XdsDoc.T_FormatCode.read(docs,true),"xacmlFormatCode"));
			
			// typeCode
			meta.setTypeCode(createClassification(XdsDoc.T_TypeCode.read(docs,true),"xacmlTypeCode"));
			
			// practice settings
			meta.setPracticeSettingCode(createClassification(XdsDoc.T_PracticeSettingCode.read(docs,true),"xacmlPracticeSettingCode"));
			
			// facility code
			meta.setHealthcareFacilityCode(createClassification(XdsDoc.T_HealthcareFacilityTypeCode.read(docs,true),"xacmlHealthcareFacilityTypeCode"));

			// add the XACML policy code as event code
			meta.addEventCode(new IHEClassification(xacmlPolicyCode.getCode(), xacmlPolicyCode.getDisplay(), xacmlPolicyCode.getCodingScheme()));
			
		}catch(Exception e1){
			// Any failure while reading BPPC attributes or building codes, including a null policy
			// code, becomes UnableToReadMetadataAttribute.
			throw new SException(SExceptionInfoXDS.UnableToReadMetadataAttribute,e1.getMessage(),handler.buildCfgHierarchyInfo(),e1);
		}
		
        return meta;
    }
	
	private IHEClassification createClassification(XdsValueClassification c,String what) throws SException{
		// A configured code for the key replaces the BPPC value. It then also needs the key with
		// "Display" and "Schema" appended, for example xacmlClassCodeDisplay and
		// xacmlClassCodeSchema.
		String code = handler.getAttrVal(what);
		if(code != null){
			try{
				return new IHEClassification(code, handler.getAttrValNotNull(what+"Display"), handler.getAttrValNotNull(what+"Schema"));
			}catch(CodeSystemException e){
				throw new SException(SExceptionInfoPAP.UnableToAccessConfigEntry,e.getMessage(),handler.buildCfgHierarchyInfo(), e);
			}
		} else{
			// Without an override, the BPPC classification's code, display value and schemes are
			// copied.
			return new IHEClassification(c.getNodeRepresentation(),c.getValue(),c.getSchemas());
		}
	}

    public static Element readPolicyTemplate(XdsTransactionInstance trans,String file) throws SException{
    	try{
	    	// Templates are read from the service's core config folder under PAP/templates, using
	    	// the platform file separator.
	    	File f = trans.service().cfgFileCore("PAP"+File.separatorChar+"templates"+File.separatorChar+file);
	    	if(!f.exists()) throw new FileNotFoundException(f.getAbsolutePath());
	        // Each call parses a new document, so callers must import the returned element before
	        // inserting it into the policy tree.
	        Element elem = new XmlReader().read(f).getDocumentElement();
	        return elem;
    	}catch(Exception e){
    		// Both a missing file and a parse error become UnableToReadXACMLElement, with the
    		// executing handler's config path.
    		throw new SException(SExceptionInfoPAP.UnableToReadXACMLElement,e.getMessage(),trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
    	}
    }
    
    public static void main(String[] args){
    	// Prints a sample Include href URL-decoded and then encoded again, the same decoding that
    	// setHcpPermitListToUseCase uses to match attachment content IDs.
    	String href = "cid:bb0b5d41-1531-4aff-954e-49c9546e76a1-12@urn%3Aihe%3Aiti%3Axds-b%3A2007";
    	String href1 = URLDecoder.decode(href); 
    	System.out.println(href1);
    	System.out.println(URLEncoder.encode(href1));
    }
}

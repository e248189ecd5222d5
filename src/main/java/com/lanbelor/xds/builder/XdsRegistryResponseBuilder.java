/*
 * Builds the ebXML registry response body of an XDS SOAP reply, either for a query or as a plain
 * status/error reply. createRoot finds or creates the response root element, reusing the body of a
 * SOAP response message already held by the transaction or else starting a new DOM document. For
 * queries, createQueryResponse deep-copies the parsed documents, submission sets, folders,
 * associations and classifications into a RegistryObjectList. Statuses passed to addStatus are
 * merged into one status attribute by toggleStatus, and transaction exceptions become
 * RegistryError entries placed before the object list. The root, the SOAP message and the object
 * list are cached in fields, so one instance serves one response and later calls reuse the earlier
 * results.
 */
package com.lanbelor.xds.builder;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.SUtil;
import com.lanbelor.soap.SoapMessageCreator;
import com.lanbelor.soap.io.SoapEndpoint;
import com.lanbelor.soap.parameter.SoapAttachment;
import com.lanbelor.soap.parameter.SoapParameter;
import com.lanbelor.susi.soap.SusiSoapAction;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapUtil;
import com.lanbelor.xds.parser.XdsStatusParser.XdsRspStatus;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsAssoc;
import com.lanbelor.xds.parser.obj.XdsAssocs;
import com.lanbelor.xds.parser.obj.XdsClassification;
import com.lanbelor.xds.parser.obj.XdsClassifications;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.XdsFolder;
import com.lanbelor.xds.parser.obj.XdsFolders;
import com.lanbelor.xds.parser.obj.XdsSubSet;
import com.lanbelor.xds.parser.obj.XdsSubSets;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XdsRegistryResponseBuilder { 

	/**
	 * Once set, createSoap returns this message as it is and builds no new one.
	 */
	private SOAPMessage rsp = null;
	private DocumentBuilderFactory docFac = null;
	/**
	 * Document element of the response body; once non-null, createRoot returns it at once and
	 * skips its retrieve and query setup.
	 */
	private Element root = null;
	/**
	 * Element that receives the status attribute and the RegistryErrorList; createRoot sets it to
	 * root itself, or to a nested RegistryResponse for retrieve actions.
	 */
	private Element registryRsp = null;
	/**
	 * Null until checkAddRegObjList runs; the error list is inserted before it, and DOM
	 * insertBefore with a null reference appends at the end.
	 */
	private Element registryObjectList = null;
	/**
	 * Filled through addStatus and merged by currentStatus; an empty list yields Failed.
	 */
	private List<XdsRspStatus> usedStatus = new ArrayList<XdsRspStatus>();
	/**
	 * Read by toggleStatus to turn an all-Failed status into PartialSuccess when the query still
	 * returned objects.
	 */
	private boolean hasResult = false;
	
	public XdsRegistryResponseBuilder()
	{
		
	}
	/**
	 * The element given here is replaced when createRoot runs, because createRoot always reassigns
	 * registryRsp.
	 */
	public XdsRegistryResponseBuilder(Element registryRsp)
	{
		this.registryRsp = registryRsp;
	}
	
	/**
	 * adds a status to a global list of all used status infos within on response processing
	 */
	public void addStatus(XdsRspStatus status)
	{
		this.usedStatus.add(status);
	}
	/**
	 * sets the response for a query and creates a new SOAP response message
	 */
	public SOAPMessage createQueryResponse(XdsSubmitRqQueryRspParser parser, XdsTransactionInstance trans) throws SException
	{
		trans.stl().startPart(this.getClass(), "createResponse");
		// Must be set before createXdsRegistryErrorElem runs below, because toggleStatus reads it
		// there.
		this.hasResult = parser.resultFound();
		
		trans.stl().debug("parser.hasResult +"+this.hasResult);
		//create right namespace element
		createXdsRegistryErrorElem(trans);
		
		XdsDocs docs = parser.getDocs();
		trans.stl().debug("add '"+docs.size()+"' docs");
		//check for xmlns="urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0" and in addition 'urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0'
		if(this.registryObjectList==null)
		{
			// Fallback for when createRoot did not add a list because the action is not a query;
			// the list goes under root, not under registryRsp.
			checkAddRegObjList(root);
		}
		
		//add all docs
		for (XdsDoc doc : docs) 
		{
			// importNode makes a deep copy owned by the response document; appending a node from
			// the parser's document directly would raise a DOM wrong-document error. Object kinds
			// are appended in a fixed order: docs, submission sets, folders, associations,
			// classifications.
			registryObjectList.appendChild(root.getOwnerDocument().importNode(doc.getXmlRef(), true));
		}
		
		//add all subs
		XdsSubSets subs = parser.getSubSets();
		trans.stl().debug("add '"+subs.size()+"' subSets");
		for (XdsSubSet sub : subs) 
		{
			registryObjectList.appendChild(root.getOwnerDocument().importNode(sub.getXmlRef(), true));
		}
		
		//add all folders
		XdsFolders folders = parser.getFodlers();
		trans.stl().debug("add '"+folders.size()+"' folders");
		for (XdsFolder folder : folders) 
		{
			registryObjectList.appendChild(root.getOwnerDocument().importNode(folder.getXmlRef(), true));
		}
		
		//add all assocs
		XdsAssocs assocs = parser.getAssocs();
		trans.stl().debug("add '"+assocs.size()+"' assocs");
		for (XdsAssoc assoc :  assocs) 
		{
			registryObjectList.appendChild(root.getOwnerDocument().importNode(assoc.getXmlRef(), true));
		}
		
		//add all cls
		XdsClassifications cls = parser.getClassifications();
		trans.stl().debug("add '"+cls.size()+"' classifications");
		for (XdsClassification cl :  cls) 
		{
			registryObjectList.appendChild(root.getOwnerDocument().importNode(cl.getXmlRef(), true));
		}
		
		
		//prevent second processing of the exceptions
		trans.exceptions().clear();
		// By this point the error list has already been written by createXdsRegistryErrorElem, so
		// clearing both lists cannot drop errors from this response.
		trans.partialExceptions().clear();
		trans.stl().stopActPart();
		
		// If createRoot took the transaction's SOAP response message, createSoap returns that
		// cached message, whose body holds the nodes added above; otherwise a new message wraps
		// root's document.
		return createSoap(trans);
		
	}
	
	/**
	 * uses the existing RegistryObjectList below the parent or appends a new one
	 */
	private void checkAddRegObjList(Element parent)
	{
		// Searches all descendants, not just direct children, and takes the first match.
		NodeList nl = parent.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
		if(nl!=null && nl.getLength()>0)
		{
			this.registryObjectList = (Element)nl.item(0);
		}
		else
		{
			this.registryObjectList = parent.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0", "RegistryObjectList");
			// The result is also stored in the registryObjectList field, which later insertions
			// and appends rely on.
			parent.appendChild(this.registryObjectList);
		}
	}
	
	/**
	 * Sets status and errors on the response element, then wraps it; the returned field is the
	 * same message createSoap returns.
	 */
	public SOAPMessage createXdsRegistryErrorSoap(XdsTransactionInstance trans) throws SException
	{
		trans.stl().trace("start to createXDSErrorRsp");
		
		createXdsRegistryErrorElem(trans);
		
		createSoap(trans);
	   	return this.rsp;
	}
	
	/**
	 * Sets the status attribute even when there are no exceptions; returns root, which differs
	 * from registryRsp for retrieve actions.
	 */
	public Element createXdsRegistryErrorElem(XdsTransactionInstance trans) throws SException 
	{
		try 
		{
			createRoot(trans);
			
			//do I have exceptions to integrate
			if(trans.hasExceptions() || trans.hasPartialExceptions())
			{
				Element error = createRegistryErrorList(trans);
				
				if(trans.isQueryAction())
				{
					// Makes sure the object list exists so the error list lands before it instead
					// of after the query results.
					checkAddRegObjList(this.registryRsp);
				}
				// add error list to the registry response element
				this.registryRsp.insertBefore(error, this.registryObjectList);
				
			}

			toggleStatus(trans); 
			
		} catch (DOMException e) 
		{
			throw new SException(SExceptionInfoXDS.UnableToCreateSuccessRegistryResponse, e.getMessage(), XdsRegistryResponseBuilder.class.getSimpleName(), e);
		}
		return root;
	}
	
	/**
	 * Builds a new standalone document with a Success status on each call, apart from root and
	 * registryRsp. For queries, checkAddRegObjList also points the registryObjectList field at the
	 * list inside this new document.
	 */
	public Element createXdsRegistrySuccessElem(XdsTransactionInstance trans) throws SException
	{
		if(this.docFac==null)
		{
			this.docFac = DocumentBuilderFactory.newInstance();
		}
		
		SusiSoapAction action = trans.data().soapAction();
		Document doc = null;
		try 
			{
				// The namespace and root element name come from the SOAP action's response
				// settings; no doctype is given.
				doc = this.docFac.newDocumentBuilder().getDOMImplementation().createDocument(action.rspNSNotNull(), action.rspRootElemNotNull(), null);	 
			} 
			catch (DOMException e) 
			{
				throw new SException(SExceptionInfoXDS.UnableToCreateSuccessRegistryResponse, e.getMessage(), XdsRegistryResponseBuilder.class.getSimpleName(), e);
			} catch (ParserConfigurationException e) 
			{
				throw new SException(SExceptionInfoXDS.UnableToCreateSuccessRegistryResponse, e.getMessage(), XdsRegistryResponseBuilder.class.getSimpleName(), e);
			} catch (CodeSystemException e) {
				throw new SException(SExceptionInfoXDS.UnableToCreateSuccessRegistryResponse, e.getMessage(), XdsRegistryResponseBuilder.class.getSimpleName(), e);
			}
		Element rspElement = doc.getDocumentElement();
		rspElement.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		
		if(trans.isQueryAction())
		{
			checkAddRegObjList(rspElement);
		}
		
		return rspElement;
		
	}
	
	/**
	 * Reuses a RegistryErrorList already under registryRsp, or creates a detached one that the
	 * caller must insert. Errors from the full and partial exception lists are merged, and repeats
	 * are skipped.
	 */
	protected Element createRegistryErrorList(XdsTransactionInstance trans)
	{
		Element regErrorList = null;
		NodeList nl = this.registryRsp.getElementsByTagNameNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
		if(nl!=null && nl.getLength()>0)
		{
			regErrorList = (Element)nl.item(0);
		}
		else
		{
			regErrorList = this.registryRsp.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryErrorList");
		}
		
		
		List<SException>errors = new ArrayList<SException>();
		errors.addAll(trans.exceptionsToExternal());
		errors.addAll(trans.partialExceptionsToExternal());
		
		HashMap<String, Object> mapErrors = new HashMap<String, Object>();
		
		trans.stl().debug("start to create XDS RegistryErrorList - having :"+errors.size()+" exceptions");
		for (SException e : errors) 
		{
			String key = e.toString();
			// The map serves only as a set of seen keys; its values stay null. Two exceptions with
			// equal toString output produce one RegistryError.
			if(mapErrors.containsKey(key))continue; 
			
			String severityType = null;
			//create severity
			if(e.getInfo().getLevel().value()>=STLLevel.INFO.value())
			{
				severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Info";
			}
			else if(e.getInfo().getLevel().value()>=STLLevel.WARN.value())
			{
				severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warning";
			}
			else
			{
				severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";
			}
			mapErrors.put(key, null);
			
			Element regError = this.registryRsp.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryError");
			// The info text plus, when the exception has its own text, that text in square
			// brackets.
			regError.setAttribute("codeContext", e.getInfo().getText()+(e.getText()!=null?" ["+e.getText()+"]":""));
			regError.setAttribute("errorCode", e.getInfo().getCode());
			regError.setAttribute("severity", severityType);
			
			// The stack trace is added only when both the service flag and the XDS flag allow it;
			// otherwise location holds the host, the request URI and the exception location.
			if(trans.service().returnInternalExceptionInfo() && trans.serviceXds().addStackTraceToRegistryError())
			{
				regError.setAttribute("location", trans.stl().getRspHost().getHostName()+" "+trans.data().httpRq().getRequestURI()+" ["+e.getLocation()+"] \n"+SUtil.stacktraceToString(e));
			}
			else
			{
				regError.setAttribute("location", trans.stl().getRspHost().getHostName()+" "+trans.data().httpRq().getRequestURI()+" ["+e.getLocation()+"]");
			}
			regErrorList.appendChild(regError);
		}
			
		return regErrorList;
	}
	
	/**
	 * Compares with at most rather than at least: a value up to INFO's gives Info, up to WARN's
	 * gives Warning, and anything higher gives Error.
	 */
	public String getXDSSevertyForLevel(STLLevel level)
	{
		String severityType = null;
		//create severity
		if(level.value()<=STLLevel.INFO.value())
		{
			severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Info";
		}
		else if(level.value()<=STLLevel.WARN.value())
		{
			severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Warning";
		}
		else
		{
			severityType = "urn:oasis:names:tc:ebxml-regrep:ErrorSeverityType:Error";
		}
		return severityType;
	}
	
	private Element createRoot(XdsTransactionInstance trans) throws SException
	{
		try {
			SusiSoapAction action = trans.data().soapAction();
			if(this.root!=null) return this.root;
			//check for existing SOAPMesage
			if(this.rsp==null && trans.data().soapRspMessage()!=null)
			{
				// rsp keeps the transaction's message; if root is still null after this, the block
				// below creates a fresh document instead.
				this.rsp = trans.data().soapRspMessage();
				this.root = STLSoapUtil.getSingleBodyRootElem(trans.data().soapRspMessage().getSOAPBody(), false);
			}
			
			//creates a new doc
			if(this.root==null)
			{
				if(this.docFac==null)
				{
					this.docFac = DocumentBuilderFactory.newInstance();
				}
				
				Document doc = this.docFac.newDocumentBuilder().getDOMImplementation().createDocument(action.rspNSNotNull(), action.rspRootElemNotNull(), null);
				this.root = doc.getDocumentElement();
			}
			
			if(trans.isRetrieveAction())
			{
				
				// For retrieve actions the status and errors belong on a RegistryResponse under
				// root; one is appended if none is found.
				Element elem = STLSoapUtil.getSingleElem("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse", this.root, true, false);
				if(elem==null)
				{
					elem = this.root.getOwnerDocument().createElementNS("urn:oasis:names:tc:ebxml-regrep:xsd:rs:3.0", "RegistryResponse");
					this.root.appendChild(elem);
				}
				this.registryRsp = elem;
			}
			else
			{
				// For other actions the root element itself carries status and errors, and queries
				// also get their object list here.
				this.registryRsp = this.root;
				
				if(trans.isQueryAction())
				{
					checkAddRegObjList(this.registryRsp);
				}
			}
		} catch (Exception e) 
		{
			// Any failure, including one from the SOAP helpers, is rethrown as an SException
			// carrying the transaction location.
			throw new SException(SExceptionInfoXDS.UnableToCreateXDSRegistryErrorRsp, e.getMessage(), trans.location(), e);
		} 
		
		
		
		return this.root;
	}
	
	/**
	 * sets the status attribute of the registry response according to the collected status infos
	 */
	private void toggleStatus(XdsTransactionInstance trans) throws SException
	{
		
		// Maps the merged status to its URN; Failed stays Failure only when the query found
		// nothing.
		XdsRspStatus status = currentStatus(trans.stl());
		
		// handle "partial success" with RegistryErrorRsp element
		if(status.equals(XdsRspStatus.PartialSuccess))
		{
			trans.stl().debug("do have failed and success responses - use 'status partial success'");
			this.registryRsp.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");
		}
		else if(status.equals(XdsRspStatus.Failed))	
		{
			trans.stl().debug("do have failed response only - use 'status failure'");
			if(hasResult)
			{
				trans.stl().warn("having only Failed XDS responses but result found ? - maybe RSP GW or Registry returned result with Failed status ? - use Partial_Success");
				this.registryRsp.setAttribute("status", "urn:ihe:iti:2007:ResponseStatusType:PartialSuccess");
			}
			else
			{
				this.registryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Failure");
			}
		}
		else if(status.equals(XdsRspStatus.Success))	
		{
			trans.stl().debug("do have success response only - use 'status success'");
			this.registryRsp.setAttribute("status", "urn:oasis:names:tc:ebxml-regrep:ResponseStatusType:Success");
		}
		else
		{
			// Unchecked, so it is not wrapped as an SException; reached only by a status value
			// other than the three handled.
			throw new RuntimeException("Unknown status :"+status);
		}
		
	}
	/**
	 * combines all used status infos into one status - mixed status infos result in PartialSuccess
	 */
	private XdsRspStatus currentStatus(STL stl) throws SException 
	{
		// Folds the list into one value: [Success, Success] gives Success, [Success, Failed] gives
		// PartialSuccess in either order, [Failed] gives Failed, and any PartialSuccess in the
		// list makes the result PartialSuccess.
		XdsRspStatus s = null;
		for (XdsRspStatus status : this.usedStatus) 
		{
			stl.trace("have XdsRspStatus "+status);
			if(s==null)
			{
				s = status;
			}
			else
			{
				if(status.equals(XdsRspStatus.Success) && !s.equals(XdsRspStatus.Success))
				{
					stl.trace("have SUCCESS and NOT SUCCESS '"+s+"' XdsRspStatus set to PartialSuccess");
					s = XdsRspStatus.PartialSuccess;
				}
				else if(status.equals(XdsRspStatus.Failed) && !s.equals(XdsRspStatus.Failed))
				{
					stl.trace("have FAILED and NOT FAILED '"+s+"' XdsRspStatus set to PartialSuccess");
					s = XdsRspStatus.PartialSuccess;
				}
				else if(status.equals(XdsRspStatus.PartialSuccess))
				{
					s = XdsRspStatus.PartialSuccess;
				}
			}
		}
		if(s==null)
		{
			stl.warn("addStatus was not called in "+XdsRegistryResponseBuilder.class.getSimpleName()+" - use XdsRspStatus.Failed");
			s =  XdsRspStatus.Failed;
		}
		return s;
	}
	
	private SOAPMessage createSoap(XdsTransactionInstance trans) throws SException 	
	{
		try 
		
		{
			// A cached message is returned unchanged, so a second call never rebuilds it.
			if(this.rsp!=null)
			{
				return this.rsp;
			}
			
			//check for existing SOAPMesage
			if(this.rsp==null && trans.data().soapRspMessage()!=null)
			{
				// The transaction's message is used as it is; nothing is wrapped around it.
				this.rsp = trans.data().soapRspMessage();
			}
			else
			{
				trans.stl().info(" *********** createSoap *********** ");
				
				// The endpoint uses the request's remote address, the action is the SOAP action's
				// response action, and the request's message ID is passed on.
				SoapParameter soapParam = new SoapParameter(
						new SoapEndpoint(trans.data().httpRqContent().getRemoteAddr(), "SOAP 1.2 Protocol"),
						trans.data().soapAction().rspAction(), null, trans.data().soapRqContent().getMsgID(), null, null);
				
				if(trans.isMultiplartRequest())
				{
					// Multipart requests get an attachment-capable message with zero attachments;
					// createRoot here returns the cached root if one already exists.
					this.rsp = new SoapMessageCreator().createSoapAttachment(soapParam, createRoot(trans).getOwnerDocument(), new SoapAttachment[0]);
				}
				else
				{
					this.rsp = new SoapMessageCreator().createSoap(soapParam, createRoot(trans).getOwnerDocument());
				}
				
			}
			
		} catch (SOAPException e)
		{
			throw new SException(SExceptionInfoXDS.UnableToCreateXDSRegistryErrorRsp, e.getMessage(), trans.location(), e);
		}
		
		
		return this.rsp;
	}
	
	
	
}

/*
 * For each submitted document whose mime type is application/dicom, reads the DICOM header from
 * its SOAP attachment and writes the values it finds into the document's XDS metadata. The study
 * date/time goes into creationTime and the SOP class into formatCode. The study instance UID goes
 * into the reference id list, and the modality and anatomic region become event codes.
 * executeSubmitRq loops over the documents and saves the request message after each one, while
 * bindDicomMetadata reads the header and uses the two map methods to look codes up in the DCMCodes
 * scheme sets.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.codesystem.model.CSDefinition;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.soap.util.SoapMessagePrinter;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.valueset.model.access.SchemeSetAccess;
import com.lanbelor.valueset.model.interfaces.Code;
import com.lanbelor.valueset.model.interfaces.SchemeSet;
import com.lanbelor.valueset.model.interfaces.SchemeSetDefinition;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueDate;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xds.util.DateFormater;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDDictionary;
import org.dcm4cheri.dict.DictionaryFactoryImpl;

/**
 * Handler to bind dicom data to document and create uuid for later transformation.
 */
public class XdsDicomTransformBindData extends XdsSubmitRqHandler
{

 /** {@inheritDoc}
  * @see com.lanbelor.xds.handler.XdsSubmitRqHandler#executeSubmitRq(com.lanbelor.xds.transaction.XdsTransactionInstance)
  */
 @Override
 protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance transaction) throws SException
 {
  transaction.stl().debug("XdsDicomTransformBindData start to bind dicom data to documents and create uuid for later transformation");
	XdsDocs documents= transaction.submitRequestParser().getDocs();
	
	for (XdsDoc document : documents)
	{
	 // Documents with any other mime type are left untouched; the slot value is cast to String
	 // before the comparison.
	 if (((String)XdsDoc.T_MimeType.read(document, true).value()).equals("application/dicom") ) 
	 {
	    SOAPMessage soapMessage =transaction.data().soapRqMessage();
	    AttachmentPart attachment = document.attachmentForUUID(soapMessage, transaction.stl(), true);
	    bindDicomMetadata(transaction,attachment,document);
	    transaction.stl().debug("Save changes on SoapMessage");
	    try
	    {
	     // saveChanges runs after every DICOM document so that the request message reflects the
	     // edited metadata; a failure here aborts the handler as an UnexpectedError.
	     transaction.data().soapRqMessage().saveChanges();
	    } catch (SOAPException e)
	    {
	     e.printStackTrace();
	     throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
	    }
	 }
	}
    // Printing failures are only written to standard error and, unlike the errors above, do not
    // stop the handler.
    try
	{SoapMessagePrinter.getInstance().printMessage(transaction.data().soapRqMessage(), "XdsDicomTransformUUID");
	} catch (IOException e)
	{
	 e.printStackTrace();
	} catch (SOAPException e)
	{
	 e.printStackTrace();
	}
  return HandlerTerminationCondition.CONTINUE;
  
 }

 /**
  * Reads one attachment's header into a dcm4che Dataset and writes each value it finds into the
  * document; a missing value is only logged, while unreadable content or a missing scheme set ends
  * in an SException.
  */
 private void bindDicomMetadata(XdsTransactionInstance transaction,AttachmentPart attachment, XdsDoc document) throws SException
 {
  
 transaction.stl().debug("Start to bind dicom data");
 DcmObjectFactory dof = DcmObjectFactory.getInstance();
 Dataset dataset = dof.newDataset();
  try
	{
	  // read the header only, stop before the pixel data
	  dataset.readFile(attachment.getRawContent(), FileFormat.DICOM_FILE, Tags.PixelData);
	} catch (IOException e1)
	{
	 e1.printStackTrace();
     throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e1);

	} catch (SOAPException e1)
	{
	 e1.printStackTrace();
     throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e1);
	}
  transaction.stl().debug("Read study StudyDate");
  // StudyDate and StudyTime are combined into one Date; a null result skips the creationTime step
  // entirely.
  Date d = dataset.getDateTime(Tags.StudyDate, Tags.StudyTime);

  if( d != null )
  {
   transaction.stl().debug("Set study date/time "+d);
   XdsValueDate date=  XdsDoc.T_CreationTime.read(document,false);
   // Without an existing creationTime value a new slot is added from the formatted date; otherwise
   // the existing value is overwritten with the DICOM date.
   if (date== null)
   {
    // The time as 14 digits in UTC: four for the year, then two each for month, day,
    // hour, minute and second.
    String xdsDate = DateFormater.formatDate(d);
    document.addSlot("creationTime", xdsDate);
    
     
   }
   else
      date.setValue(d);
   
   
  } else
   transaction.stl().debug("No study date/time");
  
  transaction.stl().debug("Read SOPClassUID");
  String sopClassUID = dataset.getString(Tags.SOPClassUID);
  if( sopClassUID != null )
  {
	   // The format code is set only when the default dcm4che dictionary knows the UID, because it
	   // needs both the UID and its name.
	   UIDDictionary dictionary =  DictionaryFactoryImpl.getInstance().getDefaultUIDDictionary();
   if (dictionary != null)
   {
    String sopClassName = dictionary.lookup(sopClassUID) == null ? null : dictionary.lookup(sopClassUID).name;
    if (sopClassName != null)
    {
     transaction.stl().debug("Set formatCode "+sopClassUID+"/"+sopClassName+"/1.2.840.10008.2.16.4");
     ArrayList<String> schema= new ArrayList<String>();
     schema.add("1.2.840.10008.2.16.4");
     // The SOP class UID becomes the code, the dictionary name the display value, and the
     // one-entry list above the schemes.
     XdsDoc.T_FormatCode.read(document,true).setNodeRepresentation(sopClassUID);
     XdsDoc.T_FormatCode.read(document,true).setValue(sopClassName);
     XdsDoc.T_FormatCode.read(document,true).setSchemas(schema);
             
    }else 
     transaction.stl().debug("No sopClassName");
   } else
    transaction.stl().debug("No uuid dictionary");
 
  }
   else
    transaction.stl().debug("No sopClassUID");
  
  transaction.stl().debug("Read StudyInstanceUID");
  String studyInstanceUID = dataset.getString(Tags.StudyInstanceUID);
  if( studyInstanceUID != null )
  {
  XdsValueStringList referenceIdList = XdsDoc.T_RefIdList.read(document,false);
  List<String> values = new ArrayList<String>();
  // The entry joins the UID and the id type with four carets, e.g. UID 1.2.3 gives
  // 1.2.3^^^^urn:ihe:iti:xds:2016:studyInstanceUID.
  values.add(studyInstanceUID+"^^^^"+"urn:ihe:iti:xds:2016:studyInstanceUID");
  
  // A missing reference id list is added as a new slot; an existing one is replaced as a whole by
  // this single entry, dropping any earlier entries.
  if( referenceIdList == null){
         document.addSlot("urn:ihe:iti:xds:2013:referenceIdList", values);
         
  }
  else
      referenceIdList.setValue(values);
   
  } else
   transaction.stl().debug("No studyInstanceUID");
  
  transaction.stl().debug("Map acquisitionModality and anatomicRegionSeq ");
  Code modality;
  Code region;
// Both lookups share one try, so a missing scheme set for either stops the whole binding before
// any event code is added.
try
{
  modality = mapAcquisitionModality( dataset.getString(Tags.Modality));
  region = mapAnatomicRegion( dataset.get(Tags.AnatomicRegionSeq));
} catch (CodeSystemException e)
{
 e.printStackTrace();
 throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
}
  if(modality != null){
   
   document.addEventCode(modality, transaction.stl() );
  }else
    transaction.stl().debug("No acquisitionModality");
  
  if(region != null)
  {
   document.addEventCode(region, transaction.stl() );
   
  } else
   transaction.stl().debug("No anatomicRegionSeq"); 
 
  }

 /**
  * Returns null for a missing modality; otherwise builds a new access to the DCMCodes code system
  * on each call and asks its AcquisitionModality scheme set for the code.
  */
 private  Code mapAcquisitionModality(String aModality) throws CodeSystemException
  {
   if( aModality == null )
    return null;
   
   SchemeSetAccess access          = new SchemeSetAccess(new CodeSystemDef(CSDefinition.DCMCodes), null);
   SchemeSet            schemeSet  = ((SchemeSetSystem)access.cs()).schemeSetNN(SchemeSetDefinition.AcquisitionModality);
   if( schemeSet == null )
    throw new CodeSystemException("spiritCfg/cs/DCMCodes AcquisitionModality not available!");
   
   return schemeSet.getCode(aModality);
  }
 private Code mapAnatomicRegion(DcmElement regionSeq) throws CodeSystemException
 {
  if( regionSeq == null )
      return null;
  String anatomicRegionCode= null; 
  // Each item's CodeValue overwrites the previous one, so only the last item counts: items with
  // codes A and B give B, a last item without CodeValue gives null, and an empty sequence gives
  // null.
  for( int iter=0; iter<regionSeq.vm(); iter++){    
         Dataset anatomicRegion= regionSeq.getItem(iter);
         anatomicRegionCode = anatomicRegion.getString(Tags.CodeValue);
             }
    
    if( anatomicRegionCode == null )
     return null;
    
    SchemeSetAccess access          = new SchemeSetAccess(new CodeSystemDef(CSDefinition.DCMCodes), null);
    SchemeSet            schemeSet  = ((SchemeSetSystem)access.cs()).schemeSetNN(SchemeSetDefinition.AnatomicRegion);
    if( schemeSet == null )
     throw new CodeSystemException("spiritCfg/cs/DCMCodes AnatomicRegion not available!");
    
    return schemeSet.getCode(anatomicRegionCode);
  }

}

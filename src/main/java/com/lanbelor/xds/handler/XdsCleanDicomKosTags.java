/*
 * Strips a fixed set of DICOM elements from every `application/dicom` attachment in a submit
 * request and writes the result back into the request. For each matching document, `readDataset`
 * parses the attachment into a dcm4che `Dataset`. The loop then removes one top-level element and
 * five elements from each item of a sequence. It re-encodes the dataset with the transfer syntax
 * from its own file meta information and replaces the attachment's raw content in place. If any
 * attachment was rewritten, the SOAP request is saved and the submit parser rebuilt so later
 * handlers read the changed message.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class XdsCleanDicomKosTags extends XdsSubmitRqHandler
{

  /**
   * constructor
   */
  public XdsCleanDicomKosTags()
  {
  }

  /**
   * classLoaded
   */
  @Override
  public void classLoaded() throws CodeSystemException
  {
    super.classLoaded();
  }

  /***
   * execution of the handler
   * 
   * @param transaction - the transaction instance
   * @return the Handler TerminationCondition
   */
  @Override
  protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance transaction) throws SException
  {

    transaction.stl().debug("XdsDicomTransformValidation start to check if dicom are valid");
    try
    {

      // Documents come from the parser as it was before this handler ran; the parser is only
      // renewed after the loop.
      XdsDocs documents = transaction.submitRequestParser().getDocs();
      boolean metadataChanged = false;
      for (XdsDoc document : documents)
      {
        // The mime type comparison is exact and case-sensitive, so any other spelling of the type
        // is skipped.
        if (!XdsDoc.T_MimeType.read(document, true).value().equals("application/dicom"))
          continue;

        SOAPMessage soapMessage = transaction.data().soapRqMessage();
        // The `AttachmentPart` is looked up by the document's UUID in the request message itself,
        // so overwriting its content later changes that message directly.
        AttachmentPart attachment = (AttachmentPart) document.attachmentForUUID(soapMessage, transaction.stl(), true);

        Dataset dataset = readDataset(attachment);

        // drop (0008,1032) and, in each item of (0008,1115), (0008,0060), (0008,103E), (0020,0011), (0040,0275), (0040,0260)
        dataset.remove(528434);
        DcmElement seriesSeq = dataset.get(528661);
        // The null check lets datasets without the sequence pass through; every item present is
        // visited.
        for (int i = 0; seriesSeq != null && i < seriesSeq.countItems(); i++)
        {
          Dataset series = seriesSeq.getItem(i);
          series.remove(524384);
          series.remove(528446);
          series.remove(2097169);
          series.remove(4194933);
          series.remove(4194912);
        }

        // Any exception from re-encoding or writing falls to the outer catch and is wrapped as
        // `UnexpectedError`.
        DcmEncodeParam dep = DcmEncodeParam.valueOf(dataset.getFileMetaInfo().getTransferSyntaxUID());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dataset.writeFile(out, dep);
        // The original content type is reused, so only the bytes change.
        attachment.setRawContent(new ByteArrayInputStream(out.toByteArray()), attachment.getContentType());
        // Set for every DICOM document handled, even if none of the removed elements were present.
        metadataChanged = true;
      }

      if (metadataChanged)
      {
        try
        {
          // `saveChanges` must run before `renewSubmitRqParser` so the new parser sees the
          // rewritten attachments.
          transaction.data().soapRqMessage().saveChanges();
          transaction.renewSubmitRqParser();
          transaction.stl().trace("saveChanges on soapRqMessage done");
        } catch ( Exception e )
        {
          // This `SException` is thrown inside the outer try, so the outer catch wraps it again
          // under the "Error cleaning Dicom Dataset" message.
          throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", transaction
              .actHandlerExecuted().buildCfgHierarchyInfo(), e);
        }
      }

    } catch ( Exception e )
    {
      throw new SException(SExceptionInfoXDS.UnexpectedError, "Error cleaning Dicom Dataset (" + e.getMessage() + ")", transaction
          .actHandlerExecuted().buildCfgHierarchyInfo(), e);
    }

    return HandlerTerminationCondition.CONTINUE;
  }

  /**
   * Creates an empty dataset from the factory and fills it from the attachment's raw content
   * stream. Read and SOAP errors are both rethrown as `UnexpectedError` with the handler's
   * configuration info.
   */
  private Dataset readDataset(AttachmentPart attachment) throws SException
  {
    DcmObjectFactory dof = DcmObjectFactory.getInstance();
    Dataset dataset = dof.newDataset();
    try
    {
      // stop reading at (7FE0,0010) pixel data
      dataset.readFile(attachment.getRawContent(), FileFormat.DICOM_FILE, 2145386512);
      return dataset;
    } catch ( IOException e )
    {
      e.printStackTrace();
      throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e);
    } catch ( SOAPException e1 )
    {
      e1.printStackTrace();
      throw new SException(SExceptionInfoXDS.UnexpectedError, handler().buildCfgHierarchyInfo(), e1);
    }
  }

  /**
   * Converts one tag in "(gggg,eeee)" text form to its int value with `Tags.valueOf`, and prints
   * that value with the name `Tags.toString` gives it.
   */
  public static void main(String[] args)
  {
    try
    {
      String s = "(0010,0020);(0008,0050)";
      String[] elemTag = s.split(";");
      String s0 = elemTag[0];

      int t = Tags.valueOf("(0010,0020)");

      System.out.println("t:" + t + " name:" + Tags.toString(t));
    } catch ( Exception e )
    {
      e.printStackTrace();
    }
  }

}

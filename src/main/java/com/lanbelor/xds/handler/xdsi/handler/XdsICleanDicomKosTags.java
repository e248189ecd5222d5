/*
 * Cleans DICOM Key Object Selection attachments in an XDS submit request before it goes on. For
 * each document with MIME type application/dicom, the handler may rename the studyInstanceUID
 * entry in the reference-ID list. It then parses the attachment, skips it if the dataset has pixel
 * data or a modality other than KO, and strips a fixed set of attributes plus the tag paths
 * configured in dcmTags. It writes the result back into the attachment. classLoaded must run
 * first, because it fills the tag-path map and the flag that executeSubmitRq reads.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLContentObjToString;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.xds.handler.XdsSubmitRqHandler;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;

public class XdsICleanDicomKosTags extends XdsSubmitRqHandler
{
	private static final byte[] DICM = { 0x44, 0x49, 0x43, 0x4D };
	/**
	 * Never assigned after construction, so the 128 bytes written ahead of the DICM marker are all
	 * zero.
	 */
	private byte[] preamble = new byte[128];

	/**
	 * Holds one configured tag path as parsed tag numbers, outermost first.
	 */
	private class MyInt
	{
		int[] tags;

		public MyInt(int[] tags)
		{
			this.tags = tags;
		}

	}

	/**
	 * Keyed by the raw configured path string, so a path listed twice in dcmTags is stored and
	 * applied once.
	 */
	private HashMap<String, MyInt> map = new HashMap<String, MyInt>();

	private boolean changeStyUIDRefListEntry=true;

	@Override
	public void classLoaded() throws CodeSystemException
	{
		super.classLoaded();
		map = new HashMap<String, MyInt>();

		List<String> s = handler().getAttrValStrgList("dcmTags", "");
		for ( String string : s )
		{
			int[] tags = _parseTagPath(string);
			map.put(string, new MyInt(tags));

		}
		this.changeStyUIDRefListEntry=handler().getAttrValBool("changeStyUIDRefListEntry",true);
	}

	private static String[] EMPTY_STRING = {};

	/**
	 * Turns a dot-separated path such as
	 * CurrentRequestedProcedureEvidenceSequence.ReferencedSeriesSequence.SeriesDescription into
	 * one tag per segment. A null or empty path yields a zero-length array, which executeSubmitRq
	 * skips.
	 */
	private static int[] _parseTagPath(String tagPath)
	{
		String[] names = _split(tagPath, '.');
		int[] tags = new int[names.length];
		for (int i = 0; i < tags.length; i++)
		{
			if ((tags[i] = _forName(names[i])) == -1)
				throw new IllegalArgumentException("tagPath: " + tagPath);
		}

		return tags;
	}

	/**
	 * Hex is tried first, so a segment made only of hex digits is never looked up as a Tag field
	 * name. An empty segment, as from "a..b", fails both lookups and returns -1.
	 */
	private static int _forName(String name)
	{
		try
		{
			return Integer.parseInt(name, 16);
		}
		catch (NumberFormatException nfe)
		{
		}
		try
		{
			return Tag.class.getField(name).getInt(null);
		}
		catch (Exception e)
		{
		}
		return -1;
	}

	/**
	 * Counts the delimiters first to size the array, then fills it from the end. For "a.b.c" the
	 * count is 3; then ss[2]="c", end=3; ss[1]="b", end=1; lastIndexOf returns -1, so ss[0]="a".
	 */
	private static String[] _split(String s, char delim)
	{
		if (s == null || s.isEmpty())
			return EMPTY_STRING;
		int count = 1;
		for (int delimPos = -1; (delimPos = s.indexOf(delim, delimPos + 1)) >= 0; count++)
			;

		if (count == 1)
			return new String[] { s };

		String[] ss = new String[count];
		for (int end = s.length(); --count >= 0;)
		{
			int delimPos = s.lastIndexOf(delim, end - 1);
			ss[count] = s.substring(delimPos + 1, end);
			end = delimPos;
		}
		return ss;
	}

	@Override
	protected HandlerTerminationCondition executeSubmitRq(XdsTransactionInstance trans) throws SException
	{
		trans.stl().debug("XdsDicomTransformValidation start to check if dicom are valid");
		try
		{

			XdsDocs documents = trans.submitRequestParser().getDocs();
			boolean metadataChanged = false;
			// Any exception thrown in the loop, including a missing evidence or series sequence,
			// is wrapped by the outer catch into an SException. That stops the handler for every
			// remaining document.
			for (Iterator iterator = documents.iterator(); iterator.hasNext();)
			{
				XdsDoc document = (XdsDoc) iterator.next();

				if (!((String) XdsDoc.T_MimeType.read(document, true).value()).equals("application/dicom"))
					continue;


				if(changeStyUIDRefListEntry)
				{
					//
					// handling:
					// - get the studyInstanceUID
					// - set the new doc metadata urn:ihe:iti:xds:2016:studyInstanceUid
					// - remove all metadata from document tag cache
					// - renew the submit request parser
					String refID = document.getRefIdListValue("urn:ihe:iti:xds:2016:studyInstanceUID", false, trans.stl());
					if (refID != null)
					{
						trans.stl().info("found studyInstanceUID in refID [" + refID + "]");

						// The old list is read before its slot is removed, so the other entries
						// can be copied back after the renamed one.
						XdsValueStringList refIdList = XdsDoc.T_RefIdList.read(document, false);

						String newRefId = refID.replaceAll("studyInstanceUID", "studyInstanceUid");

						document.removeSlot(XdsDoc.T_RefIdList, trans.stl());
						document.addSlotValue(XdsDoc.T_RefIdList, newRefId, trans.stl());
						trans.stl().info("set new studyInstanceUID in refID [" + newRefId + "]");

						// Entries containing the original studyInstanceUID key are skipped,
						// because the renamed value was already added as the first entry.
						for (String value : (List<String>) (List) refIdList.value())
						{
							if (value.indexOf("urn:ihe:iti:xds:2016:studyInstanceUID") != -1)
								continue;

							document.addSlotValue(XdsDoc.T_RefIdList, value, trans.stl());
							trans.stl().info("set refIDValues  [" + value + "]");
						}

						// Drops the cached tag value and slot cache so later reads of this
						// document see the rebuilt slots rather than stale ones.
						document.getTagMap().remove(XdsDoc.T_RefIdList.getId());
						document.getSlots_cache().clear();
						// Set here as well as after the rewrite, so a document skipped below still
						// causes the SOAP message to be saved and the parser renewed.
						metadataChanged = true;

					}
				}

				SOAPMessage msg = trans.data().soapRqMessage();
				AttachmentPart attachmentPart = (AttachmentPart) document.attachmentForUUID(msg, trans.stl(), true);

				DicomInputStream dis = new DicomInputStream(attachmentPart.getRawContent());
				Attributes theFmi = dis.readFileMetaInformation();

				// Reading stops at the pixel data element. If dis.tag() then reports PixelData,
				// the object carries image data and is treated as not being a KOS.
				Attributes dataset = dis.readDatasetUntilPixelData();
				int ptag = dis.tag();
				if (ptag == Tag.PixelData)
				{
					trans.stl().warn("Attachment-Content is not an KOS !!");
					dis.close();
					// Skips this document and goes on with the next; saveChanges is still reached.
					continue;
				}

				String tmp = dataset.getString(Tag.Modality);
				if (!"KO".equalsIgnoreCase(tmp))
				{
					trans.stl().warn("Dataset.Modality [" + tmp + "] tdoesn't contain value [KO].");
					dis.close();
					continue;
				}

				dataset.remove(Tag.ProcedureCodeSequence);

				tmp = dataset.getString(Tag.ReferringPhysicianName);
				// Only an absent attribute is filled. An existing value, even an empty one, is
				// left as it is.
				if (tmp == null)
				{
					// set ReferringPhysicianName
					dataset.setString(Tag.ReferringPhysicianName, VR.PN, "");
				}
				// Removes study-level and series-level descriptive attributes from every evidence
				// item and every referenced series inside it.
				Sequence CurrentRequestedProcedureEvidenceSeq = dataset.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);

				for (int i = 0; i < CurrentRequestedProcedureEvidenceSeq.size(); i++)
				{
					Attributes CurrentRequestedProcedureEvidence = CurrentRequestedProcedureEvidenceSeq.get(i);
					CurrentRequestedProcedureEvidence.remove(Tag.StudyDescription);
					Sequence seriesSeq = CurrentRequestedProcedureEvidence.getSequence(Tag.ReferencedSeriesSequence);
					for (int ii = 0; ii < seriesSeq.size(); ii++)
					{
						Attributes series = seriesSeq.get(ii);
						series.remove(Tag.Modality);
						series.remove(Tag.SeriesDescription);
						series.remove(Tag.SeriesNumber);
						series.remove(Tag.RequestAttributesSequence);
						series.remove(Tag.PerformedProtocolCodeSequence);
					}
				}

				for (Map.Entry<String, MyInt> entry : map.entrySet())
				{
					String key = entry.getKey();
					MyInt val = entry.getValue();
					// A single tag is removed from the top-level dataset. Longer paths descend
					// through sequence items via _getSequence, starting with the sequence named by
					// the first tag.
					if (val.tags == null || val.tags.length == 0)
						continue;
					else if (val.tags.length == 1)
					{
						trans.stl().info("delete dcm tag [" + key + "]");
						dataset.remove(val.tags[0]);
					}
					else
					{
						Sequence seq = dataset.getSequence(val.tags[0]);
						_getSequence(seq, val.tags, 1, key, trans.stl());
					}
				}

				if (trans.stl().shouldLogDebug())
					trans.stl().addContent(STLLevel.DEBUG, new STLContentObjToString(dataset, "DCM"));

				// The rewritten file is built in memory and then replaces the attachment's raw
				// content, keeping its original content type.
				ByteArrayOutputStream headerOut = new ByteArrayOutputStream();

				trans.stl().info("inputStream.transferSyntax:" + dis.getTransferSyntax());
				// The file meta group is written in explicit little endian; the dataset then uses the
				// input transfer syntax so its encoding stays as received.
				DicomOutputStream dos = new DicomOutputStream(headerOut, UID.ExplicitVRLittleEndian);

				trans.stl().info("create FileMetaInformation for trx [" + dis.getTransferSyntax() + "]");
				// When the input had no meta group, a new one is created from the dataset with the
				// transfer syntax the stream detected.
				if (theFmi == null)
				{
					theFmi = dataset.createFileMetaInformation(dis.getTransferSyntax());
					trans.stl().debug("No FileMetaInformation found -> create one with TransferSyntax [" + dis.getTransferSyntax() + "].");
				}

				dos.write(preamble);
				dos.write(DICM);
				theFmi.writeGroupTo(dos, Tag.FileMetaInformationGroupLength);
				dos.switchTransferSyntax(dis.getTransferSyntax());

				dataset.writeTo(dos);

				dos.finish();

				dos.close();
				attachmentPart.setRawContent(new ByteArrayInputStream(headerOut.toByteArray()), attachmentPart.getContentType());

				metadataChanged = true;
			}
			// saveChanges must come before renewSubmitRqParser so the parser is rebuilt from the
			// updated message. A failure here is wrapped, then caught and wrapped again by the
			// outer catch.
			if (metadataChanged)
			{
				try
				{
					trans.data().soapRqMessage().saveChanges();
					trans.renewSubmitRqParser();
					trans.stl().trace("saveChanges on soapRqMessage done");
				}
				catch (Exception e)
				{
					throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
				}
			}
		}
		catch (Exception e)
		{
			throw new SException(SExceptionInfoXDS.UnexpectedError, "Error cleaning Dicom Dataset (" + e.getMessage() + ")", trans.actHandlerExecuted().buildCfgHierarchyInfo(), e);
		}
		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Walks one level of a tag path per call. pos is the index of the tag to apply inside each
	 * item of seq. In each item, the loop either recurses into the sequence named by tags[pos]
	 * with pos+1 and breaks, or, at the last tag, removes it. For a three-tag path the last tag is
	 * removed from every item two sequence levels down.
	 */
	private void _getSequence(Sequence seq, int[] tags, int pos, String key, STL stl)
	{
		// sequence of the configured path is not present in this dataset
		if (seq == null)
			return;

		for (int lw = 0; lw < seq.size(); lw++)
		{
			Attributes dcm = (Attributes) seq.get(lw);

			for (int i = pos; i < tags.length; i++)
			{
				int tag = tags[i];
				if ((i + 1) < tags.length)
				{
					_getSequence(dcm.getSequence(tag), tags, pos + 1, key, stl);
					break;
				}
				else
				{
					dcm.remove(tag);
					stl.info("delete dcm tag [" + key + "]");
				}

			}
		}
	}

	/**
	 * Runs the same fixed attribute cleanup on a local file outside any transaction, without
	 * configured paths or reference-ID changes. Unlike the handler, its output stream uses the
	 * input transfer syntax for the meta group as well as the dataset.
	 */
	public static void main(String[] args)
	{
		try
		{

			FileInputStream fin = new FileInputStream("/Users/user/eclipse-workspace2/visuapps/6.0/SpiritXDSRepository/spiritCfg/repositoryTestData/kos-noe.dcm");
			FileOutputStream fout = new FileOutputStream("/Applications/dcm/dicom3tools/out.dcm");

			DicomInputStream dis = new DicomInputStream(fin);
			Attributes theFmi = dis.readFileMetaInformation();

			Attributes dataset = dis.readDatasetUntilPixelData();
			int ptag = dis.tag();
			// Here a dataset with pixel data aborts the run instead of being skipped. The
			// SException is caught below and only printed.
			if (ptag == Tag.PixelData)
				throw new SException(SExceptionInfoXDS.UnexpectedError, "Attachment-Content is not an KOS !!");

			dataset.remove(Tag.ProcedureCodeSequence);

			String tmp = dataset.getString(Tag.ReferringPhysicianName);
			if (tmp == null)
			{
				// set ReferringPhysicianName
				dataset.setString(Tag.ReferringPhysicianName, VR.PN, "");
			}
			Sequence CurrentRequestedProcedureEvidenceSeq = dataset.getSequence(Tag.CurrentRequestedProcedureEvidenceSequence);

			for (int i = 0; i < CurrentRequestedProcedureEvidenceSeq.size(); i++)
			{
				Attributes CurrentRequestedProcedureEvidence = CurrentRequestedProcedureEvidenceSeq.get(i);
				CurrentRequestedProcedureEvidence.remove(Tag.StudyDescription);
				Sequence seriesSeq = CurrentRequestedProcedureEvidence.getSequence(Tag.ReferencedSeriesSequence);
				for (int ii = 0; ii < seriesSeq.size(); ii++)
				{
					Attributes series = seriesSeq.get(ii);
					series.remove(Tag.Modality);
					series.remove(Tag.SeriesDescription);
					series.remove(Tag.SeriesNumber);
					series.remove(Tag.RequestAttributesSequence);
					series.remove(Tag.PerformedProtocolCodeSequence);
				}
			}

			System.out.println("dataset:" + dataset);

			System.out.println("inputStream.transferSyntax:" + dis.getTransferSyntax());
			DicomOutputStream dos = new DicomOutputStream(fout, dis.getTransferSyntax());

			if (theFmi == null)
			{
				theFmi = dataset.createFileMetaInformation(dis.getTransferSyntax());
				System.out.println("No FileMetaInformation found -> create one with TransferSyntax [" + dis.getTransferSyntax() + "].");
			}

			byte[] preamble = new byte[128];

			dos.write(preamble);
			dos.write(DICM);
			theFmi.writeGroupTo(dos, Tag.FileMetaInformationGroupLength);

			dataset.writeTo(dos);

			dos.finish();

			dos.close();

			// Closes the file stream separately. The input stream fin is left open until the
			// program ends.
			fout.close();

			System.out.println("END.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}

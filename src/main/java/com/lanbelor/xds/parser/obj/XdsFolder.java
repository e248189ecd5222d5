/*
 * Wraps a folder's RegistryPackage element and declares its tags: uniqueId and patient id as
 * ExternalIdentifiers, a code list as Classifications, and the title from Name. The parser creates
 * a folder only for a package whose classification node equals NODE. getTagNN looks tags up in the
 * same TAGS list the base class reads.
 */
package com.lanbelor.xds.parser.obj;

import com.lanbelor.xds.parser.tagreader.XdsTagReaderFac;
import com.lanbelor.xds.parser.tags.XdsTagBase;
import com.lanbelor.xds.parser.tags.XdsTagClassificationList;
import com.lanbelor.xds.parser.tags.XdsTagString;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A folder (ebRIM RegistryPackage classified as folder).
 */
public class XdsFolder extends XdsObjBase {

	/**
	 * XdsSubmitRqQueryRspParser compares this with a RegistryPackage's classificationNode to tell
	 * folders from submission sets.
	 */
	public static final String NODE = "urn:uuid:d9d542f3-6cc4-48b6-8870-ea235fbc94c2";

	public static final XdsTagString T_UniqueID = new XdsTagString("urn:uuid:75df8f67-9973-4fbe-a900-df66cefecc5a", "uniqueId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	/**
	 * Its scheme is one of the three that changePatientID rewrites.
	 */
	public static final XdsTagString T_PatId = new XdsTagString("urn:uuid:f64ffdf0-4b97-4e06-b79f-a52b38ec2f8a", "patientId", XdsTagReaderFac.getTagReaderExternalIdentifier());
	public static final XdsTagClassificationList T_CodeList = new XdsTagClassificationList("urn:uuid:1ba97051-7806-41a8-a48b-8fce7af683c5", "codeList", XdsTagReaderFac.getTagReaderClassificationList());
	public static final XdsTagString T_Name = new XdsTagString("title", "Name", XdsTagReaderFac.getTagReaderLocalizedString());

	private static final List<XdsTagBase<?>> TAGS = Arrays.asList(T_ID, T_Home, T_Lid, T_Status, T_UniqueID, T_PatId, T_CodeList, T_Name);

	public XdsFolder(Element xmlRef) {
		super(xmlRef);
	}

	/** the tag of that id */
	public static XdsTagBase<?> getTagNN(String tagName) {
		return tagNN(TAGS, tagName);
	}

	@Override
	protected List<XdsTagBase<?>> tags() {
		return TAGS;
	}
}

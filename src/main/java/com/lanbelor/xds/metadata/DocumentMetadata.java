/*
 * Gathers a document entry's metadata through setters and flattens it on demand. dump passes every
 * field to the static helpers put, putList, putCode, putCodes and putAuthors, which build the
 * indexed and suffixed keys. All of them end in put, the only place a null value is dropped.
 * Single values start null, and the author, code, reference and custom slot lists start empty, so
 * a new object dumps to an empty map. toString sorts that map by key for the log.
 */
package com.lanbelor.xds.metadata;

import com.lanbelor.xds.util.DateFormater;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The metadata of an XDS document entry (ebRIM ExtrinsicObject).
 * <p/>
 * {@link #dump()} gives one map entry per set value, keyed by the IHE attribute name; unset (null)
 * values give no entry:
 * <ul>
 * <li>single values: entryUUID, uniqueId, patientId, sourcePatientId, title (Name), comments
 * (Description), mimeType (its key), languageCode, legalAuthenticator, repositoryUniqueId, hash,
 * size, parentDocumentId, parentDocumentRelationship;</li>
 * <li>times as UTC "yyyyMMddHHmmss": creationTime, serviceStartTime, serviceStopTime;</li>
 * <li>codes as three keys: NAME = code (node representation), NAMEScheme = first coding scheme,
 * NAMEDisplay = display name, for classCode, formatCode, typeCode, practiceSettingCode,
 * healthcareFacilityTypeCode;</li>
 * <li>list values with a 0-based index: sourcePatientInfo[i], referenceIdList[i],
 * confidentialityCode[i] / confidentialityCodeScheme[i] / confidentialityCodeDisplay[i],
 * eventCodeList[i] / eventCodeListScheme[i] / eventCodeListDisplay[i];</li>
 * <li>author i: authorPerson[i], and authorInstitution[i][j], authorRole[i][j], authorSpecialty[i][j],
 * authorTelecommunication[i][j];</li>
 * <li>custom slots: SLOTNAME[j] for the j-th value of the slot.</li>
 * </ul>
 */
public class DocumentMetadata {

	private String uuid = null;
	private String uniqueID = null;
	private String patientID = null;
	/**
	 * Dumped as sourcePatientId; sourceRecordTargetInfo is dumped as sourcePatientInfo[i].
	 */
	private String sourceRecordTargetID = null;
	private List<String> sourceRecordTargetInfo = null;
	private Calendar creationTime = null;
	private Calendar serviceStartTime = null;
	private Calendar serviceStopTime = null;
	private String name = null;
	/**
	 * name and description are dumped as title and comments.
	 */
	private String description = null;
	private List<AuthorMetadata> author = new ArrayList<AuthorMetadata>();
	private MimeType mimeType = null;
	private String languageCode = null;
	private String legalAuthenticator = null;
	private String repositoryUniqueID = null;
	private String hash = null;
	/**
	 * A Long rather than a long, so that null can mean an unknown size and give no size key.
	 */
	private Long size = null;
	private IHEClassification classCode = null;
	private IHEClassification formatCode = null;
	private IHEClassification typeCode = null;
	private IHEClassification practiceSettingCode = null;
	/**
	 * Dumped under healthcareFacilityTypeCode, not under the field's name.
	 */
	private IHEClassification healthcareFacilityCode = null;
	private List<IHEClassification> confidentialityCode = new ArrayList<IHEClassification>();
	/**
	 * The list fields start empty, so the add methods and getters work on a new object without
	 * setup.
	 */
	private List<IHEClassification> eventCode = new ArrayList<IHEClassification>();
	/**
	 * Has no setter: callers fill it through getReferenceIdList.
	 */
	private List<String> referenceIdList = new ArrayList<String>();
	/**
	 * Dumped as parentDocumentId and parentDocumentRelationship.
	 */
	private String parentDocumentID = null;
	private String parentDocumentRelationship = null;
	/**
	 * A LinkedHashMap keeps the slots in insertion order, and dump writes them in that order.
	 */
	private Map<String, List<String>> customSlotMap = new LinkedHashMap<String, List<String>>();

	public DocumentMetadata() {
	}

	/** The entryUUID (ExtrinsicObject/@id). */
	public String getUUID() {
		return uuid;
	}

	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	/** Sets a new unique ID, an OID "2.25.&lt;UUID as integer&gt;". */
	public void createUniqueID() {
		// Replaces any unique ID set before.
		this.uniqueID = com.lanbelor.xds.util.OIDFactory.getInstance().newOID();
	}

	public String getPatientID() {
		return patientID;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	/** The sourcePatientId. */
	public String getSourceRecordTargetID() {
		return sourceRecordTargetID;
	}

	public void setSourceRecordTargetID(String sourceRecordTargetID) {
		this.sourceRecordTargetID = sourceRecordTargetID;
	}

	/** The sourcePatientInfo values, e.g. "PID-5|Doe^Jane"; may be null. */
	public List<String> getSourceRecordTargetInfo() {
		return sourceRecordTargetInfo;
	}

	/**
	 * The list is stored as given; dump writes one sourcePatientInfo[i] key for each non-null
	 * value.
	 */
	public void setSourceRecordTargetInfo(List<String> sourceRecordTargetInfo) {
		this.sourceRecordTargetInfo = sourceRecordTargetInfo;
	}

	public Calendar getCreationTimeCalendar() {
		return creationTime;
	}

	public void setCreationTime(Calendar creationTime) {
		this.creationTime = creationTime;
	}

	public Calendar getServiceStartTimeCalendar() {
		return serviceStartTime;
	}

	public void setServiceStartTime(Calendar serviceStartTime) {
		this.serviceStartTime = serviceStartTime;
	}

	public Calendar getServiceStopTimeCalendar() {
		return serviceStopTime;
	}

	public void setServiceStopTime(Calendar serviceStopTime) {
		this.serviceStopTime = serviceStopTime;
	}

	/** The title (Name). */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The comments (Description). */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The authors; the list itself may be changed. */
	public List<AuthorMetadata> getAuthor() {
		// Returns the live list, so callers can add authors directly; dump reads it on each call.
		return author;
	}

	/**
	 * Null is accepted; getAuthor then returns null and dump writes no author keys.
	 */
	public void setAuthor(List<AuthorMetadata> author) {
		this.author = author;
	}

	public MimeType getMimeType() {
		return mimeType;
	}

	public void setMimeType(MimeType mimeType) {
		this.mimeType = mimeType;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getLegalAuthenticator() {
		return legalAuthenticator;
	}

	public void setLegalAuthenticator(String legalAuthenticator) {
		this.legalAuthenticator = legalAuthenticator;
	}

	public String getRepositoryUniqueID() {
		return repositoryUniqueID;
	}

	public void setRepositoryUniqueID(String repositoryUniqueID) {
		this.repositoryUniqueID = repositoryUniqueID;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public IHEClassification getClassCode() {
		return classCode;
	}

	public void setClassCode(IHEClassification classCode) {
		this.classCode = classCode;
	}

	public IHEClassification getFormatCode() {
		return formatCode;
	}

	public void setFormatCode(IHEClassification formatCode) {
		this.formatCode = formatCode;
	}

	public IHEClassification getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(IHEClassification typeCode) {
		this.typeCode = typeCode;
	}

	public IHEClassification getPracticeSettingCode() {
		return practiceSettingCode;
	}

	public void setPracticeSettingCode(IHEClassification practiceSettingCode) {
		this.practiceSettingCode = practiceSettingCode;
	}

	public IHEClassification getHealthcareFacilityCode() {
		return healthcareFacilityCode;
	}

	public void setHealthcareFacilityCode(IHEClassification healthcareFacilityCode) {
		this.healthcareFacilityCode = healthcareFacilityCode;
	}

	/** The confidentiality codes; null only after setConfidentialityCode(null). */
	public List<IHEClassification> getConfidentialityCode() {
		// Returns the live list; additions show in the next dump.
		return confidentialityCode;
	}

	public void setConfidentialityCode(List<IHEClassification> confidentialityCode) {
		this.confidentialityCode = confidentialityCode;
	}

	/**
	 * Recreates the list if setConfidentialityCode(null) cleared it, so adding always works after
	 * a null set.
	 */
	public void addConfidentialityCode(IHEClassification code) {
		if (confidentialityCode == null)
			confidentialityCode = new ArrayList<IHEClassification>();
		confidentialityCode.add(code);
	}

	/** The eventCodeList; null only after setEventCode(null). */
	public List<IHEClassification> getEventCode() {
		return eventCode;
	}

	public void setEventCode(List<IHEClassification> eventCode) {
		this.eventCode = eventCode;
	}

	/**
	 * Same as addConfidentialityCode, for the event codes.
	 */
	public void addEventCode(IHEClassification code) {
		if (eventCode == null)
			eventCode = new ArrayList<IHEClassification>();
		eventCode.add(code);
	}

	/** The urn:ihe:iti:xds:2013:referenceIdList values, never null, may be changed. */
	public List<String> getReferenceIdList() {
		return referenceIdList;
	}

	public String getParentDocumentID() {
		return parentDocumentID;
	}

	public void setParentDocumentID(String parentDocumentID) {
		this.parentDocumentID = parentDocumentID;
	}

	public String getParentDocumentRelationship() {
		return parentDocumentRelationship;
	}

	public void setParentDocumentRelationship(String parentDocumentRelationship) {
		this.parentDocumentRelationship = parentDocumentRelationship;
	}

	/** Slots that are not standard XDS document slots, by slot name; never null, may be changed. */
	public Map<String, List<String>> getCustomSlotMap() {
		return customSlotMap;
	}

	/** The set metadata values, keyed as the class comment describes. */
	public HashMap<String, String> dump() {
		// A new HashMap on each call; changing it leaves this object unchanged.
		HashMap<String, String> map = new HashMap<String, String>();
		put(map, "entryUUID", uuid);
		put(map, "uniqueId", uniqueID);
		put(map, "patientId", patientID);
		put(map, "sourcePatientId", sourceRecordTargetID);
		putList(map, "sourcePatientInfo", sourceRecordTargetInfo);
		// Times go through formatTime, which gives null for an unset time, so put drops them.
		put(map, "creationTime", formatTime(creationTime));
		put(map, "serviceStartTime", formatTime(serviceStartTime));
		put(map, "serviceStopTime", formatTime(serviceStopTime));
		put(map, "title", name);
		put(map, "comments", description);
		// Only the MimeType's key is dumped.
		put(map, "mimeType", mimeType != null ? mimeType.getKey() : null);
		put(map, "languageCode", languageCode);
		put(map, "legalAuthenticator", legalAuthenticator);
		put(map, "repositoryUniqueId", repositoryUniqueID);
		put(map, "hash", hash);
		// size is written in decimal, so 2048 gives "2048".
		put(map, "size", size != null ? size.toString() : null);
		// The empty index makes single codes plain keys: classCode, classCodeScheme and
		// classCodeDisplay.
		putCode(map, "classCode", "", classCode);
		putCode(map, "formatCode", "", formatCode);
		putCode(map, "typeCode", "", typeCode);
		putCode(map, "practiceSettingCode", "", practiceSettingCode);
		putCode(map, "healthcareFacilityTypeCode", "", healthcareFacilityCode);
		// Lists of codes carry an index in each of their three keys; see putCodes.
		putCodes(map, "confidentialityCode", confidentialityCode);
		putCodes(map, "eventCodeList", eventCode);
		putList(map, "referenceIdList", referenceIdList);
		put(map, "parentDocumentId", parentDocumentID);
		put(map, "parentDocumentRelationship", parentDocumentRelationship);
		// Authors come after the standard fields and before the custom slots.
		putAuthors(map, author);
		// Custom slots come last, so a slot named referenceIdList would overwrite
		// referenceIdList[0] and the keys after it.
		if (customSlotMap != null)
			for (Map.Entry<String, List<String>> e : customSlotMap.entrySet())
				putList(map, e.getKey(), e.getValue());
		return map;
	}

	@Override
	public String toString() {
		// TreeMap sorts keys as strings, so the log is stable, but index 10 sorts before 2:
		// authorPerson[10] comes before authorPerson[2].
		return getClass().getSimpleName() + new TreeMap<String, String>(dump());
	}

	static void put(Map<String, String> map, String key, String value) {
		if (value != null)
			map.put(key, value);
	}

	/**
	 * Indexes follow list positions even when a value is null: ["a", null, "b"] under key k gives
	 * k[0]=a and k[2]=b, with no k[1].
	 */
	static void putList(Map<String, String> map, String key, List<String> values) {
		if (values == null)
			return;
		for (int i = 0; i < values.size(); i++)
			put(map, key + "[" + i + "]", values.get(i));
	}

	/**
	 * The index goes after the suffix. With index "[0]", a code with value c, scheme s and display
	 * d gives confidentialityCode[0]=c, confidentialityCodeScheme[0]=s and
	 * confidentialityCodeDisplay[0]=d. Any of the three that is null gives no key.
	 */
	static void putCode(Map<String, String> map, String key, String index, IHEClassification code) {
		if (code == null)
			return;
		put(map, key + index, code.getNodeRepresentation());
		put(map, key + "Scheme" + index, code.getCodingScheme());
		put(map, key + "Display" + index, code.getDisplayName());
	}

	/**
	 * A null code in the list is skipped by putCode, and the other codes keep their positions as
	 * indexes.
	 */
	static void putCodes(Map<String, String> map, String key, List<IHEClassification> codes) {
		if (codes == null)
			return;
		for (int i = 0; i < codes.size(); i++)
			putCode(map, key, "[" + i + "]", codes.get(i));
	}

	/**
	 * Each author gets its own index i, and its lists get a second index j from putList, so the
	 * first author's second institution is authorInstitution[0][1]. A null author is skipped
	 * without shifting the indexes of the authors after it.
	 */
	static void putAuthors(Map<String, String> map, List<AuthorMetadata> authors) {
		if (authors == null)
			return;
		for (int i = 0; i < authors.size(); i++) {
			AuthorMetadata a = authors.get(i);
			if (a == null)
				continue;
			String idx = "[" + i + "]";
			put(map, "authorPerson" + idx, a.getAuthorPerson());
			putList(map, "authorInstitution" + idx, a.getAuthorInstitution());
			putList(map, "authorRole" + idx, a.getAuthorRole());
			// The key is authorSpecialty, although the getter spells it Speciality.
			putList(map, "authorSpecialty" + idx, a.getAuthorSpeciality());
			putList(map, "authorTelecommunication" + idx, a.getAuthorTelecommunication());
		}
	}

	/** The XDS form of a time: UTC "yyyyMMddHHmmss"; null gives null. */
	static String formatTime(Calendar cal) {
		return cal == null ? null : DateFormater.formatDate(cal);
	}
}

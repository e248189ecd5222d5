/*
 * Looks up, in a DICOM archive, which requested studies and instances it already holds, using
 * either DICOM C-FIND or QIDO (JSON) depending on the constructor. The chosen backend is kept in
 * dofind. Each diff call connects it, queries the studies first and then the instances, and
 * disconnects in a finally block. The study queries fill patStudyContainer with patient data and a
 * short study summary per study UID. Each instance result then gets its study's patient data
 * attached. The private dispatch methods pick the CFind or QuidoQuery branch by instanceof.
 * getCachePatientID reads the map left by the latest diff call, so it only has data after diff has
 * queried.
 */
package com.lanbelor.xds.handler.xdsi.impl;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfig;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.dcm.DcmEndpointImpl;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.handler.xdsi.dicom.CFind;
import com.lanbelor.xds.handler.xdsi.dicom.QuidoQuery;
import com.lanbelor.xds.handler.xdsi.dicom.queryI;
import com.lanbelor.xds.parser.XdsRetrieveRqParser;
import com.lanbelor.xds.parser.obj.XdsISeriesItem;
import com.lanbelor.xds.parser.obj.XdsIStudyItem;
import com.lanbelor.xds.parser.obj.XdsRetrieveItem;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

public class ComputeDiff {
	
	/**
	 * Supplies the logger to every step; the request-based diff also casts it to
	 * XdsTransactionInstance to reach the retrieve request parser.
	 */
	private SusiHttpTransactionInstance trans=null;

	/**
	 * Query backend chosen by the public constructor; the dispatch methods treat anything that is
	 * not a CFind as a QuidoQuery.
	 */
	private queryI dofind=null;
	
	/**
	 * Patient identity and study summary taken from one study-level response, with nested entries
	 * for the response's other patient IDs.
	 */
	public class PatientData {
		public String patientID=null;
		public String issuerOfPatientID = null;
		public String styDsc="";
		public Vector<PatientData> OtherPatientIDsSequence = new Vector<ComputeDiff.PatientData>();
		
		/**
		 * Reads ID, issuer and summary from the DICOM item. Each OtherPatientIDsSequence item
		 * becomes a nested PatientData built the same way, so the nesting follows the data. An
		 * absent or empty sequence leaves the vector empty.
		 */
		public PatientData(Attributes dcmData,STL stl) {
			patientID=_readTag(dcmData, Tag.PatientID,trans.stl());
			issuerOfPatientID=_readTag(dcmData, Tag.IssuerOfPatientID, trans.stl());
			styDsc=_createStudyInfo(dcmData,stl);
			Sequence seq=dcmData.getSequence(Tag.OtherPatientIDsSequence);
			if (seq==null || seq.size()==0) return;
			int len = seq.size();
			for (int i=0;i<len;i++) {
				Attributes item=seq.get(i);
				stl.debug("OtherPatientIDsSequence ["+i+"] -> \n"+item);
				OtherPatientIDsSequence.addElement(new PatientData(item,stl));
			}
		}
		
		
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(" patientID ["+patientID+"] issuerOfPatientID ["+issuerOfPatientID+"]\n");
			// Only the first level of nested entries is printed; deeper nesting is not walked.
			Iterator<PatientData> iter= OtherPatientIDsSequence.iterator();
			while (iter.hasNext()) {
				PatientData item=iter.next();
				sb.append("\tOtherPatientIDsSequence -> patientID ["+item.patientID+"] issuerOfPatientID ["+item.issuerOfPatientID+"]");
			}
			
			return sb.toString();
		}
		
		/**
		 * JSON counterpart of the Attributes constructor, reading keys in the DICOM JSON tag form.
		 * The nested sequence's items are taken from its "Value" array. When the sequence lookup
		 * yields null, no nested entries are added.
		 */
		public PatientData(JSONObject dcmData,STL stl) throws Exception {
			patientID=_readTag(dcmData, "00100020", trans.stl());
			issuerOfPatientID = _readTag(dcmData, "00100021", trans.stl());
			styDsc=_createStudyInfo(dcmData);
			JSONObject seqObj= dcmData.getJSONObject("00101002");
			if (seqObj==null) return;
			JSONArray valueArray = seqObj.getJSONArray("Value");
			int len = valueArray.length();
			for (int i=0;i<len;i++) {
				JSONObject item=valueArray.getJSONObject(i);
				stl.debug("OtherPatientIDsSequence ["+i+"] -> "+item);
				OtherPatientIDsSequence.addElement(new PatientData(item,stl));
			}
		}
		
	}
	/**
	 * Builds a C-FIND backend from the endpoint's AETs, host and port. A non-secure endpoint
	 * passes null for cipher suites, TLS version, key managers and trust managers. A secure one
	 * fills all four from its client SSL config.
	 */
	public ComputeDiff(SusiHttpTransactionInstance trans,DcmEndpointImpl cfindWSE) throws Exception {
		this.trans=trans;
		
		if (!cfindWSE.isSecure()) {
			dofind = new CFind(cfindWSE.getCallingAET(),cfindWSE.getCalledAET(),cfindWSE.host(), cfindWSE.port(),null,null,null,null,trans.stl());
		} else {
			trans.stl().info("set security.");
			SSLConfig sslConfig=cfindWSE.sslConfig(SSLConfigType.Client);
			
			// Key and trust managers are both created with the algorithm named in the same SSL
			// config.
			KeyManager[] keymanagers=sslConfig.keyStore().createKeyManagers(sslConfig.algorithm());
			
			TrustManager[] trustmanagers= sslConfig.trustStore().createTrustManagers(sslConfig.algorithm());
			dofind = new CFind(cfindWSE.getCallingAET(),cfindWSE.getCalledAET(),cfindWSE.host(), cfindWSE.port(),sslConfig.cipherSuites()
					,sslConfig.tlsVersion(),keymanagers,trustmanagers,trans.stl());

		}
		
		
	}
	
	/**
	 * Builds a QIDO backend that treats HTTP 200, 201 and 204 as success.
	 */
	public ComputeDiff(SusiHttpTransactionInstance trans,WSE ewse) throws Exception {
		this.trans=trans;
		TreeSet<String> successHttpRspCodes = new TreeSet<String>();
		successHttpRspCodes.add("204");
		successHttpRspCodes.add("200");
		successHttpRspCodes.add("201");
		dofind = new QuidoQuery(trans,ewse,successHttpRspCodes);
	}
	
	/**
	 * Leaves trans and dofind null, so any diff call on such an instance fails at its first use of
	 * them.
	 */
	private ComputeDiff() {
		
	}
	
	/**
	 * Maps study UID to PatientData. It is null before the first querying diff call and replaced
	 * by a fresh map at the start of each one, so results never carry over between calls.
	 */
	private HashMap<String,PatientData> patStudyContainer=null;
	
	/**
	 * Queries the study and, unless everything is loaded from ELGA, the single instance.
	 * @param loadEverythingFromElga - if true, only the study is queried
	 * @return found instances keyed by SOP instance UID
	 * @throws Exception
	 */
	public HashMap<String,ReportInfo> diff(boolean loadEverythingFromElga,
			String styUID,String serUID,String sopUID) throws Exception {
		HashMap<String,ReportInfo> cacheFoundContainerH =  new HashMap<String,ReportInfo>();
		// A UID shorter than two characters counts as missing. The method then returns an empty
		// map without connecting, and patStudyContainer keeps its previous contents.
		if (styUID==null || styUID.length()<2 || serUID==null || serUID.length()<2 ||
				sopUID==null || sopUID.length()<2) {
			trans.stl().info("Missing one of styUID ["+styUID+"] or serUID ["+serUID+"] or sopUID ["+sopUID+"] -> dont query dicom cache.");
			return cacheFoundContainerH;
		}
		patStudyContainer=new HashMap<String,ComputeDiff.PatientData>();
		// connect runs before the try, so a failed connect does not trigger disconnect.
		dofind.connect();
		try {
			// The study query must run first: it fills patStudyContainer, which _queryInstance
			// reads to attach patient data.
			_queryStudy(patStudyContainer,trans,styUID);
			if (!loadEverythingFromElga) {
				_queryInstance(cacheFoundContainerH,trans,styUID,serUID,sopUID,patStudyContainer);
			}
			return cacheFoundContainerH;
		} finally {
			dofind.disconnect();
		}
	}
	
	public PatientData getCachePatientID(String styUID) {
		if (patStudyContainer==null) return null;
		else return patStudyContainer.get(styUID);
	}
	
	/**
	 * Queries all studies of the retrieve request and, unless everything is loaded from ELGA,
	 * their instances (by series if more than QUERY_BY_SERIES_HIGHWATERMARK items are requested).
	 * @param loadEverythingFromElga - if true, only the studies are queried
	 * @return found instances keyed by SOP instance UID
	 * @throws Exception
	 */
	public HashMap<String,ReportInfo> diff(boolean loadEverythingFromElga) throws Exception {
		// seriesContainerH only collects series-query hits; the items the caller asked for are
		// copied from it into cacheFoundContainerH.
		HashMap<String,ReportInfo> cacheFoundContainerH =  new HashMap<String,ReportInfo>();
		HashMap<String,ReportInfo>  seriesContainerH = new HashMap<String, ReportInfo>();
		
		patStudyContainer=new HashMap<String,ComputeDiff.PatientData>();
		dofind.connect();
		try {
			XdsRetrieveRqParser parser =((XdsTransactionInstance)trans).retrieveRequestParser();
			// Counts every item across all studies first, so that one threshold decision applies
			// to the whole request. For example, two studies with one series of three items each
			// give itemcnt 6. Since 6 > 4, every series is queried as a whole and no
			// single-instance query runs. With four items in total, each item is queried on its
			// own instead.
			int itemcnt = 0;
			List<XdsIStudyItem> studies = parser.studies();
			for (XdsIStudyItem study : studies) {
				for (XdsISeriesItem series : study.series()) {
					for (XdsRetrieveItem item : series.items()) {
						itemcnt++;
					}
				}
			}
			for (XdsIStudyItem study : studies) {
				// Every study is queried even when loadEverythingFromElga is true; in that case
				// nothing else runs in this loop.
				_queryStudy(patStudyContainer,trans,study.studyInstanceUID());
				for (XdsISeriesItem series : study.series()) {
					// Above the threshold, one query per series replaces the per-item queries for
					// that series.
					if (!loadEverythingFromElga && itemcnt>QUERY_BY_SERIES_HIGHWATERMARK) {
						trans.stl().debug("Query by Series ! imgCount [" + itemcnt + "] > MAX [" + QUERY_BY_SERIES_HIGHWATERMARK + "]");
						_queryInstancesBySeries(seriesContainerH,trans,study.studyInstanceUID(),series.seriesInstanceUID(),patStudyContainer);
					}
					for (XdsRetrieveItem item : series.items()) {
						if (!loadEverythingFromElga) {
							// An item returned by its series query goes straight into the result,
							// keyed by its document UID.
							if (seriesContainerH.containsKey(item.docUid())) {
								ReportInfo info = seriesContainerH.get(item.docUid());								
								cacheFoundContainerH.put(item.docUid(), info);		
								trans.stl().debug("Query by Instance ["+item.docUid()+"] not necessary, image found from series query! imgCount [" + itemcnt + "]");
								continue;
							}
							// Above the threshold, items the series query did not return are
							// skipped, not queried one by one, so they are absent from the result.
							if (itemcnt>QUERY_BY_SERIES_HIGHWATERMARK) {
								trans.stl().debug("Query by Instance ["+item.docUid()+"] already done by series ! imgCount [" + itemcnt + "]");
								continue;
							}
							trans.stl().debug("Query by Instance ["+item.docUid()+"] ! imgCount [" + itemcnt + "]");
							_queryInstance(cacheFoundContainerH,trans,study.studyInstanceUID(),
									series.seriesInstanceUID(),
									item.docUid(),patStudyContainer);
						}
					}
				}
			}
			return cacheFoundContainerH;
		} finally {
			dofind.disconnect();
		}
	}
	/**
	 * Dispatches to the C-FIND or QIDO variant. The returned map is the same one passed in, or
	 * null when nothing came back; both diff methods ignore it.
	 */
	private HashMap<String,PatientData> _queryStudy(HashMap<String,PatientData> container,SusiHttpTransactionInstance trans,String studyUID) throws Exception {
		if (dofind instanceof CFind)
			return _queryStudyCFind((CFind)dofind,container,trans, studyUID);
		else 
			return _queryStudyQuido((QuidoQuery)dofind,container,trans, studyUID);
	}
	
	/**
	 * More than this many requested items in total switches diff to per-series queries.
	 */
	private static final int QUERY_BY_SERIES_HIGHWATERMARK=4;
	/**
	 * Queries the study by C-FIND and stores the patient data per study UID.
	 * 
	 * @param trans
	 *            SusiHttpTransactionInstance (Service and Environment
	 *            informations)
	 * @param studyUID
	 *            Study Instance UID
	 * @return the container, or null if the query returns no data.
	 * @throws Exception
	 */
	
	private HashMap<String,PatientData> _queryStudyCFind(CFind cfind,HashMap<String,PatientData> container,SusiHttpTransactionInstance trans,String studyUID) throws Exception {
		trans.stl().startPart("_queryStudyCFind", " styUID:"+studyUID);
		try {
			List<Attributes> data = null;
			trans.stl().debug("styUID:" + studyUID);

			// An empty Attributes is passed as the extra query keys.
			data = cfind.queryStudy(studyUID, new Attributes());
			
			
			if (data == null) {
				trans.stl().info("Returns no data for styUID ["+studyUID+"] ("+cfind.getConnectionInfo()+")");
				// A null result from the backend is only logged; callers ignore the returned null,
				// and the container stays unchanged for this study.
				return null;
			}  else {
				for (int i = 0; i < data.size(); i++) {
					Attributes dcmData = data.get(i);
					String patID = _readTag(dcmData, Tag.PatientID, trans.stl());
					String qstyUID = _readTag(dcmData, Tag.StudyInstanceUID,trans.stl());
					PatientData pinfo = new PatientData(dcmData,trans.stl());
					// Keyed by the study UID in the response, not the requested one. If two
					// responses carry the same UID, the last one wins.
					container.put(qstyUID, pinfo);
					// Publishes the summary to the StatusInfo singleton for this study UID.
					StatusInfo.getInstance().updateStudyDesc(qstyUID,trans, pinfo.styDsc);
					trans.stl().info("Patient [" + patID + "] with Study [" + qstyUID +"] styDesc ["+pinfo.styDsc+"]");
				}
			}
			return container;			
		} finally {
			trans.stl().stopActPart();
		}
		
	}
	

	/**
	 * Erzeugt eine Kurzbeschreibung der Studie (Datum, Modalitaeten, Beschreibung).
	 */
	private String _createStudyInfo(JSONObject dcmData) {
		// Concatenates raw date, time, modalities and description; a missing value appears as the
		// text "null". Any read error is printed and replaced by the fixed text "Study Desc.".
		try {
			String modalidies=_readTag(dcmData, "00080061",trans.stl());
			String stydesc = _readTag(dcmData, "00081030",trans.stl());
			String stdate = _getStudyDateTimeD(dcmData);
			return stdate+" "+modalidies+" "+stydesc;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "Study Desc.";
		
	}
	/**
	 * Erzeugt eine Kurzbeschreibung der Studie (Datum, Modalitaeten, Beschreibung).
	 */
	public static String createStudyInfo(Attributes dcmData,STL stl) {
		// Public static entry point to the Attributes-based summary.
		return _createStudyInfo(dcmData,stl);
	}
	/**
	 * Erzeugt eine Kurzbeschreibung der Studie (Datum, Modalitaeten, Beschreibung).
	 */
	private static String _createStudyInfo(Attributes dcmData,STL stl) {
		// Falls back to Modality when ModalitiesInStudy is absent, so instance-level data still
		// yields a modality.
		String modalidies=_readTag(dcmData, Tag.ModalitiesInStudy,stl);
		if (modalidies==null) {
			modalidies=_readTag(dcmData, Tag.Modality,stl);
		}
		// A missing description is concatenated as the text "null".
		String stydesc = _readTag(dcmData, Tag.StudyDescription,stl);
		String stdate = _getStudyDateTimeD(dcmData);
		return stdate+" "+modalidies+" "+stydesc;
		
	}
	
	/**
	 * Shared static formatter giving day.month.year hours:minutes.
	 */
	private static final SimpleDateFormat FmtDateTime=new SimpleDateFormat("dd.MM.yyyy HH:mm");
	
	/**
	 * Prefers the combined StudyDateAndTime. Otherwise it merges StudyDate and StudyTime, or uses
	 * StudyDate alone when there is no time. It returns an empty string when no date is found.
	 */
	private static String _getStudyDateTimeD(Attributes dcmData) {
		Date d = dcmData.getDate(Tag.StudyDateAndTime);
		if (d==null) {
			Date dateValue=dcmData.getDate(Tag.StudyDate);
			Date timeValue=dcmData.getDate(Tag.StudyTime);
			if (dateValue!=null && timeValue!=null) {
				d=_toDateTime(dateValue,timeValue);
			} else if (dateValue!=null) {
				d=dateValue;
			}
		}
		if (d==null) return "";
		String styDate=FmtDateTime.format(d);
		return styDate;
		
	}
	/**
	 * JSON variant: joins the raw date and time strings with a space, without parsing or
	 * reformatting them.
	 */
	private String  _getStudyDateTimeD(JSONObject dcmData) throws Exception {
		    String styDate=_readTag(dcmData, "00080020", trans.stl());
		    String styTime=_readTag(dcmData, "00080030", trans.stl());
			return styDate+" "+styTime;
	}
	
	
	/**
	 * Returns null without a date and the date alone without a time.
	 */
	private static Date _toDateTime(Date date,Date time) {
		if (date==null) return null;
		if (time==null) return date;
		Calendar dateCal=new GregorianCalendar();
		dateCal.setTime(date);
		
		Calendar timeCal=new GregorianCalendar();
		timeCal.setTime(time);
		// take the day from the date value and the time of day from the time value
		timeCal.set(Calendar.YEAR, dateCal.get(Calendar.YEAR));
		timeCal.set(Calendar.MONTH, dateCal.get(Calendar.MONTH));
		timeCal.set(Calendar.DATE, dateCal.get(Calendar.DATE));
		
		// The result keeps the time value's hours, minutes and seconds on the date value's day.
		return timeCal.getTime();
		
	}
	
	/**
	 * Queries the study by QIDO and stores the patient data per study UID.
	 * 
	 * @param trans
	 *            SusiHttpTransactionInstance (Service and Environment
	 *            informations)
	 * @param studyUID
	 *            Study Instance UID
	 * @return the container, or null if the query returns no data.
	 * @throws Exception
	 */
	private HashMap<String,PatientData> _queryStudyQuido(QuidoQuery quido,HashMap<String,PatientData> container,SusiHttpTransactionInstance trans,String studyUID) throws Exception {
		trans.stl().startPart("_queryStudyQuido", " styUID:"+studyUID);
		try {
			JSONArray data = null;
			trans.stl().debug("styUID:" + studyUID);
			TreeSet<String> successHttpRspCodes = new TreeSet<String>();
			successHttpRspCodes.add("204");
			successHttpRspCodes.add("200");
			successHttpRspCodes.add("201");
			// Study-level attributes requested from QIDO; these feed the study summary built in
			// PatientData.
			List<Integer> tagsL = new Vector<Integer>();
			tagsL.add(Tag.ModalitiesInStudy);
			tagsL.add(Tag.StudyDate);
			tagsL.add(Tag.StudyTime);
			tagsL.add(Tag.StudyDescription);
			
			data = quido.queryStudy(studyUID,tagsL);
			if (data == null) {
				trans.stl().info("Returns no data for styUID ["+studyUID+"] ("+quido.getConnectionInfo()+")");
				return null;
			}  else {
				for (int i = 0; i < data.length(); i++) {
					JSONObject dcmData = data.getJSONObject(i);
					String patID = _readTag(dcmData, "00100020", trans.stl());
					String qstyUID = _readTag(dcmData, "0020000D",trans.stl());
					trans.stl().info("Patient [" + patID + "] with Study [" + qstyUID +"]");
					PatientData pinfo = new PatientData(dcmData,trans.stl());
					container.put(qstyUID, pinfo);
					StatusInfo.getInstance().updateStudyDesc(qstyUID,trans, pinfo.styDsc);
					trans.stl().info("Patient [" + patID + "] with Study [" + qstyUID +"] styDesc ["+pinfo.styDsc+"]");
				}
			}
			return container;			
		} finally {
			trans.stl().stopActPart();
		}
		
	}
	
	/**
	 * Dispatches the per-series instance query to the C-FIND or QIDO variant, by the same rule as
	 * _queryStudy.
	 */
	private void _queryInstancesBySeries(HashMap<String, ReportInfo> seriesContainerH,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		if (dofind instanceof CFind)
			_queryInstancesBySeriesCFind((CFind)dofind,seriesContainerH,trans,studyUID,serUID,
					patStyContainer);
		else
			_queryInstancesBySeriesQuido((QuidoQuery)dofind,seriesContainerH,trans,studyUID,serUID,
					patStyContainer);

	}
	
	/**
	 * Dispatches the single-instance query to the C-FIND or QIDO variant.
	 */
	private void _queryInstance(HashMap<String, ReportInfo> container,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,String sopuids,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		if (dofind instanceof CFind)
			_queryInstanceCFind((CFind)dofind,container,trans,studyUID,serUID, sopuids,
					patStyContainer);
		else
			_queryInstanceQuido((QuidoQuery)dofind,container,trans,studyUID,serUID, sopuids,
					patStyContainer);

	}
	
	private void _queryInstancesBySeriesCFind(CFind cfind,HashMap<String, ReportInfo> seriesContainerH,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		trans.stl().startPart("_queryInstances by CFind", " serUID:"+serUID);
		try {
			List<Attributes> data = null;
			trans.stl().debug("serUID:" + serUID);
			// Passes null as extra keys. A null result is only logged and leaves seriesContainerH
			// unchanged.
			data = cfind.queryInstanceBySeriesUID(studyUID, serUID, null);
			if (data == null) {
				trans.stl().info("Returns no data for serUID ["+serUID+"] ("+cfind.getConnectionInfo()+")");
			}  else {
				for (int i = 0; i < data.size(); i++) {
					Attributes dcmData = data.get(i);
					// _createInfo throws when a response lacks the SOP instance, series or study
					// UID, which aborts the whole diff call.
					ReportInfo info = _createInfo(dcmData,trans.stl());
					if (info!=null) {
						// Patient data is looked up by the response's study UID and is null if
						// that study gave no study-level result.
						info.setPatID(patStyContainer.get(info.styUID));
						trans.stl().info(info);
						seriesContainerH.put(info.sopInstUID, info);
					}
				}
			}
		} finally {
			trans.stl().stopActPart();
		}		
		
	}
	
	private void _queryInstanceCFind(CFind cfind,HashMap<String, ReportInfo> container,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,String sopuid,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		trans.stl().startPart("_queryInstanceCFind by CFind", " serUID:"+serUID+" sopuid: "+sopuid);
		try {
			List<Attributes> data = null;
			trans.stl().debug("serUID:" + serUID);
			// Queries one SOP instance. A null result is only logged and adds nothing to the
			// container.
			data = cfind.queryInstance(studyUID, serUID, sopuid, null);
			if (data == null) {
				trans.stl().info("Returns no data for sopuid ["+sopuid+"] ("+cfind.getConnectionInfo()+")");
			}  else {
				for (int i = 0; i < data.size(); i++) {
					Attributes dcmData = data.get(i);
					ReportInfo info = _createInfo(dcmData,trans.stl());
					if (info!=null) {
						// Attaches patient data from the study map, which is null for a study
						// without a study-level result.
						info.setPatID(patStyContainer.get(info.styUID));
						trans.stl().info(info);
						container.put(info.sopInstUID, info);
					}
				}			}
		} finally {
			trans.stl().stopActPart();
		}		
	}
	
	private void _queryInstancesBySeriesQuido(QuidoQuery quido,HashMap<String, ReportInfo> seriesContainerH,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		trans.stl().startPart("_queryInstancesBySeriesQuido", " serUID:"+serUID);
		try {
			JSONArray data = null;
			trans.stl().debug("serUID:" + serUID);
			TreeSet<String> successHttpRspCodes = new TreeSet<String>();
			successHttpRspCodes.add("204");
			successHttpRspCodes.add("200");
			successHttpRspCodes.add("201");
			
			// Series-level QIDO query; each hit is keyed by SOP instance UID, so duplicates
			// replace earlier entries.
			data = quido.queryInstanceBySeriesUID(studyUID, serUID,false);
			if (data == null) {
				trans.stl().info("Returns no data for serUID ["+serUID+"] ("+quido.getConnectionInfo()+")");
			}  else {
				for (int i = 0; i < data.length(); i++) {
					JSONObject dcmData = data.getJSONObject(i);
					ReportInfo info = _createInfo(dcmData,trans.stl());
					if (info!=null) {
						info.setPatID(patStyContainer.get(info.styUID));
						trans.stl().info(info);
						seriesContainerH.put(info.sopInstUID, info);
					}
				}
			}
		} finally {
			trans.stl().stopActPart();
		}		
		
	}

	private void _queryInstanceQuido(QuidoQuery quido,HashMap<String, ReportInfo> container,
			SusiHttpTransactionInstance trans,String studyUID,String serUID,String sopuid,
			HashMap<String,PatientData> patStyContainer) throws Exception {
		trans.stl().startPart("_queryInstanceQuido", " serUID:"+serUID+" sopuid: "+sopuid);
		try {
			JSONArray data = null;
			TreeSet<String> successHttpRspCodes = new TreeSet<String>();
			successHttpRspCodes.add("204");
			successHttpRspCodes.add("200");
			successHttpRspCodes.add("201");
			
			// Single-instance QIDO query; a null result is only logged and adds nothing.
			data = quido.queryInstance(studyUID, serUID, sopuid,false);
			if (data == null) {
				trans.stl().info("Returns no data for sopuid ["+sopuid+"] ("+quido.getConnectionInfo()+")");
			}  else {
				for (int i = 0; i < data.length(); i++) {
					JSONObject dcmData = data.getJSONObject(i);
					ReportInfo info = _createInfo(dcmData,trans.stl());
					if (info!=null) {
						// Patient data comes from the study map filled earlier in the same diff
						// call.
						info.setPatID(patStyContainer.get(info.styUID));
						trans.stl().info(info);
						container.put(info.sopInstUID, info);
					}
				}			
			}
		} finally {
			trans.stl().stopActPart();
		}		
		
	}
	
	
	/**
	 * Returns the first value of the tag as a string, or null when the attribute is absent.
	 */
	private static String _readTag(Attributes dcmData,int tag,STL stl) {
		return dcmData.getString(tag);
	}

	/**
	 * Returns the first element of the tag's "Value" array. Strings are returned as is and numbers
	 * go through getInt. A null tag object or an empty or missing array gives null. Any other
	 * element type, and any exception, is rethrown as an Exception naming the tag.
	 */
	private String _readTag(JSONObject dcmData, String tag,STL stl) throws Exception {
		try {
			String value=null;
			JSONObject tagObj = dcmData.getJSONObject(tag);
			if (tagObj==null) return null;
			JSONArray valueArray = tagObj.getJSONArray("Value");
			if (valueArray!=null && valueArray.length()>0) {
				Object first=valueArray.get(0);
				if (first instanceof String)
					value=valueArray.getString(0);
				else if (first instanceof Number) {
						value=""+valueArray.getInt(0);	
				} else throw new JSONException("Error reading Tag ["+tag+"] -> JSONArray[0] unknown type ["+valueArray.getClass().getSimpleName()+"]");
			}
			return value;
		} catch (Exception e) {
			throw new Exception("Error reading Tag ["+tag+"]:"+e.getMessage());
		}
		
	}

	/**
	 * Builds a ReportInfo from one C-FIND response. The SOP instance, series and study UIDs must
	 * be non-empty, otherwise it throws. The SOP class may be null, and the constructor's last two
	 * arguments are always null.
	 */
	private ReportInfo _createInfo(Attributes dcmData,STL stl) throws Exception {
		stl.info("Query Response:" + dcmData);
		String sopInstUID = _readTag(dcmData,Tag.SOPInstanceUID, stl);
		String seqUID =_readTag(dcmData, Tag.SeriesInstanceUID, stl);
		String styUID = _readTag(dcmData,Tag.StudyInstanceUID, stl);
		String sopClass = _readTag(dcmData, Tag.SOPClassUID, stl);
		if (sopInstUID == null || sopInstUID.length() < 1)
			throw new Exception("Query doesn't return SOPInstanceUID.");
		if (seqUID == null || seqUID.length() < 1)
			throw new Exception("Query doesn't return SeriesInstanceUID.");
		if (styUID == null || styUID.length() < 1)
			throw new Exception("Query doesn't return StudyInstanceUID.");

		// Also writes the SOP instance UID to standard output, besides the logger.
		System.out.println("sopInstUID:" + sopInstUID+" ");

		ReportInfo info = null;
		info = new ReportInfo(styUID, seqUID, sopInstUID,
				null,null);
		info.setSopClass(sopClass);
		return info;
	}

	/**
	 * JSON counterpart of the Attributes variant, with the same required UIDs and the same thrown
	 * messages.
	 */
	private ReportInfo _createInfo(JSONObject dcmData,STL stl) throws Exception {
		stl.info("Query Response:" + dcmData);
		String sopInstUID = _readTag(dcmData, "00080018", stl);
		String seqUID =	    _readTag(dcmData, "0020000E", stl);
		String styUID =     _readTag(dcmData, "0020000D", stl);
		String sopClass = 	_readTag(dcmData, "00080016", stl); 	
		if (sopInstUID == null || sopInstUID.length() < 1)
			throw new Exception("Query doesn't return SOPInstanceUID.");
		if (seqUID == null || seqUID.length() < 1)
			throw new Exception("Query doesn't return SeriesInstanceUID.");
		if (styUID == null || styUID.length() < 1)
			throw new Exception("Query doesn't return StudyInstanceUID.");

		ReportInfo info = null;
		info = new ReportInfo(styUID, seqUID, sopInstUID,
				null,null);
		info.setSopClass(sopClass);
		return info;
	}
	
}

package com.lanbelor.xds.handler.soo;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoSOO;
import com.lanbelor.exception.info.SExceptionInfoXDS;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.transaction.SusiTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.handler.XdsHandler;
import com.lanbelor.xds.parser.XdsSubmitRqParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.XdsDocs;
import com.lanbelor.xds.parser.obj.values.XdsValueString;
import com.lanbelor.xds.parser.obj.values.XdsValueStringList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.susi.DtoDSService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;

/**
 * Sets the MDRElgaSOOFlag slot of each submitted document from the soo column of the encounter row
 * named by the document's encounter ID. A failure on one document is logged and does not stop the
 * others.
 */
public class XdsSooDbResolver extends XdsHandler {

	private boolean overwriteAlreadyExistingSlot = false;
	private DtoDSService dtoService = null;
	private static final String TABLE = "encounter";
	private static final String PRI = "pri";
	private static final String DISC = "discts";
	private static final String INPAT = "inpat";
	private static final String SOO = "soo";
	private static final String ENCOUNTER = "encounter";

	
	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();

		// Defaults to false, so a document that already has a non-blank SOO slot keeps its value.
		overwriteAlreadyExistingSlot = handler().getAttrValBool("overwriteAlreadyExistingSlot", false);
		dtoService = (DtoDSService) handler().filter().resolveHierarchicalNN(new String[] {"EncounterDatasource", "DtoDatasource"});
		// Class loading fails when no datasource is resolved, so execute can use dtoService
		// without a null check.
		if (dtoService == null) {
			throw new CodeSystemException(this.getClass().getName() + ": Can't read DataSource cfg [EncounterDatasource/DtoDatasource]");
		}

		new STLSoapSysOut().info(this.getClass() + " classLoaded");
	}

	/**
	 * Entry point for soo DB resolver
	 */
	@Override
	public HandlerTerminationCondition execute(XdsTransactionInstance trans) throws SException {
		XdsSubmitRqParser parser = trans.submitRequestParser();
		XdsDocs docs = parser.getDocs();
		trans.stl().info("got '" + docs.size() + "' docs to check the encounterID");

		boolean metadataChanged = false;

		for (Iterator<XdsDoc> it = docs.iterator(); it.hasNext();) {
			XdsDoc doc = (it.next());

			try {

				XdsValueString uniqueID = XdsDoc.T_UniqueID.getXValue(doc);
				XdsValueString mdrElgaSOO = XdsDoc.T_MDRElgaSOOFlag.getXValue(doc);

				// A blank or whitespace-only slot counts as absent and is always filled.
				if (mdrElgaSOO != null && // There is a Slot
						mdrElgaSOO.value() != null && mdrElgaSOO.value().trim().length() > 0) {

					trans.stl().info(" Doc [" + uniqueID.value() + "] contains " 
								+ XdsDoc.T_MDRElgaSOOFlag.getId() + " Slot with value [" + mdrElgaSOO.value()
								+ "] and overwriteAlreadyExistingSlot is [" + overwriteAlreadyExistingSlot + "]");

					if (!this.overwriteAlreadyExistingSlot) {
						continue;
					}
					// and we overwrite the value
				}
				

				String sooText = this._validate(parser, doc, trans);

				trans.stl().info("Document [" + uniqueID + "] -> isValid [" + sooText + "]");

				// This exception is caught below and only logged, so the document is left
				// unchanged.
				if (sooText == null) {
					throw new SException(SExceptionInfoSOO.SOOValueValitationException, "Error validating the SOO for doc [" + doc.getId() + "]", trans
							.actHandlerExecuted().buildCfgHierarchyInfo());
				}
				
				trans.stl().info("Add SOO Status [" + sooText + "] for Dokcument [" + uniqueID + "]");

				// The old slot is removed before the new one is added, so the document ends with
				// exactly one SOO value. The slot cache is then cleared so later reads see the new
				// value.
				doc.removeSlot(XdsDoc.T_MDRElgaSOOFlag, trans.stl());
				doc.addSlot(XdsDoc.T_MDRElgaSOOFlag.getId(), sooText);
				doc.getSlots_cache().clear();
				metadataChanged = true;

			} catch (Exception e) {// Case that es not stoping the process
				trans.stl().info( new Object[]{"Error validating the SOO for doc [" + doc.getId() + "] [" + e.getMessage() + "]", e });
			}
		}

		// Save SOAP Body doc Contents
		if (metadataChanged == true) {
			// Runs only if some slot changed. The parser is rebuilt after saving so that later
			// handlers read the updated metadata.
			try {
				trans.data().soapRqMessage().saveChanges();
				trans.renewSubmitRqParser();
				trans.stl().trace("saveChanges on soapRqMessage done");
			} catch (Exception e) {
				throw new SException(SExceptionInfoXDS.UnexpectedError, "Error saving soapRqMessage for metadata changes.", trans.actHandlerExecuted()
						.buildCfgHierarchyInfo(), e);
			}
		}
		try {
			// The body is dumped whether or not anything changed. A SOAP failure here is only
			// logged.
			trans.stl().addContent(STLLevel.DEBUG, new STLXmlElemContent(trans.data().soapRqMessage().getSOAPBody(), "Encounter"));
		} catch (SOAPException e) {
			trans.stl().error(e);
		}

		return HandlerTerminationCondition.CONTINUE;
	}

	/**
	 * Workhorse of the Handler. 
	 * All evaluated values are stored with storeCachedObject (so we can use them later) and the soo value is returned
	 * @param parser
	 * @param doc
	 * @param trans
	 * @return the soo value "1"/"0", or "NA" if no encounter was found
	 * @throws Exception
	 */
	private String _validate(XdsSubmitRqParser parser, XdsDoc doc, XdsTransactionInstance trans) throws Exception {

		XdsValueString kisPatientIDV = XdsDoc.T_SourcePatientId.getXValue(doc);
		XdsValueStringList refIdListV = XdsDoc.T_RefIdList.getXValue(doc);
		// sourcePatientId is only checked for presence; the lookup uses the encounter ID alone.
		if (kisPatientIDV == null || kisPatientIDV.value() == null || kisPatientIDV.value().trim().length() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.sourcePatientID is empty.", trans.actHandlerExecuted()
					.buildCfgHierarchyInfo());
		}

		if (refIdListV == null || refIdListV.value() == null || refIdListV.value().size() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.referenceIdList is empty.", trans.actHandlerExecuted()
					.buildCfgHierarchyInfo());
		}

		List<String> encounterL = this._filterRefIdList(refIdListV.value(), "urn:ihe:iti:xds:2015:encounterId");
		if (encounterL == null || encounterL.size() == 0) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException, "XDS Doc Metadata.referenceIdList.urn:ihe:iti:xds:2015:encounterId is empty.",
					trans.actHandlerExecuted().buildCfgHierarchyInfo());
		}
		// _filterRefIdList throws on more than one match, so this is the only encounter ID. It has
		// the form "id^^^authority", and that whole string is compared against the encounter
		// column.
		String encounterID = encounterL.get(0);

		DBConnect dbconnect = null;
		try {
			dbconnect = new DBConnect(dtoService, trans.stl());
			dbconnect.setAutoCommit(false);

			String text;
			text = this._selectStatus(encounterID, dbconnect, trans, trans.stl());
			trans.stl().debug("text:" + text);

			return text;

		} catch (Exception e) {
			// Every lookup failure is wrapped with the handler name, and execute logs it per
			// document.
			throw new SException(SExceptionInfoSOO.InternlServiceError, this.getName(), e);

		} finally {// Save work

			try {
				dbconnect.commitAndClose();
			} catch (Exception e) {
				trans.stl().error(e);
			}
		}

	}
	

	/**
	 * Filters the referenceIdList values by the given identifier type code and returns
	 * them as "id^^^assigningAuthority".
	 * @param values
	 * @param identifierTypeCode
	 * @return the matching values
	 * @throws SException if more than one value matches
	 */
	private List<String> _filterRefIdList(List<String> values, String identifierTypeCode) throws SException {

		List<String> ret = null;

		if (values != null) {

			ret = new ArrayList<String>();

			for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
				// CX: id^^^assigningAuthority^identifierTypeCode
				String[] components = iter.next().split("\\^");
				// At least five components are needed to read the type code. For example,
				// "123^^^1.2.3&ISO^urn:ihe:iti:xds:2015:encounterId" yields "123^^^1.2.3&ISO".
				// Components after the type code are dropped.
				if (components.length > 4) {

					if (components[0] != null// id
							&& components[4] != null // identifier type code
							&& identifierTypeCode.equals(components[4])) {

						ret.add(components[0] + "^^^" +  components[3]);
					}
				}
			}

		}

		// Two matching encounter IDs are ambiguous, so the document fails instead of one being
		// chosen.
		if (ret.size() > 1) {
			throw new SException(SExceptionInfoSOO.SOOValueValitationException,
					"Got more than 1 XDS Doc Metadata Value for referenceIdList.urn:ihe:iti:xds:2015:encounterId", this.getName());
		}
		return ret;
	}

	/**
	 * Finds the entry for the given encounter ID in the encounter table and responds with the soo status.
	 * @param encounterID
	 * @param dbconnection
	 * @param trans
	 * @param stl
	 * @return "1" if soo is set, "0" if not, "NA" if no encounter was found
	 * @throws SException
	 * @throws SQLException
	 * @throws IDGeneratorException
	 */
	protected String _selectStatus(String encounterID, DBConnect dbconnection, XdsTransactionInstance trans, STL stl) throws SException, SQLException, IDGeneratorException {

		SooEntry entry = this._selectEntry(encounterID, dbconnection, stl);

		if (entry == null) {
			stl.info("No encounter found with id [" + encounterID + "]");
			return "NA";
		}

		try {
			// Caching the values is best effort. A failure only warns and does not change the
			// returned status.
			entry.dumpValues(encounterID, trans);
		} catch (Exception e) {
			stl.warn(e);
		}


		// soo set in the row gives "1", soo not set gives "0", and no row at all gives "NA"
		// (returned above).
		final String failed = "1";//fail/found
		final String success = "0";//found/suceeded

		stl.info("Encounter ["+encounterID+"] ->  SOO ["+entry.isSoo+"]");
		if (entry.isSoo) {
			return failed;
		} else {
			return success;
		}
	}



	/**
	 * Reads the pri, discts, inpat and soo columns of the encounter with the given ID.
	 * @param encounterID
	 * @param dbconnection
	 * @param stl
	 * @return the entry, or null if no encounter was found
	 * @throws SException
	 * @throws SQLException
	 * @throws IDGeneratorException
	 */
	protected SooEntry _selectEntry(String encounterID, DBConnect dbconnection, STL stl)
			throws SException, SQLException, IDGeneratorException {

		String fields = PRI +","+DISC+","+INPAT+","+SOO;

		// Table and column names come from constants. Only the encounter ID is bound as a
		// parameter.
		String sql = "Select " + fields + " FROM " + TABLE + " WHERE ";
		sql = sql.concat(" "+ENCOUNTER+" = ? ");

		stl.debug(sql);
		PreparedStatement stmt = dbconnection.createPrepareStatment(sql, false);

		try {

			int attr = 1;
			_setString(attr++, encounterID, stmt, stl);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is read; any further rows for the same encounter are
			// ignored.
			if (rs.next() != false) {
				SooEntry entry = new SooEntry();
				String tmp = rs.getString(1);
				// A flag is true only if the column text is exactly "1". Null or any other text
				// gives false. discts is kept as raw text.
				entry.isIdent = "1".equals(tmp);		//PRI
				entry.discharged = rs.getString(2);	//DISCH
				tmp = rs.getString(3);
				entry.isInpatient = "1".equals(tmp); 	//INPAT
				tmp = rs.getString(4);
				entry.isSoo = "1".equals(tmp); 			//SOO
				return entry;
			}
			return null; // information not found
		} finally {
			// Closing the statement also closes its ResultSet under JDBC.
			stmt.close();
		}
	}

	private PreparedStatement _setString(int pos, String value, PreparedStatement stmt, STL stl) throws SQLException {
		stl.debug("[" + pos + "] -> [" + value + "]");
		stmt.setString(pos, value);
		return stmt;
	}

	protected class SooEntry {
		// PRI 
		boolean isIdent = false;
		
		// DISCH
		String discharged = null;
		
		// INPAT 
		boolean isInpatient = false;
		
		// SOO 
		boolean isSoo = false;
		
		public void _storeCache(String key, String value, SusiTransactionInstance trans) {
			try {
				// Keys get the prefix "Document_", e.g. "Document_soo". Null is stored as "", so a
				// missing discharge value reads as an empty string.
				String cKey = "Document_" + key;
				String tmp = value;
				if (tmp == null) {
					tmp = "";
				}
				trans.data().storeCachedObject(cKey, tmp);
				trans.stl().debug("stored cache key [" + cKey + "] value [" + tmp + "]");
			} catch (Exception e) {
				trans.stl().warn(e); // no action that kills this transaction
			}
		}
		
		public void dumpValues(String encounterID, SusiTransactionInstance trans) {
			try {
				_storeCache("Encounter", encounterID, trans);
				_storeCache("isIdent", ""+isIdent, trans);
				// Readers of the cache must use this key spelling exactly as written.
				_storeCache("discharedDate", discharged, trans);
				_storeCache("isInPatient", ""+isInpatient, trans);
				// Booleans are cached as "true"/"false", not "1"/"0".
				_storeCache("soo", ""+isSoo, trans);

			} catch (Exception e) {
				trans.stl().warn(e); // no action that kills this transaction
			}
		}

	}
}

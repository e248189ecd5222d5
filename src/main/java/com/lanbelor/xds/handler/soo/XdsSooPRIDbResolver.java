package com.lanbelor.xds.handler.soo;

import com.lanbelor.exception.SException;
import com.lanbelor.generalpurpose.utils.id.IDGeneratorException;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.melvitro.dto.db.DBConnect;

import java.sql.SQLException;

/** soo handler that also logs the PRI status */
public class XdsSooPRIDbResolver extends XdsSooDbResolver {

	/**
	 * Find and entry for the given encounter ID in the encounter table and
	 * respond with the soo status.
	 */
	@Override
	protected String _selectStatus(String encounterID, DBConnect dbconnection, XdsTransactionInstance trans, STL stl)
			throws SException, SQLException, IDGeneratorException {

		// Same lookup and "NA"/"1"/"0" mapping as the base class; the only difference is that PRI
		// is also logged.
		SooEntry entry = this._selectEntry(encounterID, dbconnection, stl);

		if (entry == null) {
			stl.info("No encounter found with id [" + encounterID + "]");
			return "NA";
		}

		try {
			entry.dumpValues(encounterID, trans);
		} catch (Exception e) {
			stl.warn(e);
		}

		final String failed = "1"; // fail/found
		final String success = "0";// found/suceeded

		stl.info("Encounter [" + encounterID + "] -> PRI [" + entry.isIdent + "] SOO [" + entry.isSoo + "]");
		if (entry.isSoo) {// SOO == 1 ->
			return failed;
		}

		// Both branches return "0", so the inpatient flag does not change the result.
		boolean isInPat = entry.isInpatient;
		if (isInPat == false) {// means it is an outpatient
			return success;
		}

		return success;
	}

}

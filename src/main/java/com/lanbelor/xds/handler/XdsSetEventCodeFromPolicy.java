/*
 * Adds event codes to the documents of an XDS submit request or query response, based on which use
 * cases the patient's XACML policy contains. The policy is read from the transaction cache under a
 * configured key. getGeNUseCaseIDs turns its acp:rsp policy sets into a set of predefined use case
 * codes. Each document's type, class, practice setting and facility type codes are then matched
 * against fixed rules to decide which of those codes it gets. Every document is also indexed by
 * its unique ID, so that a second pass can attach the patient's own policy sets, found by
 * getInsurantCustomUseCaseIDs, to the documents that getInsurantUseCaseData lists for them.
 */
package com.lanbelor.xds.handler;

import com.lanbelor.exception.SException;
import com.lanbelor.exception.info.SExceptionInfoEnforce;
import com.lanbelor.exception.info.SExceptionInfoPAP;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.translog.soap.contents.STLXmlElemContent;
import com.lanbelor.xds.parser.XdsSubmitRqQueryRspParser;
import com.lanbelor.xds.parser.obj.XdsDoc;
import com.lanbelor.xds.parser.obj.values.XdsValueClassification;
import com.lanbelor.xds.parser.obj.values.XdsValueClassificationList;
import com.lanbelor.xds.transaction.XdsTransactionInstance;
import com.lanbelor.xml.inspection.XmlInspector;
import com.lanbelor.xml.inspection.data.CExpression;
import com.lanbelor.xml.inspection.data.CNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs as one step in a handler chain for an XdsTransactionInstance. It declares no fields, so all
 * state lives in the transaction and in the locals of execute.
 */
public class XdsSetEventCodeFromPolicy extends XdsHandler
{
	/**
	 * Returns CONTINUE on every path that does not throw, including the early exit, so the chain
	 * goes on whether or not any code was added.
	 */
	public HandlerTerminationCondition execute( XdsTransactionInstance trans ) throws SException
	{
		// Only submit and query actions carry documents to flag; any other action leaves the
		// transaction untouched.
		if( !trans.isSubmitAction() && !trans.isQueryAction() )
		{
			trans.stl().debug( "do not execute XdsSetEventFromPolicy - no submit or query action" );
			return HandlerTerminationCondition.CONTINUE;
		}
		// The prefix forms the cache key. For example, an attribute value of defaultPolicyCacheKey
		// gives POLICY:defaultPolicyCacheKey, which must equal the key under which an earlier
		// policy resolver stored the policy.
		String policyCacheKey = "POLICY:" + (String)handler().getAttrVal( "policyCacheKey", "defaultPolicyCacheKey" );
		// Throws NOPolicyFound when nothing is cached, before any document is read.
		Element policy = getPolicy( trans, policyCacheKey );
		// Serialising the whole policy into the log is skipped unless content-level debug logging
		// is on.
		if( trans.stl().shouldLog().debugContent() ) {
			trans.stl().debug( new STLXmlElemContent( policy, "XACML-Policy" ) );
		}
		// The same parser type serves both actions, and the documents in its list are the ones
		// addEventCode is called on below.
		XdsSubmitRqQueryRspParser parser = trans.queryRspOrSubmitRqParser();
		trans.stl().debug("XdsSetEventCodeFromPolicy: Docs count="+parser.getDocs().size());
		// Holds the predefined use case codes found in the policy. Only the presence of a key
		// matters below, since every lookup just compares the result with null.
		HashMap<String,String> objGeNUCMap = null;
		try
		{
			objGeNUCMap = getGeNUseCaseIDs(trans,policy);
		}
		catch (Exception e)
		{
			// A failure while reading the policy sets is reported as InvalidConsent, with the
			// original exception kept as cause.
			throw new SException( SExceptionInfoPAP.InvalidConsent, e.getMessage( ), handler( ).buildCfgHierarchyInfo( ), e );
		}
		
		// Indexes documents by unique ID for the custom use case pass. A later document with the
		// same unique ID replaces an earlier one, so only the last of them is found there.
		Map<String,XdsDoc> map = new HashMap<String,XdsDoc>();
		// Each document goes through every rule below independently, so one document can receive
		// several different codes.
		for( XdsDoc doc : parser.getDocs() )
		{
			try 
			{
				//Add Haffnet if the document carries the IV contract event code
				XdsValueClassificationList XdsValClassList = XdsDoc.T_EventCode.read( doc, false );
	
				// A missing event code classification yields null rather than an empty list; both
				// cases skip the loop below.
				ArrayList<XdsValueClassification> objEventCodeList = (XdsValClassList != null) ? (ArrayList<XdsValueClassification>)XdsValClassList.value() : null;
				
				// Records whether the document already carries the BMP code, so the MED rule below
				// does not add the BMP flag a second time.
				boolean bolHasBMP = false;
				// Read once per document because it serves both the existing-code check in the
				// loop and the lookup in objGeNUCMap.
				String strBMPCode = (String)handler().getAttrVal( "BMPCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.3" );
				
				if( objEventCodeList != null && !objEventCodeList.isEmpty() )
				{
					for( XdsValueClassification objEventCode : objEventCodeList )
					{
						// Event codes without a code value are ignored rather than passed to the
						// equals calls.
						if( objEventCode.getNodeRepresentation( ) != null )
						{						
							// A document carrying the IVVertrag code gets the Haffnet code
							// directly, whether or not the policy holds the matching use case.
							if( objEventCode.getNodeRepresentation( ).equals( (String)handler().getAttrVal( "IVVertrag", "12078100127" ) ) )
							{
								doc.addEventCode( (String)handler().getAttrVal( "HaffnetCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.1" ), (String)handler().getAttrVal( "HaffnetDisplay", "HaffNet-AMEOS Aufnahme- und Entlassmanagement" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
							}
							if( objEventCode.getNodeRepresentation( ).equals( strBMPCode ) )
							{
								bolHasBMP = true;
							}
						}
					}
				}
				// Any of these four classifications can be missing; it then stays null, and every
				// rule that needs it fails.
				XdsValueClassification XdsValTypeCode 					= XdsDoc.T_TypeCode.read( doc, false );
				XdsValueClassification XdsValClassCode 					= XdsDoc.T_ClassCode.read( doc, false );
				XdsValueClassification XdsValPracticeSettingCode 		= XdsDoc.T_PracticeSettingCode.read( doc, false );
				XdsValueClassification XdsValHealthcareFacilityTypeCode = XdsDoc.T_HealthcareFacilityTypeCode.read( doc, false );
			
				// Only the first schema of a classification is used. For example, a type code with
				// schemas [A, B] is compared as schema A, while one with no schemas gets a null
				// schema and matches no rule.
				String strTypeCode 								= (XdsValTypeCode != null) ? XdsValTypeCode.getNodeRepresentation() : null;
				String strTypeCodeSchema 						= (XdsValTypeCode != null && XdsValTypeCode.getSchemas() != null && !XdsValTypeCode.getSchemas().isEmpty()) ? (String)XdsValTypeCode.getSchemas().get(0) : null;
				String strClassCode 							= (XdsValClassCode != null) ? XdsValClassCode.getNodeRepresentation() : null;
				String strClassCodeSchema 						= (XdsValClassCode != null && XdsValClassCode.getSchemas() != null && !XdsValClassCode.getSchemas().isEmpty()) ? (String)XdsValClassCode.getSchemas().get(0) : null;
				String strPracticeSettingCode 					= (XdsValPracticeSettingCode != null) ? XdsValPracticeSettingCode.getNodeRepresentation() : null;
				String strPracticeSettingSchema 				= (XdsValPracticeSettingCode != null && XdsValPracticeSettingCode.getSchemas() != null && !XdsValPracticeSettingCode.getSchemas().isEmpty()) ? (String)XdsValPracticeSettingCode.getSchemas().get(0) : null;
				String strHealthcareFacilityTypeCode 			= (XdsValHealthcareFacilityTypeCode != null) ? XdsValHealthcareFacilityTypeCode.getNodeRepresentation() : null;
				String strHealthcareFacilityTypeSchema 			= (XdsValHealthcareFacilityTypeCode != null && XdsValHealthcareFacilityTypeCode.getSchemas() != null && !XdsValHealthcareFacilityTypeCode.getSchemas().isEmpty()) ? (String)XdsValHealthcareFacilityTypeCode.getSchemas().get(0) : null;
				
				// These lines only log the extracted values; {null} marks a missing code or
				// schema.
				trans.stl( ).debug( "**************** Check the following document for flagging:\n" );
				trans.stl( ).debug( "ClassCode:" + ((strClassCode!=null)?strClassCode:"{null}") + ", Schema=" + ((strClassCodeSchema!=null)?strClassCodeSchema:"{null}") );
				trans.stl( ).debug( "TypeCode:" + ((strTypeCode!=null)?strTypeCode:"{null}") + ", Schema=" + ((strTypeCodeSchema!=null)?strTypeCodeSchema:"{null}") );
				trans.stl( ).debug( "PracticeSettingCode:" + ((strPracticeSettingCode!=null)?strPracticeSettingCode:"{null}") + ", Schema=" + ((strPracticeSettingSchema!=null)?strPracticeSettingSchema:"{null}") );
				trans.stl( ).debug( "HealthcareFacilityTypeCode:" + ((strHealthcareFacilityTypeCode!=null)?strHealthcareFacilityTypeCode:"{null}") + ", Schema=" + ((strHealthcareFacilityTypeSchema!=null)?strHealthcareFacilityTypeSchema:"{null}") );
				
				// Only medication documents, with type 77603-9 and class MED in the given schemas,
				// are checked for the Haffnet and BMP flags.
				if( (XdsValTypeCode != null && XdsValTypeCode.getNodeRepresentation( ) != null && XdsValTypeCode.getNodeRepresentation( ).equals( "77603-9" ) && XdsValTypeCode.getSchemas( ) != null && !XdsValTypeCode.getSchemas( ).isEmpty( ) && ((String)XdsValTypeCode.getSchemas( ).get( 0 )).equals( "2.16.840.1.113883.6.1" ))
					&& (XdsValClassCode != null && XdsValClassCode.getNodeRepresentation( ) != null && XdsValClassCode.getNodeRepresentation( ).equals( "MED" ) && XdsValClassCode.getSchemas( ) != null && !XdsValClassCode.getSchemas( ).isEmpty( ) && ((String)XdsValClassCode.getSchemas( ).get( 0 )).equals( "1.3.6.1.4.1.19376.3.276.1.5.8" )) )
				{
					// Uses the same HaffnetCode attribute that getGeNUseCaseIDs stores as key, so
					// both sides stay in step when that attribute is configured differently.
					String strHaffnetYes = objGeNUCMap.get((String)handler().getAttrVal( "HaffnetCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.1" ));
					trans.stl( ).debug( "Patient is assigned to the scenario 'Haffnet' and we have to check the documents for flagging: "+(strHaffnetYes!=null) );
					//Add Haffnet flag (if patient is assigned to the scenario)
					if( strHaffnetYes != null )
					{
						trans.stl( ).debug( "Add Haffnet flag to document" );
						doc.addEventCode( (String)handler().getAttrVal( "HaffnetCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.1" ), (String)handler().getAttrVal( "HaffnetDisplay", "HaffNet-AMEOS Aufnahme- und Entlassmanagement" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
					}
					// strBMPCode comes from the BMPCode attribute, the same key getGeNUseCaseIDs
					// uses for acp:rsp:03: policy sets.
					String strBMPYes = objGeNUCMap.get(strBMPCode);
					trans.stl( ).debug( "Patient is assigned to the scenario 'eMedikation' and we have to check the documents for flagging: "+(strBMPYes!=null) );
					//Add BMP flag (if patient is assigned to the scenario and the document has no BMP event code yet)
					if( strBMPYes != null && !bolHasBMP )
					{
						// Reached only when the policy holds an acp:rsp:03: set and the loop above
						// found no BMP event code on the document.
						trans.stl( ).debug( "Add eMedikation flag to document" );
						doc.addEventCode( strBMPCode, (String)handler().getAttrVal( "BMPDisplay", "eMedikation" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
					}
				}
				
				//classcode = AUS 					(Schema: 1.3.6.1.4.1.19376.3.276.1.5.8)
				//practicesetting = PAT 			(Schema: 1.3.6.1.4.1.19376.3.276.1.5.5)
				//type code = 57059-8				(LOINC: 2.16.840.1.113883.6.1)
				//Add Birth flag
				String strBirthYes = objGeNUCMap.get((String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ));
				// strBirthYes is non-null only when the policy has an acp:rsp:02: policy set; all
				// pregnancy rules below depend on it.
				trans.stl( ).debug( "Patient is assigned to the scenario 'Meine Schwangerschaft+' and we have to check the documents for flagging: "+(strBirthYes!=null) );
				//Add Pregnancy flag (if patient is assigned to Meine Schwangerschaft and we detect pregnancy)
				if( strBirthYes != null )
				{
					//PracticeSetting
					if( (strPracticeSettingCode != null && strPracticeSettingCode.equals("PAT") && strPracticeSettingSchema != null && strPracticeSettingSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.5"))
					//TypeCode 57059-8
						&& (strTypeCode != null && strTypeCode.equals("57059-8") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					//AUS class nur wenn PracticeSetting --> PAT
						&& (strClassCode != null && strClassCode.equals("AUS") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
					{
						// Rule for practice setting PAT with type 57059-8 and class AUS, each in
						// its schema. A document whose practice setting is PAT cannot also be
						// FRAU, so it skips the FRAU rules that follow.
						trans.stl( ).debug( "Add Schwangerschaft flag to document" );
						doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
					}
		
					//classcode = DUR
					//practicesetting = FRAU
					//type code = Geburtsberichte (GEBU) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
					if( (strPracticeSettingCode != null && strPracticeSettingCode.equals("FRAU") && strPracticeSettingSchema != null && strPracticeSettingSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.4")) )
					{
						// Inside the FRAU branch, whose practice setting schema ends in .5.4
						// rather than the .5.5 used for PAT, the six rules need different type
						// codes: GEBU, BEFU or 26436-6, BILD, OPDK, BERI, or one of 11490-0,
						// 34105-7 and 18842-5. At most one of them adds the code to a given
						// document.
						if( (strTypeCode != null && strTypeCode.equals("GEBU") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
							&& (strClassCode != null && strClassCode.equals("DUR") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
						{
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
						//classcode = LAB
						//Type Code = Befunde (BEFU) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9) or 26436-6 (LOINC: 2.16.840.1.113883.6.1)
						if( strTypeCode != null && strTypeCodeSchema != null
							&& (strClassCode != null && strClassCode.equals("LAB") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8"))
							&& ( (strTypeCode.equals("BEFU") && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
								|| (strTypeCode.equals("26436-6") && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))) )
						{
							// Two type code and schema pairs qualify here with class LAB. The
							// outer null checks on strTypeCode and strTypeCodeSchema guard the
							// equals calls inside the OR.
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
						//classcode = BEF
						//Type Code = Bilder (BILD) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
						if( (strTypeCode != null && strTypeCode.equals("BILD") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
							&& (strClassCode != null && strClassCode.equals("BEF") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
						{
							// Class BEF with type BILD. The hospital rules further down accept
							// BILD with either class BIL or class BEF.
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
						//classcode = DUR
						//Type Code = Operationskonzepte und Operationsdurchführungen (OPDK) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
						if( (strTypeCode != null && strTypeCode.equals("OPDK") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
							&& (strClassCode != null && strClassCode.equals("DUR") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
						{
							// Same class DUR as the GEBU rule above but a different type, so the
							// two cannot both fire for one document.
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
						//classcode = BRI
						//Type Code = Berichte (BERI) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
						if( (strTypeCode != null && strTypeCode.equals("BERI") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
							&& (strClassCode != null && strClassCode.equals("BRI") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
						{
							// Class BRI with the BERI type in the .5.9 schema.
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
						//classcode = BRI
						//Type Code = Berichte, Entlassung (11490-0)(LOINC: 2.16.840.1.113883.6.1) || Typ Code = Berichte, Notaufnahme (34105-7) (LOINC: 2.16.840.1.113883.6.1) || Typ code = Bericht, Notfallmedizin (18842-5) (LOINC: 2.16.840.1.113883.6.1)
						if( strTypeCode != null && strTypeCodeSchema != null
							&& (strClassCode != null && strClassCode.equals("BRI") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8"))
							&& ( ( strTypeCode.equals("11490-0") && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
								|| (strTypeCode.equals("34105-7") && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
								|| (strTypeCode.equals("18842-5") && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))) )
						{
							// Any of three type codes, all in the same schema, with class BRI. If
							// such a document also has facility type KHS, it gets the hospital
							// code further down as well.
							trans.stl( ).debug( "Add Schwangerschaft flag to document" );
							doc.addEventCode( (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" ), (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
						}
					}//endif Practicetsetting = "FRAU"
				}//endif Add Birth flag
				
				// KH-Verwaltung Flag (if patient is assigned to the scenario)
				//HealthCareFacilityTypeCode = KHS
				String strMyHospitalYes = objGeNUCMap.get((String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ));
				// strMyHospitalYes is non-null only when the policy has an acp:rsp:06: policy set.
				// Each hospital rule repeats that test together with facility type KHS and its
				// schema.
				trans.stl( ).debug( "Patient is assigned to the scenario 'Meine Krankenhausaufenthalte' and we have to check the documents for flagging: "+(strMyHospitalYes!=null) );

				//HealthCareFacilityTypeCode = KHS
				//classcode = BRI
				//Type Code = Berichte, Entlassung (11490-0) (LOINC: 2.16.840.1.113883.6.1)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("11490-0") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					&& (strClassCode != null && strClassCode.equals("BRI") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// Hospital rule for type 11490-0 with class BRI.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = BRI
				//Type Code = Berichte, Notaufnahme (34105-7) (LOINC: 2.16.840.1.113883.6.1)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("34105-7") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					&& (strClassCode != null && strClassCode.equals("BRI") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// Same as the rule above but for type 34105-7. The hospital rules differ in
					// type or class code, so at most one of them matches a document.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = BRI
				//Type Code = Bericht, Notfallmedizin (18842-5) (LOINC: 2.16.840.1.113883.6.1)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("18842-5") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					&& (strClassCode != null && strClassCode.equals("BRI") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// Type 18842-5 with class BRI, the third of the BRI report types also accepted
					// by the FRAU rule.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = LAB
				//Type Code = Laborparameter (26436-6) (LOINC: 2.16.840.1.113883.6.1)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("26436-6") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					&& (strClassCode != null && strClassCode.equals("LAB") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// LAB with type 26436-6. A FRAU lab document with facility type KHS can get
					// both the pregnancy and the hospital code.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = LAB
				//Type Code = Befunde (BEFU) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("BEFU") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
					&& (strClassCode != null && strClassCode.equals("LAB") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// LAB with the BEFU type from the .5.9 schema, the other lab variant the FRAU
					// rule also accepts.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = DUR
				//Type Code = Operationskonzepte und Operationsdurchführungen (OPDK) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("OPDK") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
					&& (strClassCode != null && strClassCode.equals("DUR") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// Class DUR with type OPDK.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//PracticeSetting = KARD
				//classcode = BEF
				//Type Code = Diagnostische Funktionsdiagnostik (FUNK) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strPracticeSettingCode != null && strPracticeSettingCode.equals("KARD") && strPracticeSettingSchema != null && strPracticeSettingSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.4"))
					&& (strTypeCode != null && strTypeCode.equals("FUNK") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
					&& (strClassCode != null && strClassCode.equals("BEF") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// This is the only hospital rule that also checks the practice setting: KARD
					// in the .5.4 schema is required in addition to type FUNK and class BEF.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = BIL
				//Type Code = Bilder (BILD) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("BILD") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
					&& (strClassCode != null && strClassCode.equals("BIL") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// BILD is accepted with class BIL here and with class BEF in the next rule. A
					// document has one class code, so at most one of the two fires.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = BEF
				//Type Code = Bilder (BILD) (Schema: 1.3.6.1.4.1.19376.3.276.1.5.9)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("BILD") && strTypeCodeSchema != null && strTypeCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.9"))
					&& (strClassCode != null && strClassCode.equals("BEF") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					// Counterpart of the BIL rule above for class BEF.
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
				
				//HealthCareFacilityTypeCode = KHS
				//classcode = MED
				//Type Code = Medikations Dokument (56445-0) (LOINC: 2.16.840.1.113883.6.1)
				if( (strMyHospitalYes!=null) && (strHealthcareFacilityTypeCode != null && strHealthcareFacilityTypeCode.equals("KHS") && strHealthcareFacilityTypeSchema != null && strHealthcareFacilityTypeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.2"))
					&& (strTypeCode != null && strTypeCode.equals("56445-0") && strTypeCodeSchema != null && strTypeCodeSchema.equals("2.16.840.1.113883.6.1"))
					&& (strClassCode != null && strClassCode.equals("MED") && strClassCodeSchema != null && strClassCodeSchema.equals("1.3.6.1.4.1.19376.3.276.1.5.8") ))
				{
					trans.stl( ).debug( "Add Krankenhausaufenthalte flag to document" );
					// Type 56445-0 differs from the 77603-9 type that drives the Haffnet and BMP
					// rules, so a document cannot match both MED checks.
					doc.addEventCode( (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" ), (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" ), (String)handler().getAttrVal( "GeNPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.8" ), trans.stl( ) );
				}
			}
			catch (Exception ex)
			{
				// Any exception raised while classifying this document ends the whole handler as
				// UnexpectedError, and the remaining documents are not processed.
				throw new SException( SExceptionInfoPAP.UnexpectedError,ex.getMessage( ),	handler( ).buildCfgHierarchyInfo( ),ex );
			}
			//Add doc to map
			trans.stl( ).debug( "XdsSetEventCodeFromPolicy: Add doc to map with uniqueID="+(String)XdsDoc.T_UniqueID.read( doc, true ).value() );
			// The document is stored even when no rule matched, so every document can still
			// receive custom use case codes in the next pass.
			map.put((String)XdsDoc.T_UniqueID.read( doc, true ).value(),doc);
		}
		
		// Custom use case codes are tagged with this schema. The predefined codes above use the
		// GeNPolicySchema attribute instead.
		String userCreatedPolicySchema = (String)handler().getAttrVal( "userCreatedPolicySchema", "urn:oid:1.2.276.0.76.3.1.250.12.1.0.9" );
		
		try
		{
			// Runs only after every document is in the map, because the resource IDs from the
			// policy are resolved against it.
			HashMap<String,String> objCustomUCMap = getInsurantCustomUseCaseIDs(trans,policy);
			
			//Iterate over the custom use cases of the insurant
			Set<Map.Entry<String,String>> entrySet = objCustomUCMap.entrySet( );
			Iterator<Map.Entry<String,String>> objIterator = entrySet.iterator( );
			while( objIterator.hasNext( ) )
			{
				// The entry key, a PolicySetId, becomes the event code, and the value, its
				// description or the ID itself, becomes the display text.
				Map.Entry<String,String> objEntry = objIterator.next( );
				//Get the unique IDs of the documents referenced by the current use case id
				ArrayList<String> objResourceList = getInsurantUseCaseData(trans,policy,objEntry.getKey( ));
				// getInsurantUseCaseData returns an empty list rather than null when no resource
				// matches, so such a use case simply adds nothing.
				if(objResourceList != null && !objResourceList.isEmpty( ))
				{
					for(String strDocUniqueID : objResourceList)
					{
						trans.stl( ).debug( "XdsSetEventCodeFromPolicy: Search doc in map="+strDocUniqueID );
						// Resource IDs that name no document in this request or response are only
						// logged. For example, a use case listing three IDs of which one is
						// present flags just that document.
						XdsDoc doc = map.get(strDocUniqueID);
						if( doc != null )
						{
							doc.addEventCode( objEntry.getKey( ),objEntry.getValue( ),userCreatedPolicySchema,trans.stl( ) );
							trans.stl( ).debug( "XdsSetEventCodeFromPolicy: Set eventCode ("+objEntry.getKey( )+", "+objEntry.getValue( )+") for doc.uniqueID="+strDocUniqueID );
						}
						else
						{
							trans.stl( ).debug( "XdsSetEventCodeFromPolicy: Couldn't find doc in map="+strDocUniqueID );
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors in this pass, including failures in the policy lookups, are reported as
			// InvalidConsent, unlike the per-document errors above.
			throw new SException( SExceptionInfoPAP.InvalidConsent, e.getMessage( ),handler( ).buildCfgHierarchyInfo( ),e );
		}
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Fetches the cached policy element for the key and also stores it under the fixed key
	 * EnforceXdsBase_usedPolicy before returning it.
	 */
	private Element getPolicy( XdsTransactionInstance trans, String policyCacheKey ) throws SException
	{
		Element policy = (Element)trans.data().getCachedObject( policyCacheKey );
		if( policy == null ) {
			// The message names this handler's execution class so the configuration can be fixed
			// by placing a policy resolver earlier in the chain.
			throw new SException( SExceptionInfoEnforce.NOPolicyFound, policyCacheKey +", you must use a policy resolver prior to " + handler().executionClass(), handler().buildCfgHierarchyInfo() );
		}
		else {
			trans.data().storeCachedObject( "EnforceXdsBase_usedPolicy", policy );
			return policy;
		}
	}
	
	/**
	 * Searches and returns all customly created Patient-Defined Use Case IDs from the insurant
	 * policy
	 * 
	 * @param trans {@link XdsTransactionInstance}
	 * @param elemInsurantPolicy Insurant XACML policy
	 * @return {@link HashMap} containing <PolicySetID (Use Case ID)-Description> entries
	 * @throws Exception in case of an error
	 */
	private HashMap<String,String> getInsurantCustomUseCaseIDs( XdsTransactionInstance trans, Element elemInsurantPolicy ) throws Exception
	{
		// Selects the policy sets nested one level below the root policy set, the same selection
		// getGeNUseCaseIDs makes. compareNodes fills the list passed to it with the matches.
		String cPath = "PolicySet/PolicySet";
		CNode objNode = new CNode( new CExpression( cPath ) );
		ArrayList<Node> objPolicySetList = new ArrayList<Node>( );
		XmlInspector.compareNodes( objPolicySetList, elemInsurantPolicy, objNode );
		System.out.println( );
		trans.stl( ).debug( "getInsurantCustomUseCaseIDs: found policies in insurant policy="+objPolicySetList.size( ) );
		HashMap<String,String> objCustomUCMap = new HashMap<String,String>();
		//Iterate over PolicySets and filter internal policies
		for( Node objPolicySetNode : objPolicySetList )
		{
			// Policy sets without a PolicySetId are skipped along with the internal acp:rsp ones.
			String strPolicySetId = XmlInspector.getAttributeValue( objPolicySetNode, "PolicySetId" );
			//Internal policy sets start with acp:rsp --> skip it
			if( strPolicySetId != null && !strPolicySetId.startsWith( "acp:rsp" ) )
			{
				// Looks up Description in the XACML 2.0 policy namespace. A missing or empty
				// description falls back to the ID, so an ID of myCase with no Description gives
				// the entry myCase to myCase.
				Element elemDescription = XmlInspector.getSpecificElementByName( (Element) objPolicySetNode, "Description", "urn:oasis:names:tc:xacml:2.0:policy:schema:os" );
				String strDescription = (elemDescription!=null)?elemDescription.getTextContent():null;
				
				if( strDescription==null || strDescription.equals( "" ) )
				{
					strDescription=strPolicySetId;
				}
				
				trans.stl( ).debug( "getInsurantCustomUseCaseIDs: add policy to map="+strPolicySetId+", description="+strDescription );
				// A repeated PolicySetId keeps only the last description.
				objCustomUCMap.put( strPolicySetId,strDescription );
			}
			else
			{
				trans.stl( ).debug( "getInsurantCustomUseCaseIDs: skip the following policy="+strPolicySetId );
			}
		}
		return objCustomUCMap;
	}
	
	/**
	 * Maps the internal policy sets to predefined use case codes. The prefixes acp:rsp:01:, 02:,
	 * 03: and 06: map to the HaffnetCode, BirthCode, BMPCode and KHCode attributes, keyed by code
	 * with the display text as value. Other prefixes add nothing, and several sets with one prefix
	 * collapse to one entry: acp:rsp:02:a and acp:rsp:02:b give a single Birth entry.
	 */
	private HashMap<String,String> getGeNUseCaseIDs( XdsTransactionInstance trans, Element elemInsurantPolicy ) throws Exception
	{
		String cPath = "PolicySet/PolicySet";
		CNode objNode = new CNode( new CExpression( cPath ) );
		ArrayList<Node> objPolicySetList = new ArrayList<Node>( );
		XmlInspector.compareNodes( objPolicySetList, elemInsurantPolicy, objNode );
		trans.stl( ).debug( "getGeNUseCaseIDs: found policies in insurant policy="+objPolicySetList.size( ) );
		HashMap<String,String> objGeNUCMap = new HashMap<String,String>();
		//Map the internal acp:rsp policy sets to their use case codes
		for( Node objPolicySetNode : objPolicySetList )
		{
			String strPolicySetId = XmlInspector.getAttributeValue( objPolicySetNode, "PolicySetId" );
			
			// Each prefix test includes the trailing colon, so an ID such as acp:rsp:01 or
			// acp:rsp:010 matches none of them.
			if( strPolicySetId!=null && strPolicySetId.startsWith( "acp:rsp:01:" ) )
			{
				String strCode = (String)handler().getAttrVal( "HaffnetCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.1" );
				String strDisplay = (String)handler().getAttrVal( "HaffnetDisplay", "HaffNet-AMEOS Aufnahme- und Entlassmanagement" );
				trans.stl( ).debug( "getGeNUseCaseIDs: add policy to map="+strPolicySetId+" --> "+strCode );
				objGeNUCMap.put( strCode,strDisplay );
			}
			if( strPolicySetId!=null && strPolicySetId.startsWith( "acp:rsp:02:" ) )
			{
				String strCode = (String)handler().getAttrVal( "BirthCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.2" );
				String strDisplay = (String)handler().getAttrVal( "BirthDisplay", "Meine Schwangerschaft+" );
				trans.stl( ).debug( "getGeNUseCaseIDs: add policy to map="+strPolicySetId+" --> "+strCode );
				objGeNUCMap.put( strCode,strDisplay );
			}
			if( strPolicySetId!=null && strPolicySetId.startsWith( "acp:rsp:03:" ) )
			{
				String strCode = (String)handler().getAttrVal( "BMPCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.3" );
				String strDisplay = (String)handler().getAttrVal( "BMPDisplay", "eMedikation" );
				trans.stl( ).debug( "getGeNUseCaseIDs: add policy to map="+strPolicySetId+" --> "+strCode );
				objGeNUCMap.put( strCode,strDisplay );
			}
			if( strPolicySetId!=null && strPolicySetId.startsWith( "acp:rsp:06:" ) )
			{
				String strCode = (String)handler().getAttrVal( "KHCode", "urn:oid:1.2.276.0.76.3.1.250.12.1.8.9.6" );
				String strDisplay = (String)handler().getAttrVal( "KHDisplay", "Meine Krankenhausaufenthalte" );
				trans.stl( ).debug( "getGeNUseCaseIDs: add policy to map="+strPolicySetId+" --> "+strCode );
				objGeNUCMap.put( strCode,strDisplay );
			}
			else
			{
				trans.stl( ).debug( "getGeNUseCaseIDs: skip the following policy="+strPolicySetId );
			}
		}
		return objGeNUCMap;
	}
	
	
	/**
	 * Searches and returns an ArrayList containing document IDs which match to
	 * the given use case policy
	 * 
	 * @param trans XDS transaction object
	 * @param elemInsurantPolicy XACML policy object
	 * @param strPolicySetId Use case ID which is used as search value
	 * @return ArrayList containing document unique IDs
	 * @throws Exception in case of an error
	 */
	private ArrayList<String> getInsurantUseCaseData( XdsTransactionInstance trans, Element elemInsurantPolicy, String strPolicySetId ) throws Exception
	{
		// Starts empty, so the result is never null, even when nothing matches.
		ArrayList<String> objResourceValList = new ArrayList<String>(0);
		//Resource ID
		String strResourceId = "urn:oasis:names:tc:xacml:1.0:resource:resource-id";
		// Descends from the use case's policy set to each ResourceAttributeDesignator with the
		// resource-id attribute, then steps back to its parent ResourceMatch to take the
		// AttributeValue. For example, a use case acp:x selects PolicySet[@PolicySetId='acp:x']
		// before descending.
		String cPath = "PolicySet/PolicySet[@PolicySetId='" + strPolicySetId+ "']/PolicySet/Policy/Target/Resources/Resource/ResourceMatch/ResourceAttributeDesignator[@AttributeId='"+ strResourceId + "']/../AttributeValue";
		CNode objNode = new CNode( new CExpression( cPath ) );
		trans.stl( ).debug( "getInsurantUseCaseData: CNode=" + objNode );
		ArrayList<Node> objAttributeValueList = new ArrayList<Node>( );
		XmlInspector.compareNodes( objAttributeValueList, elemInsurantPolicy,objNode );
		trans.stl( ).debug( "getInsurantUseCaseData: Found resources=" + objAttributeValueList.size( ) );
		//Iterate over resources and add their values to the list
		for( Node objAttrValNode : objAttributeValueList )
		{
			//Resource value is used as the uniqueID of the document
			String strResourceVal = objAttrValNode.getTextContent( );
			trans.stl( ).debug( "getInsurantUseCaseData: Resource value=" + strResourceVal );
			// The text content is taken as it is and must later equal a document unique ID exactly
			// to be found in the map.
			objResourceValList.add( strResourceVal );
		}
		
		return objResourceValList;
	}
}

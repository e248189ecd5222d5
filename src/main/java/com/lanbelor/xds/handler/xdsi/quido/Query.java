/*
 * Builds DICOMweb QIDO-RS search URLs at study, series and instance level from a base endpoint
 * URL, wraps each URL in a WSEWrapped endpoint and sends it through one shared GET routine. That
 * routine asks for JSON, takes the charset from the response Content-Type header (UTF-8 if none is
 * given), decodes the body and returns a JSONArray, putting a lone JSON object into a one-element
 * array. An empty or missing body raises an exception instead of returning null, so callers never
 * receive null.
 */
package com.lanbelor.xds.handler.xdsi.quido;

import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.http.SusiHttpClient;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.xds.transaction.XdsTransactionInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query 
{
	
	public JSONArray queryStudy(XdsTransactionInstance trans, WSE wse, String studyUID) throws Exception
	{		
		// limit=1 caps the match at one study, and includefield=all asks the server for every
		// attribute instead of its default set.
		String qido_url = wse.url() + "/studies?StudyInstanceUID=" + studyUID + "&limit=1&offset=0&includefield=all";
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray queryStudy(XdsTransactionInstance trans, WSE wse, String studyUID, List<Integer> tagsL) throws Exception
	{
		String qido_url = wse.url() + "/studies?StudyInstanceUID=" + studyUID + "&limit=1&offset=0";
		// The loop adds each tag followed by a comma, and the substring below drops the final
		// comma; with an empty list it drops the '=' instead, leaving a bare includefield
		// parameter.
		qido_url = qido_url.concat("&includefield=");
		for (Integer tag : tagsL)
		{
			// For example, tag 0x00081060 becomes "00081060".
			String s = _getGroupElementForName(tag);
			qido_url = qido_url.concat(s + ",");			
		}		
		qido_url = qido_url.substring(0,qido_url.length()-1);
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray querySeries(XdsTransactionInstance trans, WSE wse, String studyUID, List<Integer> tagsL) throws Exception
	{
		// No limit is set, so every matching series of the study comes back; only the listed tags
		// are added to the default attributes.
		String qido_url = wse.url() + "/studies/" + studyUID + "/series?StudyInstanceUID=" + studyUID + "&offset=0";
		qido_url = qido_url.concat("&includefield=");
		for (Integer tag : tagsL)
		{
			String s = _getGroupElementForName(tag);
			qido_url = qido_url.concat(s + ",");			
		}		
		qido_url = qido_url.substring(0,qido_url.length()-1);		
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	/**
	 * Lookup table that maps a 4-bit value (0 to 15) to its hex digit.
	 */
	private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	// Formats a DICOM tag as eight upper-case hex digits (group followed by element)
	private static String _getGroupElementForName(int tag) 
	{
        // Each entry shifts one nibble into the low bits and masks it. The first needs no mask
        // because the unsigned shift already leaves 0 to 15, even for negative ints. Example:
        // 0x0020000D gives "0020000D".
        char[] s =
        {
        	HEX_DIGITS[(tag >>> 28)],
            HEX_DIGITS[(tag >>> 24) & 0xf],
            HEX_DIGITS[(tag >>> 20) & 0xf],
            HEX_DIGITS[(tag >>> 16) & 0xf],
            HEX_DIGITS[(tag >>> 12) & 0xf],
            HEX_DIGITS[(tag >>> 8) & 0xf],
            HEX_DIGITS[(tag >>> 4) & 0xf],
            HEX_DIGITS[(tag >>> 0) & 0xf]
        };
        return new String(s);
    }  	
	public JSONArray querySeries(XdsTransactionInstance trans, WSE wse, String studyUID, boolean includeAllfields) throws Exception
	{
		String qido_url = wse.url() + "/studies/" + studyUID + "/series?StudyInstanceUID=" + studyUID + "&offset=0";
		// The two fixed tags are always requested; when includeAllfields is true a second
		// includefield=all parameter is added, not a replacement.
		qido_url = qido_url.concat("&includefield=00081060,00080070");	
		if (includeAllfields)
		{
			qido_url = qido_url.concat("&includefield=all");
		}		
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray querySeries(XdsTransactionInstance trans, WSE wse, String studyUID, String serUID) throws Exception
	{
		// Filters by series UID under the study path and caps the result at one series.
		String qido_url = wse.url() + "/studies/" + studyUID + "/series?SeriesInstanceUID=" + serUID + "&limit=1&offset=0&includefield=all";
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray queryInstance(XdsTransactionInstance trans, WSE wse, String studyUID, String serUID, boolean includeAllfields) throws Exception
	{
		String qido_url = wse.url() + "/studies/" + studyUID + "/series/" + serUID + "/instances?SeriesInstanceUID=" + serUID + "&offset=0";
		if (includeAllfields)
		{
			qido_url = qido_url.concat("&includefield=all");
		}
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray queryInstanceByStudyUID(XdsTransactionInstance trans, WSE wse, String studyUID, boolean includeAllfields) throws Exception
	{
		// Searches instances across the whole study without the study/series path form used by
		// queryInstance.
		String qido_url = wse.url() + "/instances?StudyInstanceUID=" + studyUID + "&offset=0";
		if (includeAllfields)
		{
			qido_url = qido_url.concat("&includefield=all");
		}
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray queryInstanceBySeriesUID(XdsTransactionInstance trans, WSE wse, String studyUID, String seriesUID, boolean includeAllfields) throws Exception
	{
		String qido_url = wse.url() + "/instances?StudyInstanceUID=" + studyUID + "&SeriesInstanceUID=" + seriesUID + "&offset=0";
		if (includeAllfields)
		{
			qido_url = qido_url.concat("&includefield=all");
		}
		WSE quidoWSE = new WSEWrapped(wse, qido_url);
		return _query (trans, quidoWSE);
	}
	public JSONArray queryInstance(XdsTransactionInstance trans, WSE wse, String studyUID, String serUID, String sopUID, boolean includeAllfields) throws Exception
	{
		String qido_url = wse.url() + "/studies/" + studyUID + "/series/" + serUID + "/instances?SOPInstanceUID=" + sopUID + "&offset=0";
		if (includeAllfields)
		{
			qido_url = qido_url.concat("&includefield=all");
		}
		WSE quidoWSE = new WSEWrapped(wse, qido_url);	
		return _query (trans, quidoWSE);
	} 
	
	private JSONArray _query (XdsTransactionInstance trans, WSE wse) throws Exception
	{
		JSONArray dcmData = null;
		Map<String, String> httpRqHeaders = new HashMap<String, String>();		
		httpRqHeaders.put("Accept", "application/json");
		httpRqHeaders.put("Cache-control", "no-cache");
		trans.stl().debug(" Quido " + wse);
		// connect must run before process, which returns the raw response body used below.
		SusiHttpClient httpClient = new SusiHttpClient(wse, trans.stl(), "XdsISourceRetrieve", null, httpRqHeaders, false);
		httpClient.connect(wse, SusiHttpClient.HttpMethod.GET);
		byte[] rspData = httpClient.process(null);
		Map<String, List<String>> headerMap = httpClient.getHttpRspHeaders();
		// Only the first Content-Type value is examined.
		List<String> ctL = headerMap.get("Content-Type");
		String charset = "UTF-8";
		if ((ctL != null) && ctL.size() > 0)
		{
			String value = ctL.get(0);
			trans.stl().debug("Response 'Content-Type' = [" + value + "]");
			// Example: "application/dicom+json; charset=\"utf-8\"" splits into two parts; the
			// trimmed second part starts with charset=, and removing the quotes yields utf-8. If
			// several charset parameters appear, the last one wins.
			String [] t = value.split(";");
			if(t != null)
			{
				for (int i = 0; i < t.length; i++)
				{
					String string = t[i];
					if (string != null)
					{
						string = string.trim();
						if(string.startsWith("charset="))
						{
							 String tmp = string.substring("charset=".length());
							 trans.stl().debug("Found charset [" + tmp + "]");
							 tmp = tmp.trim();
							 tmp = tmp.replace("\"", "");
							 charset = tmp;
						}
					}
				}
			}
			
		}
		dcmData = _readAsJSON(rspData, charset, trans.stl());
		// Both an empty body and an empty decoded string end here as null, which becomes an error.
		if (dcmData == null)
		{
			throw new Exception("QUIDO returns no data for (" + wse + ")");
		}
		return dcmData;		
	}
	private JSONArray _readAsJSON (byte [] data, String charset, STL stl) throws Exception
	{
		if (data != null && data.length > 0)
		{
			stl.debug("Read as JSON with charset [" + charset + "]");
			try
			{
				String jsonData = new String(data, charset);
				if (jsonData != null && jsonData.length() > 0)
				{
					// Only the first character decides the shape, so a body with leading
					// whitespace goes to the JSONObject branch.
					if (jsonData.charAt(0) == '[')
					{
						JSONArray jarray = new JSONArray(jsonData);
				    	return jarray;
					}
					else
					{
						JSONObject jobj = new JSONObject(jsonData);
						JSONArray jarray = new JSONArray();
						jarray.put(jobj);
						return jarray;
					}
				}
				return null;
			}
			catch (Exception e)
			{
				// An unknown charset name or malformed JSON is logged together with the body,
				// decoded with the platform default charset, and then rethrown to the caller.
				stl.error(new String (data), e);
				throw e;
			}
		}
		else
		{
			stl.debug("Can't read as JSON, result is NULL or size = 0.");
		}
		return null;		
	}    
}

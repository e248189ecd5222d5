/*
 * Proxies QIDO-RS queries to a configured endpoint and streams the answer back to the HTTP client,
 * optionally copying every response byte to a dump file. On load, classLoaded reads the target
 * endpoint, a WADO-RS base URL and the dump settings. execute appends the request path, starting
 * at "/studies", "/series" or "/instances", to the endpoint URL. Instance queries are read as a
 * JSON array whose retrieve-URL tags are rewritten onto the WADO-RS base before they are returned.
 * Other queries are streamed straight through. Failures become an HTTP 524 error.
 */
package com.lanbelor.xds.handler.xdsi.handler;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.exception.SException;
import com.lanbelor.json.JSONArray;
import com.lanbelor.json.JSONException;
import com.lanbelor.json.JSONObject;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLResponseSize;
import com.lanbelor.xds.handler.xdsi.dicom.QuidoQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.dcm4che3.util.StreamUtils;

public class QuidoGateway  extends
		SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

	/**
	 * has to be the base wadous without any parsed part from request will be added 
	 * add to request urlpath (/stud...., /serie... /instances...)
	 */
	private WSE quidoWSE;
	/**
	 * Base that replaces scheme, host and port of rewritten retrieve URLs; only the path of the
	 * original URL is kept after it.
	 */
	private String wadorsUrl = null;
	private boolean dumpResponse = false;
	/**
	 * Only set when dumpResponse is true; classLoaded fails at load time if the directory does not
	 * exist.
	 */
	private String dumpResponseDir = null;

	@Override
	public void classLoaded() throws CodeSystemException {
		super.classLoaded();
		quidoWSE = (WSE) _getCfgValue("quidoWSE");
		wadorsUrl = handler().getAttrVal("wadorsUrl", "http://localhost:8081/REST/wadors");
		if(quidoWSE==null){
			throw new CodeSystemException("There must be  a <WSE key='quidoWSE' configured.");
		}
		dumpResponse = handler().getAttrValBool("dumpResponse", false);
		if(dumpResponse){
			dumpResponseDir = handler().getAttrValNotNull("dumpResponseDir");
			File tmpF = new File(dumpResponseDir);
			if(!tmpF.exists()){
				throw new CodeSystemException("dumpResponseDir ["+dumpResponseDir+"] doesn't exist.");
			}
		}
	}

	/**
	 * Returns the code item only when it is both configured and active, so an inactive quidoWSE
	 * counts as missing and fails classLoaded.
	 */
	protected Object _getCfgValue(String key) throws CodeSystemException {
		boolean ciExists = handler().ciExists(key);
		if (!ciExists) {
			return null;
		}
		CodeItem o = handler().getCI(key);
		if (!o.isActive()) {
			return null;
		}
		return o;
	}

	private boolean _isInstanceQuery(String queryString){
		// Matches "/instances" anywhere, so "/studies/1/series/2/instances" is an instance query
		// even though _getQueryPath cuts it at "/studies".
		return queryString.indexOf("/instances")!=-1;
	}
	
	private String _getQueryPath(String requrl) throws Exception {
		if(requrl.indexOf("/studies")!=-1){
			return requrl.substring(requrl.indexOf("/studies"));			
		} else if(requrl.indexOf("/series")!=-1){
			return requrl.substring(requrl.indexOf("/series"));
		} else if(requrl.indexOf("/instances")!=-1){
			return requrl.substring(requrl.indexOf("/instances"));
		} else {
			throw new Exception("Can't find pattern '/studies' or 'series' or '/instances' in ["+requrl+"]");
		}
	}

	@Override
	public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans)
			throws SException {
		TraceOutputStream responseOutput = null;
		FileOutputStream fout = null;
		try {
			if(dumpResponse){
				String fname = UUID.randomUUID().toString()+".rsp.http";
				if(fname.indexOf(":")!=-1){
					fname = fname.replace(":", "_");
				}
				String tracefname = dumpResponseDir+File.separatorChar+fname;
				trans.stl().info("write Client-Response to Trace-File ["+tracefname+"]");
				fout = new FileOutputStream(new File(tracefname));
			} else {
				fout = null;
			}
			// Every byte sent to the client goes through this stream, which also writes it to fout
			// when dumping and counts it for the size log.
			responseOutput = new TraceOutputStream(trans.data().httpRsp()
					.getOutputStream(), fout, trans.stl());
			
			String requrl = trans.data().httpRqContent()
					.getRequestURL();
			// The wrapped endpoint keeps quidoWSE's settings and only swaps the URL to the
			// configured base plus the client's query path.
			WSE newQuidoWSE = new WSEWrapped(quidoWSE, quidoWSE.url()+_getQueryPath(requrl));
			if(_isInstanceQuery(requrl)){
				TreeSet<String> successHttpRspCodes = new TreeSet<String>();
				successHttpRspCodes.add("204");
				successHttpRspCodes.add("200");
				successHttpRspCodes.add("201");
				QuidoQuery query = new QuidoQuery(trans, newQuidoWSE, successHttpRspCodes);
				// Passing null as the output makes the query return the parsed JSON so the
				// retrieve URLs can be edited before anything is sent.
				JSONArray data = query.forwardRequest(trans, null);
				InputStream datain = _convertJsonData(data, trans.stl());
				for (Map.Entry<String, List<String>> entry : query.getHttpRspHeaders().entrySet()) {
					String key = entry.getKey();
					List<String> val = entry.getValue();
					if(val!=null && val.size()>0){
						trans.data().httpRsp().addHeader(key, val.get(0));
					}
				}
				trans.stl().info("response status ["+query.getHttpRspStatus()+"]");
				// Headers and status must be set before the body copy below, because writing to
				// the output stream can commit the response.
				trans.data().httpRsp().setStatus(query.getHttpRspStatus());
				StreamUtils.copy(datain, responseOutput, new byte[16384]);				
			} else {//metadata query
				TreeSet<String> successHttpRspCodes = new TreeSet<String>();
				successHttpRspCodes.add("204");
				successHttpRspCodes.add("200");
				successHttpRspCodes.add("201");
				// Unlike instance queries, metadata queries also treat 404 from the upstream as a
				// success response.
				successHttpRspCodes.add("404");
				QuidoQuery query = new QuidoQuery(trans, newQuidoWSE, successHttpRspCodes);
				query.forwardRequest(trans, responseOutput);
			}
		}catch(Exception e){
			trans.stl().error(e);
			try {
				// The error is only sent if the response allows it; if the response is already
				// committed, the failure is logged as e2.
				trans.data().httpRsp().sendError(524, e.getMessage());
			} catch (Exception e2){
				trans.stl().error(e2);	
			}
		} finally {
			try {
				if (responseOutput != null) {
					responseOutput.close();
				}
			} catch (Exception e) {
				trans.stl().error(e);
			}
		}
		trans.stl().info("******* FINISHED 'Intercept.");
		return HandlerTerminationCondition.CONTINUE;
	}
	
	/**
	 * Rewrites the retrieve URL tags (0040E010 and 00081190) in every object, in place, then
	 * serialises the whole array; a null or empty array gives an empty body rather than "[]".
	 */
	private InputStream _convertJsonData(JSONArray data, STL stl) throws Exception{
		if(data != null && data.length()!=0){
			for (int i = 0; i < data.length(); i++) {
				JSONObject dcmData = data.getJSONObject(i);
				MyTagValue retrieveUrlTag = _readTag(dcmData, "0040E010", stl);
				if(retrieveUrlTag!=null){
					String newUrl = _convertRetrieveUrl(retrieveUrlTag.value, stl);
					// The tag holds the live JSON Value array, so replacing index 0 changes data
					// itself, and the later toString reflects it.
					retrieveUrlTag.tag.put(0, newUrl);
				}
				retrieveUrlTag = _readTag(dcmData, "00081190", stl);
				if(retrieveUrlTag!=null){
					String newUrl = _convertRetrieveUrl(retrieveUrlTag.value, stl);
					retrieveUrlTag.tag.put(0, newUrl);
				}
			}
			byte[] message = data.toString().getBytes();
			return new ByteArrayInputStream(message);
		}else {
			return new ByteArrayInputStream(new byte[0]);
		}
	}
	
	/**
	 * Prints "/archive/qido-service/facade", the same getPath result that _convertRetrieveUrl
	 * appends, with the query string dropped.
	 */
	public static void main(String[] args){
		try {
			String value = "http://host.example:8901/archive/qido-service/facade?hallo=1";
			URL u = new URL(value);
			System.out.println(u.getPath());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private String _convertRetrieveUrl(String value , STL stl) throws MalformedURLException{
		try {
			URL u = new URL(value);
			String v = wadorsUrl+""+u.getPath();
			stl.info("convert RetrieveUrl (0040E010) ["+value+"] -> ["+v+"]");
			return v;
		}catch(Exception e ){
			stl.error(e.getMessage(), e);
			// An unparsable URL is logged and left unchanged rather than failing the whole
			// response.
			return value;
		}
	}

	private class MyTagValue {

		public JSONArray tag = null;
		public String value = null;

		public MyTagValue(JSONArray tag, String value) {
			this.tag = tag;
			this.value = value;
		}
	}

	/**
	 * Returns null when the tag is absent or its Value array is missing or empty. A string or
	 * numeric first value is returned with the array it came from; numbers are read as int. Any
	 * other type, or any parsing error, is rethrown with the tag name in the message.
	 */
	private MyTagValue _readTag(JSONObject dcmData, String tag, STL stl) throws Exception {
		try {
			MyTagValue value = null;
			if (!dcmData.has(tag)) {
				return null;
			}
			JSONObject sp = dcmData.getJSONObject(tag);
			if (sp == null) {
				return null;
			}
			JSONArray o = sp.getJSONArray("Value");
			if (o != null && o.length()>0) {
				Object tmp = o.get(0);
				if (tmp instanceof String) {
					value = new MyTagValue(o, o.getString(0));
				} else if (tmp instanceof Number) {
					value = new MyTagValue(o, o.getInt(0) + "");
				} else {
					throw new JSONException("Error reading Tag [" + tag +"] -> JSONArray[0] unknown type [" + o.getClass().getSimpleName() + "]");
				}
			}
			return value;
		} catch (Exception e) {
			throw new Exception("Error reading Tag [" + tag + "]:" + e.getMessage());
		}
	}

	/**
	 * Tee stream: each byte goes to the client stream and, if present, the dump file, and the
	 * count is reported on close.
	 */
	private class TraceOutputStream extends OutputStream {

		private OutputStream out1 = null;
		private OutputStream out2 = null;
		private STL stl;
		private long writtenLen = 0;

		public TraceOutputStream(OutputStream out1, OutputStream out2, STL stl) {
			this.out1 = out1;
			this.out2 = out2;
			this.stl = stl;
		}

		@Override
		public void write(int b) throws IOException {
			if (out2 != null) {
				out2.write(b);
			}
			out1.write(b);
			writtenLen++;
		}

		@Override
		public void close() throws IOException {
			super.close();
			if (stl != null) {
				// The byte count is recorded in the transaction log before the underlying streams
				// are closed.
				stl.setRspSize(new STLResponseSize(writtenLen));
				stl.info(writtenLen + " Bytes written and connection closed.");
			}
			if (out1 != null) {
				out1.close();
			}
			if (out2 != null) {
				out2.close();
			}
		}
	}
}

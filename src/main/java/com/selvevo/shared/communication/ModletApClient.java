/*
 * Talks to a device access point over plain HTTP, with every URL built from modletApBaseUrl plus a
 * fixed path. The two GET methods fetch XML through downloadXmlAsInputStream, hand the stream to a
 * parser and close it afterwards. postConfigNetwork sends an XML body with a fresh HttpClient and
 * succeeds only on an exact ok reply, and postSwitchMode reuses it with a fixed body.
 */
package com.selvevo.shared.communication;

import com.selvevo.shared.controller.ProjectSettings;
import com.selvevo.shared.infrastructure.XmlParsing.ModletApListParser;
import com.selvevo.shared.infrastructure.XmlParsing.ModletApMacParser;
import com.selvevo.shared.model.ModletApXml.ModletApListItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class ModletApClient{
	/**
	 * Static and reassignable, so every instance shares it and a change affects all later
	 * requests.
	 */
	public static String modletApBaseUrl = ProjectSettings.WIFI_MODLET_AP_URL;
	public static final String SWITCH_MODE_BODY = "<network><mode>client</mode></network>"; 
	private int tryCt = 0;
	
	/**
	 * Compared to the whole reply ignoring case, so a reply with extra whitespace or elements
	 * counts as a failure.
	 */
	private final String OK_STATUS_RESPONSE = "<status>ok</status>";

	public ModletApClient(){		
	}
	
	/**
	 * Any exception, whether network, timeout or parse, returns "" rather than propagating; close
	 * errors are swallowed.
	 */
	public String getModletApMacAddress(){
		String url = modletApBaseUrl + "/gainspan/system/config/network";
		InputStream is = null;
		String hexMac = "";
		
		try {
			is = downloadXmlAsInputStream(url, 10000, 10000);
			ModletApMacParser parser = new ModletApMacParser();
			String backwardsMac = parser.parse(is);
			backwardsMac = backwardsMac.replace(":", "");
			// The parser's MAC has its colons removed before changeEndian reorders it into the
			// returned hex string.
			hexMac = parser.changeEndian(backwardsMac);
		} catch(Exception e){
			return "";
		} finally {
			if(is != null) {  
				try{ is.close();}
				catch(Exception e){} // ignore
			}
		} 
		
		return hexMac;
	}
	
	/**
	 * Unlike the MAC lookup, failures propagate to the caller. It also allows a 60 s read timeout
	 * instead of 10 s.
	 */
	public List<ModletApListItem> getApList() throws Exception{
		String url = modletApBaseUrl + "/gainspan/system/prov/ap_list";
		InputStream is = null;
		ModletApListParser parser = new ModletApListParser();
		
		try {
			is = downloadXmlAsInputStream(url, 60000, 10000);
			return parser.parse(is);
		} finally {
			if(is != null) {  
				is.close();
			}
		}
	}
	
	// Returns whether or not the POST was successful and the Modlet replied with an ok status
	public boolean postConfigNetwork(String reqBody){
		boolean ret = true;
		
		try{
	        HttpParams httpParameters = new BasicHttpParams();
	        int timeoutConnection = 5000;
	        // Set the timeout in milliseconds until a connection is established.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 5000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();
			HttpPost request = new HttpPost(modletApBaseUrl + "/gainspan/system/config/network");
			StringEntity params =new StringEntity(reqBody,"UTF-8");
			params.setContentType("application/xml");
			request.setEntity(params);
			HttpResponse response = client.execute(request, localContext);
		    
			String resBody = EntityUtils.toString(response.getEntity());
			
			if(!resBody.equalsIgnoreCase(OK_STATUS_RESPONSE)){
				// Modlet didn't like the post body
				ret = false;
			}
		}catch (Exception e){
			// Catches connect and read timeouts (5 s each) as well as client errors, so callers
			// only ever see false.
			ret = false;
		}
		
		return ret;
	}
	
	// Switches the Modlet's network to client mode
	public boolean postSwitchMode(){
		return postConfigNetwork(SWITCH_MODE_BODY);
	}
	
	/**
	 * The caller owns and must close the returned stream. Note the argument order: read timeout
	 * first, then connect timeout.
	 */
	private InputStream downloadXmlAsInputStream(String stringUrl, int readTimeout, int connectTimeout) throws IOException {
		URL url = new URL(stringUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(readTimeout /* milliseconds */);
		conn.setConnectTimeout(connectTimeout /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		// Starts the query
		conn.connect();
		// HttpURLConnection throws IOException here for an error HTTP status, so callers never
		// parse an error page.
		return conn.getInputStream();
	}
}

/*
 * Sends a GET or POST to a URL from AppConfig and returns the response body as text. Each public
 * method sets the shared fields url, requestType, params and credentials, then calls
 * executeRequest, which builds a fresh client with 30-second timeouts and shuts it down
 * afterwards. Any failure, including an unexpected status, reaches the caller as the original
 * throwable.
 */
package com.dalrerix.cfbookreader.c;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

import com.dalrerix.cfbookreader.AppConfig;

public class HttpRequester {
	
	private DefaultHttpClient httpClient;
	private HttpGet getRequest;
	private HttpPost postRequest;
    /**
     * 1 selects a GET with Basic auth; any other value selects a form POST.
     */
    private int requestType = -1;

	private ArrayList<NameValuePair> params;
	private String url;
	private String username = "";
	private String password = "";

	public HttpRequester(Context context, Handler handler) {
		httpClient = new DefaultHttpClient();
		params = new ArrayList<NameValuePair>();
	}

	private String executeRequest() {
        String jsonResp = null;
    	// Cleared so the execute call below, which prefers a non-null POST, uses only this call's
    	// request.
    	getRequest = null;
    	postRequest = null;
		try {
            HttpParams param = new BasicHttpParams();
            int timeoutConnection = 30000; //Have 30 seconds to establish
            HttpConnectionParams.setConnectionTimeout(param, timeoutConnection);
            final int SOCKET_TIMEOUT = 30000; //30 seconds to wait for data back from server
            HttpConnectionParams.setSoTimeout(param, SOCKET_TIMEOUT);
            
            // Replaces the previous client so these timeouts apply; the finally block shuts down
            // its connection manager.
            httpClient = new DefaultHttpClient(param);
    		Log.v("CFBookReader", "LibHttp-getJSONResponse-Sending req to URL: "+url);
    		if(requestType == 1) {
        		getRequest = new HttpGet(url);
	            String encCred = username + ":" + password;
	            // For user "user" and password "pw" the header is Basic plus the Base64 of
	            // "user:pw"; NO_WRAP keeps it on one line.
	            getRequest.setHeader("Authorization", "Basic "+Base64.encodeToString(encCred.getBytes(), Base64.NO_WRAP));
    		}
    		else {
        		postRequest = new HttpPost(url);
        		postRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
    		}

    		HttpResponse resp = httpClient.execute(postRequest == null?getRequest:postRequest);
    		Log.v("CFBookReader","LibHttp-getJSONResponse-hc.executed");
            // Statuses 400, 409 and 500 return their body as 200 does, so callers must read the
            // text to tell errors from success.
            if((resp.getStatusLine().getStatusCode() == 200) || (resp.getStatusLine().getStatusCode() == 500) || (resp.getStatusLine().getStatusCode() == 400) || (resp.getStatusLine().getStatusCode() == 409)) {
        		Log.v("CFBookReader","LibHttp-getJSONResponse-hc.executed-status-ok");
            	InputStream is = resp.getEntity().getContent();
            	long respLen = resp.getEntity().getContentLength();
            	Header ce = resp.getFirstHeader("Content-Encoding");
            	if(ce != null && ce.getValue().equalsIgnoreCase("gzip")) {
            		Log.v("CFBookReader","LibHTTP-getResponseString-GZIP compressed-"+respLen);
            		is = new GZIPInputStream(is);
            	}
            	else {
            		Log.v("CFBookReader","LibHTTP-getResponseString-NO GZIP compressed-"+respLen);
            	}
    		     
    	        StringBuilder sb = new StringBuilder();
    	        // The body is read as UTF-8 text and NUL chars are dropped.
    	        Reader reader = new InputStreamReader(is, "UTF-8");
    	        // Reads one char at a time; a body of only NUL chars yields an empty string.
    	        for (int c; (c = reader.read()) != -1;) {
    	        	if((char)c != '\0') {
    	        		sb.append((char) c);
    	        	}
    	        }
    	        reader.close();
                jsonResp = sb.toString();
            } 
            else if(resp.getStatusLine().getStatusCode() == 201) {
                // A 201 returns the AppConfig.createdStatus string instead of reading the body.
                jsonResp = AppConfig.createdStatus;
            }
            else {
               throw new Exception("HTTP Error. Status was "+resp.getStatusLine().getStatusCode());
            }
        }
        catch (Throwable e) {
        	// Rethrows the caught throwable unchanged, so callers see IOException and the like
        	// without a throws clause.
        	throw sneakyThrow(e);
        }
        finally {
        	httpClient.getConnectionManager().shutdown();
        }
        return jsonResp;
	}

	/**
	 * GETs the country URL; params are cleared but unused by a GET, and any stored credentials are
	 * still sent.
	 */
	public String requestData() {
    	url = AppConfig.countryUrl;
    	params.clear();
    	requestType = 1;
    	return executeRequest();
    }

	/**
	 * Stores the credentials for this and later GETs, then requests the book list.
	 */
	public String login(String username, String password) {
    	this.username = username;
    	this.password = password;
    	url = AppConfig.bookListUrl;
    	requestType = 1;
    	return executeRequest();
    }

	/**
	 * POSTs to the user URL with five form fields, each null turned into an empty string; stored
	 * credentials are not sent.
	 */
	public String register(String username, String password, final String email, String workplace, String country) {
    	url = AppConfig.userUrl;
    	requestType = 2;
    	params.clear();
    	params.add(new BasicNameValuePair("username", username == null?"":username));
    	params.add(new BasicNameValuePair("password", password == null?"":password));
    	params.add(new BasicNameValuePair("email", email == null?"":email));
    	params.add(new BasicNameValuePair("workplace", workplace == null?"":workplace));
    	params.add(new BasicNameValuePair("country", country == null?"":country));
    	return executeRequest();
    }

	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast checks nothing, so the throwable is thrown as is and the method never
		// returns.
		throw (T) thrown;
	}
}

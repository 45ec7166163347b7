/*
 * Performs blocking HTTP work on the calling thread. downlaod fetches a URL with
 * AndroidHttpClient, turns any status other than 200 into an IOException and copies the body into
 * the given file. getHttp reads a URL's body into a String through URLConnection with 2-second
 * connect and read timeouts. The class holds only constants, so instances share no state.
 */
package com.samsung.groupcast.httpRequest;

import android.net.http.AndroidHttpClient;

import com.samsung.groupcast.application.Logger;
import com.samsung.groupcast.utility.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class HttpRequestHelper {
	
	private static final String TAG = Logger.getTag(HttpRequestHelper.class);

	/** Timeout (in milliseconds) to wait for a client to establish a connection to the web server. */
	private static final int REQUEST_CONNECTION_TIMEOUT_MILLISECONDS = 2000;

    /** Timeout (in milliseconds) to wait for a client to receive the requested data through a connected socket. */
    private static final int REQUEST_SOCKET_TIMEOUT_MILLISECONDS = 2000;

	
	public HttpRequestHelper() {
		
	}
	
	/**
	 * Returns toFile after the body is written. For a 404, the status check throws
	 * IOException("invalid response code :404"), the request is aborted and rethrown, and the
	 * finally block still closes the client.
	 */
	public File downlaod(final String fileUrl, final File toFile) throws IOException {
		Logger.d(TAG, "## [HttpRequestHelper/ downlaod] ##");

		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		
		final HttpGet getRequest = new HttpGet(fileUrl);
		try {
			
			final HttpResponse response = client.execute(getRequest);
			checkStateAndThrowExecptionWhenStateIsNotOK(response);
			return writeResponseToFileAndGet(response.getEntity(), toFile);
			
		} catch (IOException ie) {
			// Aborting drops the connection rather than leaving an unread response body on it.
			getRequest.abort();
			throw ie;
		} finally {
			client.close();
		}
	}
	
	/**
	 * consumeContent runs in finally, so the entity's resources are released even when the copy
	 * throws.
	 */
	private File writeResponseToFileAndGet(final HttpEntity entity, final File toFile) throws IOException {
		Logger.d(TAG, "## [HttpRequestHelper/ writeResponseToFileAndGet] ##" + toFile.getPath());

		InputStream in = null;
		try {
			IOUtils.copy(entity.getContent(), toFile);
		} finally {
			IOUtils.close(in);
			entity.consumeContent();
		}
		
		return toFile;
	}
	
	public String getHttp(String url) throws IOException {

    	Logger.d(TAG, "## [HttpRequestHelper/ getHttp] ##");
    	Logger.d(TAG, "## [HttpRequestHelper/ getHttp] ## : " + url);
		
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android"); 
		InputStream input = null;
		try {
			URL u = new URL(url);
			
			URLConnection urlConnection = u.openConnection();
			urlConnection.setConnectTimeout(REQUEST_CONNECTION_TIMEOUT_MILLISECONDS);
			urlConnection.setReadTimeout(REQUEST_SOCKET_TIMEOUT_MILLISECONDS);
			urlConnection.connect();
			
			urlConnection.getContentLength();
	        
			// Reads from urlConnection so the connect and read timeouts set above apply.
			input = new BufferedInputStream(urlConnection.getInputStream());
			
			final StringBuffer x = new StringBuffer();
			int num;
			// Each read appends at most 4096 chars, so large bodies are gathered over several
			// passes until read returns -1.
			char[] buffer = new char[4096];
			InputStreamReader reader = new InputStreamReader(input);
			 while((num = reader.read(buffer)) != -1){
	        	// The reader decodes with the platform charset and keeps partial multi-byte
	        	// characters across reads.
	        	x.append(buffer,0,num);
			}
			
			
			return x.toString();
			
		} catch (IOException ie) {
        	Logger.d(TAG, "## [HttpRequestHelper/ test :################################");

			ie.printStackTrace();
			// Rethrows after logging so callers still see the failure; the finally block then
			// closes the stream and the client.
			throw ie;
		} finally {
			IOUtils.close(input);
            client.close();
        }
		
	}
	
	/**
	 * Decodes each chunk of up to 4096 bytes on its own with the platform charset; the finally
	 * block closes the stream and consumes the entity.
	 */
	private String writeResponseToInputStreamAndGet(final HttpEntity entity) throws IOException {
		
		Logger.d(TAG, "## [HttpRequestHelper/ writeResponseToInputStreamAndGet] ##");

		InputStream in = null;
		try {
			in = entity.getContent();
			final StringBuffer x = new StringBuffer();
			int num;
			byte[] buffer = new byte[4096];
			while((num = in.read(buffer)) != -1){
	        	x.append(new String(buffer,0,num));
			}
			return x.toString();
		}finally{
			in.close();
			entity.consumeContent();
		}
	}
	

	/**
	 * Only 200 passes; every other code, including 201, 204 and redirects, throws.
	 */
	private void checkStateAndThrowExecptionWhenStateIsNotOK(HttpResponse response) throws IOException {
		Logger.d(TAG, "## [HttpRequestHelper/ checkStateAndThrowExecptionWhenStateIsNotOK] ##");

		int respondedCode = response.getStatusLine().getStatusCode();
		if (respondedCode != HttpStatus.SC_OK) {
			throw new IOException("invalid response code :" + respondedCode);
		}
		Logger.d(TAG, "## [HttpRequestHelper/ checkStateAndThrowExecptionWhenStateIsNotOK] ##");
	}
	
	
	/**
	 * Returns a fresh helper on every call, which is harmless because instances carry no state.
	 */
	public static HttpRequestHelper getInstance() {
		return new HttpRequestHelper();
	}
}

/*
 * Performs one URL request on a background thread and streams the response to native callbacks
 * keyed by an owner handle. Callers create the object, optionally call setHTTPParameters and
 * addHeader, then call start(url). start configures the connection on the caller's thread. The
 * worker sends the body, follows 301/302 by calling start again, and passes each chunk to
 * onDataRead. It ends with onDownloadDone, or with onError on failure. cancel stops delivery, and
 * terminate also zeroes the owner and waits for the worker; fIsCancelled is guarded by this
 * object's monitor.
 */
package com.ralretia.dowfoundation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class Download {

	/**
	 * Method codes for setHTTPParameters. Any other value, including the initial -1, falls back to
	 * GET in start.
	 */
	static final int GET_METHOD    = 0;
	static final int POST_METHOD   = 1;
	static final int PUT_METHOD    = 2;
	static final int DELETE_METHOD = 3;

	private URLConnection fConnection;
	private Map<String, String> fHeaders;
	private int fMethod = -1;
	private byte[] fBody;

	private boolean fIsCancelled = false;
	/**
	 * volatile so the worker's callbacks read the 0 written by terminate instead of a stale
	 * handle.
	 */
	private volatile long fOwner;
	private Thread fThread;

	private Download(long iOwner) {
		fOwner = iOwner;
		fHeaders = new HashMap<String, String>();
	}

	public static Download newInstance(long iOwner) {
		return new Download(iOwner);
	}

	public void setHTTPParameters(int iMethod, byte[] iBody) {
		fMethod = iMethod;
		fBody   = iBody;
	}

	public void addHeader(String field, String value) {
		fHeaders.put(field, value);
	}

	public void start(final String iUrl) {

		try {
			final URL url = new URL(iUrl);

			// openConnection does not connect yet, which is why the method and headers can still
			// be set here. Headers are applied only to HTTP connections.
			fConnection = url.openConnection();
			fConnection.setDoInput(true);

			if (fConnection instanceof HttpURLConnection) {
				HttpURLConnection connection = (HttpURLConnection)fConnection;
				String  method;

				switch(fMethod) {
					case POST_METHOD:
						method = "POST";
						break;
					case PUT_METHOD:
						method = "PUT";
						break;
					case DELETE_METHOD:
						method = "DELETE";
						break;
					default:
						method = "GET";
						break;
				}
				connection.setRequestMethod(method);

				for (String field : fHeaders.keySet()) {
					connection.setRequestProperty(field, fHeaders.get(field));
				}
			}
		} catch (MalformedURLException ex) {
			// A malformed URL or a failed open is reported synchronously on the caller's thread,
			// and no worker is started.
			onError(fOwner, ex.toString());
			return;
		} catch (IOException ex) {
			onError(fOwner, ex.toString());
			return;
		}


		// Reset here, not on the worker, so a cancel right after start() holds.
		synchronized(this) {
			fIsCancelled = false;
		}

		// Start lengthy operation in a background thread
		fThread = new Thread( new Runnable() {
			public void run() {
				downloadInBackground();
			}
		} );        
		fThread.start();
	}

	private synchronized boolean isCancelled()
	{
		return fIsCancelled;
	}

	private void downloadInBackground() {
		int count;
		boolean lIsClientError = false;

		HttpURLConnection     lConnection;
		if (fConnection instanceof HttpURLConnection) {
			lConnection = (HttpURLConnection) fConnection;
		}
		else {
			lConnection = null;
		}

		InputStream  input     = null;
		OutputStream output	   = null;

		try {
			// Send body data
			if (fBody != null) {
				lConnection.setDoOutput(true);
				output = lConnection.getOutputStream();
				output.write(fBody);
				output.close();
				output = null;
			}

			if (fConnection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)fConnection;
				int responseCode = httpConnection.getResponseCode();

				switch( responseCode ) {
					case HttpURLConnection.HTTP_MOVED_PERM:
					case HttpURLConnection.HTTP_MOVED_TEMP:
					{
						String location = httpConnection.getHeaderField( "Location" );
						URL base = httpConnection.getURL();
						URL next = new URL( base, location );

						start( next.toExternalForm() );
						return;
					}
				}
			}

			// For an HTTP connection already opened by getResponseCode, this call is ignored.
			// Otherwise it opens the connection.
			fConnection.connect();

			if (lConnection != null) {
				int rc = lConnection.getResponseCode();
				// A 4xx body is read from the error stream because getInputStream throws
				// IOException for those codes. A 5xx code is not treated as a client error, so
				// getInputStream throws and the failure reaches onError.
				lIsClientError = (rc >= 400) && (rc < 500);
			} else {
				lIsClientError = false;
			}

			if (lIsClientError) {
				input = lConnection.getErrorStream();
				// An error answer without a body reads as an empty one.
				if (input == null) input = new ByteArrayInputStream(new byte[0]);
			} else {
				input = fConnection.getInputStream();
			}

			// Each onDataRead call gets count valid bytes; the rest of the 32768-byte array keeps
			// leftovers from earlier reads.
			byte data[] = new byte[32768];	                

			while ((count = input.read(data)) != -1) {
				// Cancellation is checked after each read returns. A chunk read after cancel is
				// dropped, and onDownloadDone is skipped.
				if (isCancelled()) {
					break;
				}
				onDataRead(fOwner, data, count);
			}

			if(!isCancelled()) {
				onDownloadDone(fOwner, lConnection.getResponseCode());
			}
			input.close();
			input = null;
		} catch(IOException ex) {
			onError(fOwner, ex.toString());
		} finally {
			// input and output are set to null after a normal close, so only a stream left open by
			// an exception is closed here. Errors while closing are ignored.
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				if (lConnection != null) {
					lConnection.disconnect();
				}	            	
			} catch (IOException e) {
			}
		}            	
	}

	/**
	 * Does not interrupt a blocked read; the worker notices the flag only when its next read
	 * returns.
	 */
	public void cancel()
	{
		synchronized(this) {
			fIsCancelled = true;
		}
	}

	/**
	 * The owner is zeroed under the same lock, so later callbacks carry 0. join blocks until the
	 * worker finishes, including any read in progress. If the wait is interrupted, fThread stays
	 * set.
	 */
	public void terminate()
	{
		synchronized(this) {
			fIsCancelled = true;
			fOwner       = 0;
		}

		try {
			if (fThread != null) {
				fThread.join();
				fThread = null;
			}
		} catch(InterruptedException iException) {

		}
	}

	public native void onError(long owner, String error);
	public native void onDataRead(long owner, byte data[], int size);
	public native void onDownloadDone(long owner, int statusCode);
};

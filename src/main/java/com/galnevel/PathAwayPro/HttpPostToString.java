/*
 * Builds a multipart/form-data body by hand, streams it over an HttpURLConnection on a background
 * thread, then reads the whole response as text and reports it through a Handler. Callers
 * construct it, call the setters for the file path, part title, MIME type and optional text
 * fields, and then start(); the setters belong before start() because run() reads the fields on
 * the new thread. One Message carries the result code and body whether the upload succeeds or
 * fails.
 */
package com.galnevel.PathAwayPro;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

	/**
	 * Uploads one file as a multipart/form-data POST on its own thread, like HttpGetToString.
	 * The form carries the file as part "file" (named by fileTitle, typed by fileType) and the
	 * text fields userID, dataType and shareUserID; a null value leaves its field out. postData,
	 * when not empty, is appended to the url as a query string.
	 *
	 * The handler gets a Message with arg1 = setarg's value, arg2 = 0 on success, -1 for I/O and
	 * other errors, -3 when out of memory, and obj = HttpGetStringInfo holding the response body.
	 */
	public class HttpPostToString implements Runnable {

		private static final String TAG = "HttpPostToString";
		/**
		 * Separator between parts: each part begins with "--" plus this value, and the body ends
		 * with the same line followed by "--"; it must match the boundary sent in the Content-Type
		 * header.
		 */
		private static final String BOUNDARY = "----PathAwayFormBoundary";
		/**
		 * Multipart framing uses CRLF line endings whatever the platform line separator is.
		 */
		private static final String CRLF = "\r\n";

		private Handler handler 	= null;
		private String url			= null;
		private String outString	= null;
		/**
		 * Returned as arg1 in the Message when setarg is never called.
		 */
		private int arg1 			= 1;
		private String fileName		= null;
		private String fileType		= "application/octet-stream";
		private String fileTitle	= null;
		private String userID		= null;
		private String dataType		= null;
		private String shareUserID	= null;

		/**
		 * With postData "a=1&b=2" the upload goes to request followed by "?a=1&b=2"; a null or
		 * empty postData leaves the url as given.
		 */
		public HttpPostToString(Handler result, String request, String postData, int version) {
			handler = result;
			url		= request;
			if (postData != null && postData.length() > 0)
				url = request + "?" + postData;
		}

		public void start() {
	    	// Each call starts a fresh Thread running run(), so a second call uploads again and
	    	// posts a second Message.
	    	Thread thread =  new Thread(this);
	    	try {thread.start();} catch (IllegalThreadStateException e) {
	    		Log.e(TAG,"The Thread has been started before.", e);
	    	}
		}

		public void run() {
			doPostFile();
		}

		public void setarg(int arg) {
			arg1 = arg;
		}

		public void setFileName(String name) {
			fileName = name;
		}

		public void setFileType(String mimeType) {
			fileType = mimeType;
		}

		public void setFileTitle(String title) {
			fileTitle = title;
		}

		public void setUserID(String id) {
			userID = id;
		}

		public void setDataType(String type) {
			dataType = type;
		}

		public void setShareUserID(String id) {
			shareUserID = id;
		}

		/**
		 * For name "userID" and value "42" this writes "--" plus the boundary, the
		 * Content-Disposition line, an empty line and "42", each ending in CRLF; a null value
		 * writes nothing, so the field is absent from the form.
		 */
		private void writeField(DataOutputStream out, String name, String value) throws IOException {
			if (value == null)
				return;
			out.writeBytes("--" + BOUNDARY + CRLF);
			out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
			// writeBytes keeps only the low byte of each char, which is enough for the ASCII
			// header lines but not for arbitrary text, so the value goes through UTF-8 bytes.
			out.write(value.getBytes("UTF-8"));
			out.writeBytes(CRLF);
		}

		public void doPostFile() {
			HttpURLConnection connection = null;
			int result = 0;

			try {
				Globals.LogD(TAG,">>> Start Upload url: " + url + " file: " + fileName);
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setReadTimeout(15000);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

				// Text fields are written before the file part, in this order.
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				writeField(out, "userID", userID);
				writeField(out, "dataType", dataType);
				writeField(out, "shareUserID", shareUserID);
				out.writeBytes("--" + BOUNDARY + CRLF);
				// This header goes through UTF-8 because fileTitle may hold non-ASCII characters
				// that writeBytes would cut down to their low byte.
				out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileTitle + "\"" + CRLF).getBytes("UTF-8"));
				out.writeBytes("Content-Type: " + fileType + CRLF + CRLF);
				// An unreadable file throws here after the text parts were already sent, ending in
				// result -1; the finally below closes the file even if a copy step fails.
				FileInputStream in = new FileInputStream(fileName);
				try {
					byte[] buffer = new byte[4096];
					int amountRead;
					// Copies in 4 KB chunks so a large file is never held whole in memory.
					while ((amountRead = in.read(buffer)) != -1)
						out.write(buffer, 0, amountRead);
				} finally {
					in.close();
				}
				// The CRLF ends the file data and the boundary with trailing "--" ends the form.
				out.writeBytes(CRLF + "--" + BOUNDARY + "--" + CRLF);
				// Closing the output completes the request body before the response is read.
				out.close();

				// getInputStream throws for HTTP error statuses, which ends in result -1 with
				// outString left null.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuffer webPage = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Every line, including the last, is rejoined with the platform separator, so the
				// server's own line endings are not kept.
				while ((line = reader.readLine()) != null) {
					webPage.append(line + NL);
				}
				reader.close();
				outString = webPage.toString();
			} catch (IOException e) {
				Log.e(TAG, "Could not upload the file to the server.", e);
				result = -1;
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Out of Memory.",e);
				result = -3;
			} catch (Exception e) {
				Log.e(TAG, "Error occurred.",e);
				result = -1;
			} finally {
				// connection is null only when opening it failed, so every connection created is
				// disconnected.
				if (connection != null)
					connection.disconnect();
			}

			Globals.LogD(TAG,"<<< End Upload[" + result +"] ");
			// Sent after the finally, so the handler hears every outcome, on the handler's own
			// thread; outString is set only after the whole response was read, so on failure it
			// stays null.
			Message m = new Message();
			m.arg1 = arg1;
			m.arg2 = result;
			m.obj = new HttpGetStringInfo(result,url,0,0,outString,0);
			handler.sendMessage(m);
		}
	}

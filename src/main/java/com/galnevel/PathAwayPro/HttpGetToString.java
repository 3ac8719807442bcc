/*
 * Downloads a URL's body as text on a background thread and reports the outcome to a Handler.
 * start runs doRequestString on a new thread, which reads setarg, setType and setCallbackPtr, so
 * these take effect only if called before start. The reply Message carries arg1, an error code in
 * arg2, and an HttpGetStringInfo holding the text in obj.
 */
package com.galnevel.PathAwayPro;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

	public class HttpGetToString implements Runnable {
		
		private static final String TAG = "HttpGetToString";
	
		private Handler handler 	= null;
		private String url			= null;
		private String outString	= null;
		private int arg1 			= 1;
		private int idRef			= 0;
		private int type			= 0;
		private long callbackPtr	= 0;
		
		public HttpGetToString(Handler result, String request, int id) {
			handler = result;
			url		= request;
			idRef	= id;
		}
		
		public void start() {
	    	Thread thread =  new Thread(this);
	    	try {thread.start();} catch (IllegalThreadStateException e) {
	    		Log.e(TAG,"The Thread has been started before.", e);
	    	}		
		}
	
		public void run() {
			doRequestString();
		}
		
		public void setarg(int arg) {
			arg1 = arg;
		}
	
		public void setCallbackPtr(long cPtr) {
			callbackPtr = cPtr;
		}

		public void doRequestString() {
			HttpURLConnection connection = null;
	        // Stays 0 on success. A failure sets -1, or -3 when memory runs out, and outString
	        // then stays null.
	        int result = 0;
	        
	        try {
		    	Globals.LogD(TAG,">>> Start Download url: " + url);
		        URL actualUrl = new URL(url);
            	connection = (HttpURLConnection) actualUrl.openConnection();
            	try {
	            	connection.setRequestMethod("GET");
	            	connection.setReadTimeout(15000);
	            	connection.connect();

	            	BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            	StringBuffer webPage = new StringBuffer("");
	            	String line = "";
	            	// readLine strips line ends, so each line gets the platform separator back.
	            	// The text therefore ends with one unless the body is empty.
	            	String NL = System.getProperty("line.separator");

	            	while ((line = reader.readLine()) != null) {
	            		webPage.append(line + NL);
	            	}

	            	reader.close();
	            	outString = webPage.toString();
            	} catch (Throwable e) {
            		e.printStackTrace();
            		throw e;
            	}
	        } catch (IllegalStateException e) {
	    		Log.e(TAG, "Could not get a HTTP response from the server.", e);
	        	result = -1;
	        } catch (IOException e) { 
	        	Log.e(TAG, "Could not establish an HTTP connection to the server or could not get a response properly from the server.", e); 
	        	result = -1;
	        } catch (OutOfMemoryError e) {
	        	Log.e(TAG, "Out of Memory.",e);
	        	result = -3;
	        } catch (Exception e) {
	        	Log.e(TAG, "Error occurred.",e); 
	        	result = -1;
	        } catch (Throwable e) {
	        	result = -1;
	        } finally {
	        	// Runs after success and after every caught failure, so the connection is released
	        	// before the reply is sent.
	        	if(connection != null)
	        		connection.disconnect();
	        }
		    
		    Globals.LogD(TAG,"<<< End Download[" + result +"] ");
			Message m = new Message();
			m.obj = null;
			m.arg1 = arg1;		// Passing back an integer
			m.arg2 = result;	// and negative error code as needed.
			m.obj = new HttpGetStringInfo(result,url,idRef,type,outString,callbackPtr);
			handler.sendMessage(m);
		}
		
		public void setType(int i) {
			type = i;
		}
	}

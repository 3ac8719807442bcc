package com.galnevel.PathAwayPro;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

	/**
	 * This is a minimal class to do an http GET while not blocking the
	 * UI thread (more or less the same idea as AsyncTask except that
	 * the callback Handler is set in this instance rather than immutable
	 * as in AsyncTask.)  
	 * 
	 * The response is written to a file and the result is posted to the Handler.
	 */
	public class HttpGetToFile implements Runnable {
		
		private static final String TAG = "HttpGetToFile";
	
		private Handler handler 	= null;
		private String url			= null;
		private String outFileName	= null;
		private String tempFileName	= null;
		private int arg1 			= 1;
		private int type			= 0;
		
		public HttpGetToFile(Handler result, String request, String toFile) {
			handler = result;
			url		= request;
			outFileName = toFile;
		}
		
		public void start() {
	    	Thread thread =  new Thread(this);
	    	try {thread.start();} catch (IllegalThreadStateException e) {
	    		Log.e(TAG,"The Thread has been started before.", e);
	    	}		
		}
	
		public void run() {
			doRequestFile();
		}
		
		public void setarg(int arg) {
			arg1 = arg;
		}
		
		public void settype(int itype) {
			type = itype;
		}
	
		public void doRequestFile() {
		    InputStream is = null;
		    // Result codes: 0 means copied, -1 copy failed, -3 illegal state, -4 I/O error. It
		    // stays -5 on timeout or any other exception, because SocketTimeoutException is caught
		    // before IOException.
		    int result = -5;
			// The data goes to a temporary file beside the target, so the target is replaced only
			// after a copy returns 0.
			tempFileName = outFileName + ".~tmp";
		    try {
	    		URL ul = new URL(url);
		    	Globals.LogD(TAG,">>> Start Download url: " + url + " file: " + outFileName);
		    	URLConnection ucon = ul.openConnection();
		        // The 7.5 s limit covers waiting on reads; no connect timeout is set.
		        ucon.setReadTimeout(7500);
		        ucon.setRequestProperty("User-Agent","Android Multipart HTTP Client 1.0");
		        ucon.connect();
	
		        is = ucon.getInputStream();
		        BufferedInputStream bis = new BufferedInputStream(is, 1024);
		        BufferedOutputStream bos = new BufferedOutputStream(
		        		new FileOutputStream(tempFileName));
		        result = copy(bis, bos);
		        bos.close();
			} catch (IllegalStateException e) {
	    		Log.e(TAG, "Could not get a HTTP response from the server.", e);
	    		result = -3;
	        } catch (SocketTimeoutException e) {
	        	Log.e(TAG, "Timeout occurred.", e); 
	        } catch (IOException e) { 
	        	Log.e(TAG, "Could not establish an HTTP connection to the server or could not get a response properly from the server.", e); 
	        	result = -4;
	        } catch (Exception e) {
	        	Log.e(TAG, "Error occurred.",e); 
	        } finally {
	        	if (is != null) {
	        		try { is.close(); } catch (IOException e) { }
	        	}
	        }
		    // Replace the old file with the downloaded file.
		    File src = new File(tempFileName);
		    // Only a fully successful copy replaces the target; any other result discards the
		    // temporary file.
		    if(result == 0) { 
		    	File dest = new File(outFileName);
		    	dest.delete();
		    	if(!src.renameTo(dest)) {
		    		Log.d(TAG, ">>> Error Rename to: " + outFileName);
		    		new File(tempFileName).delete();
		    	}
		    } else if (!src.delete()) {
		    	// Get rid of the temporary file on an error as we don't want it.
		    	// however, ignore any error in case it fails - at least we tried.
	    		Log.d(TAG, ">>> Error Delete: " + src);
		    } 
		    
		    Globals.LogD(TAG,"<<< End Download[" + result +"] " + outFileName);
			Message m = new Message();
			m.obj = null;
			m.arg1 = arg1;		// Passing back an integer
			m.arg2 = result;	// and negative error code as needed.
			m.obj = new HttpGetFileInfo(result,url,outFileName);
			// arg1 returns the caller's tag and arg2 the result code. obj repeats the result
			// together with the url and file name. The handler must be non-null.
			handler.sendMessage(m);
		}
	
	    final static int BUFF_SIZE = 4096; 
	    /**
	     * One static buffer is shared by every download thread. Each read and write pair holds its
	     * lock, so concurrent copies take turns per chunk.
	     */
	    final static byte[] buffer = new byte[BUFF_SIZE]; 
	
	    /**
	     * Returns 0 after reaching end of stream and -1 if a read or write threw. Both streams are
	     * closed in every case.
	     */
	    public static int copy(BufferedInputStream bis, BufferedOutputStream bos) throws IOException {
	    	int	er = 0;
	        try { 
		        while (true) { 
		        	// The shared buffer is locked for each chunk read and written.
		        	synchronized(buffer) { 
			        	int amountRead = bis.read(buffer); 
						if (amountRead == -1) { 
							break; 
						} 
						bos.write(buffer, 0, amountRead); 
					}
				}
	        } catch (Exception e) { 
	        	if (bis != null) { 
	        		bis.close(); 
	        	}
	        	if (bos != null) { 
	        		bos.close(); 
	        	}
	        	Globals.LogException(TAG,"HTTP Error reading file", e);
	        	er = -1;
	        } finally { 
	        	if (bis != null) { 
	        		bis.close(); 
        		}
	        	if (bos != null) 
	        		bos.close(); 
	        }
			return er;
		} 
	}

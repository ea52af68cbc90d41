/*
 * Fetches one ad's assets over HTTP on an AsyncTask that the constructor starts. Images are
 * decoded into Bitmaps in ad.bitmap, HTML pages are stored with their mime type and encoding in
 * ad.html, and movies are streamed to a temp file under the app's files directory. doInBackground
 * chooses the path from the ad's container_url and object_type values, loading the container
 * before the object. On failure it calls callback.onAssetsError and cancel(), which sets dirty and
 * cancels the task. On success, onPostExecute sends onAssetsLoaded for every type except movies,
 * which signal onAssetsPrepared from inside the download loop instead.
 */
package com.lorsalor.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads the assets of one LorsalorAd on a background task and reports through the callback. The
 * download starts as soon as the loader is constructed.
 */
public class LorsalorAssetsLoader {

	private final static String TAG = "LorsalorAssetsLoader";
	/**
	 * Milliseconds, used as both the connect and the read timeout of every request this class
	 * makes.
	 */
	private final static int TIMEOUT = 10000;

	LorsalorAdLoaderCallback callback;
	LorsalorAd ad;
	Context context;
	/**
	 * Set only by cancel(), so true means the loader was cancelled, either by its owner or after a
	 * failed download.
	 */
	public boolean dirty = false;
	
	DownloadTask task;

	public LorsalorAssetsLoader ( Context context, LorsalorAdLoaderCallback callback, LorsalorAd ad ) {
		
		this.callback = callback;
		this.ad = ad;
		this.context = context;
		// Every field must be assigned before execute(), because doInBackground reads ad, context
		// and callback as soon as it runs.
		this.task = new DownloadTask();
		this.task.execute();
	}
	

	private class DownloadTask extends AsyncTask<Void, Void, Void> {

		
		protected Void doInBackground(Void... params) {
						
			String objectUrl = ad.get("object_url");
			String objectType = ad.get("object_type");
			
			// External ads have nothing to fetch here; returning null still lets onPostExecute
			// report onAssetsLoaded unless object_type is "movie".
			if (ad.external) {
                return null;
            }
			
			
			// check if we need to load container 
			String container_url = ad.get("container_url");
			
			if (container_url != null) {

				// A container URL whose text ends in "html" is fetched as a page into ad.html; any
				// other container URL is downloaded and decoded as an image.
				if (container_url.endsWith("html")) { 
					
					
					// This ad type is an html ad
					String[] out = loadWeb(container_url);
					
					if (out != null) {
                        // loadWeb returns its parts in the order body, mime type, encoding.
                        ad.html.data = out[0];
                        ad.html.mime = out[1];
                        ad.html.encoding = out[2];
                    } else {
                        // A null result means loadWeb has already sent onAssetsError and
                        // cancelled, so only a log line is left to write.
                        Log.e(TAG, "Something went wrong while loading : " + objectUrl);
					}
				
				} else {
					
					
					// This ad type is an image ad
					// make sure we load the container
					try {
						// A failed download throws, so it ends in onAssetsError; an undecodable
						// image is stored as null under its key.
						ad.bitmap.put("container",  loadImage(ad.get("container_url")));
					} catch (Exception e) {
						e.printStackTrace();
						callback.onAssetsError();
						LorsalorAssetsLoader.this.cancel();
					}
				
				}

			}
			// proceed to load object
			
				if (objectType.equals("image")) { 					
		
					try {
						ad.bitmap.put("object", loadImage(objectUrl));
					} catch (Exception e) {
						e.printStackTrace();
						callback.onAssetsError();
						LorsalorAssetsLoader.this.cancel();
					}
					
					// The alternate image is fetched only when object_url_alt is present and
					// non-empty, and is stored under the key "object_alt".
					if (ad.get("object_url_alt") != null && !ad.get("object_url_alt").equals("") )  {
						try {
							ad.bitmap.put("object_alt", loadImage( ad.get("object_url_alt")));
						} catch (Exception e) {
							e.printStackTrace();
							callback.onAssetsError();
							LorsalorAssetsLoader.this.cancel();
						}

					}
					
				} else if (objectType.equals("movie")) {
				
					
					try {
						// loadVideo stores the file and its size on the ad itself and sends
						// onAssetsPrepared partway through, so the File it returns is not kept
						// here.
						loadVideo(objectUrl);
					} catch (Exception e) {
						e.printStackTrace();
						callback.onAssetsError();
						LorsalorAssetsLoader.this.cancel();
					}
					
				
				
				} else if (objectType.equals("html")) {
				
					try {

						
						// A null object_url means the markup arrives inline in the "html" value;
						// it is labelled text/html in UTF-8 and no request is made.
						if ( objectUrl == null ) {
							// has direct html data
							ad.html.data = ad.get("html");
							ad.html.mime = "text/html";
							ad.html.encoding = "UTF-8";
						} else {
							// need to retrieve
							String[] out = loadWeb(objectUrl);
							
							if (out != null) {
								ad.html.data = out[0];
								ad.html.mime = out[1];
								ad.html.encoding = out[2];
							} else {
								Log.e(LorsalorAssetsLoader.TAG, "Something went wrong while loading : " + objectUrl);
							}
							
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						callback.onAssetsError();
						LorsalorAssetsLoader.this.cancel();
					}
				
		
				} else if (objectType.equals("flash")) {

					// Flash ads get no assets, yet onPostExecute still reports them as loaded.
					Log.e(LorsalorAssetsLoader.TAG, "ad_object_type flash not supported (yet)");
				}
					
			
			return null;
		}
		
		 /**
		  * Runs on the UI thread. AsyncTask skips it once the task is cancelled, so a failure path
		  * that calls cancel() never also reports onAssetsLoaded.
		  */
		 protected void onPostExecute(Void result) {
			 
			 if (!ad.get("object_type").equals("movie")) {
			 
				 callback.onAssetsLoaded(ad);
			 
			 }
		 }



		
	}
	
	/**
	 * Streams url into a new temp file named LorsalorAds*.mp4 in getFilesDir() and returns that
	 * file. On failure it logs the HTTP response code and rethrows the original exception.
	 */
	private File loadVideo (String url) throws IOException {
		
		File movie = null;
		FileOutputStream mFileOutputStream = null;
		HttpURLConnection c = null;
		
		try {
                
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        c.setRequestMethod("GET");
        c.connect();

        movie = File.createTempFile("LorsalorAds", ".mp4", this.context.getFilesDir());
        InputStream is = c.getInputStream();
        mFileOutputStream = new FileOutputStream(movie);

        byte[] buffer = new byte[1024];
        int len = 0;
        int written = 0;
        // HttpURLConnection gives -1 when the server sends no Content-Length, and that -1 is then
        // stored as ad.movieSize.
        int length = c.getContentLength();
        boolean sent = false;
       
         
        // The file and size are set on the ad before any bytes arrive, so a listener receiving
        // onAssetsPrepared can already read them.
        ad.movie = movie;
        ad.movieSize = length;
        
        
        
        
        // notify once 35% of the movie has been written
        while ((len = is.read(buffer)) > 0) {
        	mFileOutputStream.write(buffer,0, len);
        	written += len;
        	// Fires once, when more than 35% has been written. With length = 1,000,000 that happens
        	// past 350,000 bytes. With an unknown length (-1) the threshold is 0, so it fires on
        	// the first chunk.
        	if (!sent && written > length * 35L / 100 && callback != null) {
        		 
                 callback.onAssetsPrepared(ad);
        		sent = true;
        	}
        }
        
        
        } catch (Exception e) {
        	
        	try {
        		// If the URL could not be opened, c is still null and this line throws; the inner
        		// catch keeps that from replacing the exception rethrown below.
        		Log.e(TAG, "Failed to download or save ad resource. Response code is : " + c.getResponseCode());
        	} catch (Exception e2) {
        		e2.printStackTrace();
        	}
        	
			throw e;
		} finally {
			// Runs on both success and failure; errors from close are swallowed so they cannot
			// mask the result or the rethrown exception.
			if (c != null) c.disconnect();
			if (mFileOutputStream != null) {
        		
            	try {
            		mFileOutputStream.close();
            	} catch (Exception e) {

            	}
            	
        	}
        }

        return movie;
		
	}
	
	/**
	 * Reads the whole response into memory and then decodes it. Returns null when BitmapFactory
	 * cannot decode the bytes, and lets I/O errors propagate to the caller.
	 */
	private Bitmap loadImage(String src) throws IOException {
		
	    InputStream is = null;
	    try {
	       
	        URL url = new URL(src);
	        URLConnection ucon = url.openConnection();
	        
	        ucon.setConnectTimeout(TIMEOUT);
	        ucon.setReadTimeout(TIMEOUT);
	      
	         
	        is = ucon.getInputStream();
	        
	        int lengthOfFile = ucon.getContentLength();
	        
	        // Sizes the read buffer to the whole body when its length is known, for example 20,000
	        // for a 20,000-byte image, and otherwise to 8192.
	        int threshold = lengthOfFile;
	        
	        if (lengthOfFile <= 0) {
	        	threshold = 8192;
	        }
	        
	        
	        BufferedInputStream inStream = new BufferedInputStream(is, threshold);
	        ByteArrayOutputStream outStream = new ByteArrayOutputStream();     
	        byte[] buffer = new byte[1024];
	        int len = 0;
	        while ((len = inStream.read(buffer)) != -1) {
	           outStream.write(buffer, 0, len);
	        }
	        outStream.close();
	        inStream.close();
	        byte[] imgData = outStream.toByteArray();
	           
	        
	       return BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
		    
	    } finally {
	      // Closes the connection stream even when reading or decoding fails.
	      if (is != null) is.close();
	    }
	}
	
	/**
	 * Fetches a page as text and returns it with its mime type and charset. On any failure it
	 * sends onAssetsError, cancels the loader itself and returns null.
	 */
	private String[] loadWeb(String src) {
		StringBuilder sb = new StringBuilder();
		String mime;
		String encoding;
		
        String[] out = new String[3];
        
        try {
        	URLConnection ucon = new URL(src).openConnection();
	        
        	//make sure to connect quickly!
	        ucon.setConnectTimeout(TIMEOUT);
	        ucon.setReadTimeout(TIMEOUT);
	        
	        
	        
	        // now get mime type & encoding
	        mime = ucon.getHeaderField("Content-Type");
	        
	        if (mime != null) {
	        	// The whole header must match: "text/html; charset=ISO-8859-1" yields ISO-8859-1,
	        	// while "text/html" or any other type falls back to UTF-8. The match is
	        	// case-sensitive.
	        	Matcher m = Pattern.compile("text/html;\\s?charset=([^\\s]+)\\s*").matcher(mime);
	        
	        	if (m.matches()) {
	        		encoding = m.group(1);
	        	} else {
	        		// just use the default
	        		encoding = "UTF-8";
	        	}
	        } else {
	        	encoding = "UTF-8";
	        }
	        	
	        // Strips parameters, so "text/html; charset=UTF-8" becomes "text/html". With no
	        // Content-Type header, mime stays null and is returned as null.
	        int semicolon = mime != null ? mime.indexOf(";") : -1;
	        
	        if (semicolon > 0) {
	        	mime = mime.substring(0, semicolon);
	        }
	        
	        
	        
	        // An unsupported charset name throws here and ends in the catch below, which reports
	        // an error.
	        InputStreamReader in = new InputStreamReader(ucon.getInputStream(), encoding);
	       
	        int ch = 0;
	        
	        // Reads one char at a time until end of stream; a read() of -1 ends the loop.
	        while ( ( ch = in.read() ) >= 0 ) {
	            sb.append( (char) ch );
	        }
	        in.close();
	       
	        
	         
	        out[0] = sb.toString();
	        out[1] =  mime;
	        out[2] = encoding;
	        	 
	        
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	callback.onAssetsError();
	    	cancel();
		    return null;
	    }
		 
	    
	    return out;        
	}
	
	/**
	 * cancel(true) may interrupt the background thread. It is called from inside doInBackground on
	 * failure, and the work already under way there continues.
	 */
	public void cancel () {
		dirty = true;
		task.cancel(true);
	}
	
}

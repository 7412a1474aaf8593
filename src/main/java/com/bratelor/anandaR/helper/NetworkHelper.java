package com.bratelor.anandaR.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.bratelor.anandaR.AnandaApplication;
import com.bratelor.anandaR.PlaybackFragment;
import com.bratelor.anandaR.R;
import com.bratelor.anandaR.models.IData;
import com.bratelor.anandaR.models.RestCallBack;
import com.bratelor.anandaR.models.Track;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Static helpers for connectivity checks, raw HTTP reads and posts, query strings, and the
 * DownloadFile task that saves audio tracks to internal storage.
 */
public class NetworkHelper {

	// Trakcs base url
	private static String baseUrl = "";
	
	/**
	 * Starts requesting url to download audio track
	 * @param fragment that initiated method.
	 * @param trackType is Music or Voice
	 * @param id is ID of a track
	 * @param isStreaming is true if track is playing or false
	 * 	if it is added to download que.
	 */
	public static void downloadTrack(final PlaybackFragment fragment, final PlaybackFragment.SoundTrackType trackType, final int id, final boolean isStreaming)
	{
		// Start request to webservice to get
		// URL address of a track
		IDataHelper.getIDataHelper().getDataClient()
		.getTrack(id, trackType.Value, IData.AnandaVersionCode, AnandaApplication.MediaFormat.OGG.Value, new RestCallBack<Track>() {
			/**
			 * Called when response from web service is received
			 */
			public void onFinished(Track t) {
				if(t.error == null) // when no error is reported
				{
					// Voice tracks come as two files, "<id>a" and "<id>b". The id suffix drives
					// the file name, the dialog text and what onPostExecute does next.
					if (trackType == PlaybackFragment.SoundTrackType.VOICE)
					{
						// If it is voice it is splitted in two parts; the first
						// part is downloaded here, the second one after it finishes
						DownloadFile partA = new DownloadFile(fragment, id+"a", trackType, baseUrl+t.URL + "a.ogg", isStreaming, t.crc_a);
						// crc_b is not a constructor argument, so it must be set before execute().
						// onPostExecute hands it to the part b task.
						partA.crc_b = t.crc_b;
						partA.execute();
						
					}
					else new DownloadFile(fragment, String.valueOf(id), trackType, baseUrl+t.URL + ".ogg", isStreaming, t.crc).execute();

				}
				else UiHelper.alert(fragment.getActivity(), 
						fragment.getActivity().getResources().getString(R.string.alertErrorTitle),
						fragment.getActivity().getResources().getString(R.string.alertInternetDisconnectedMessage));
			}
		});
	}
	
	/**
	 * Starts b part of voice track download
	 * @param fragment that initiated method.
	 * @param id is ID of a track
	 * @param url is URL address of a file
	 * @param isStreaming is true if track is playing or false
	 * 	if it is added to download que.
	 * @param crc is to check if the b part downloaded correctly
	 */
	public static void downloadVoiceB(PlaybackFragment fragment, String id, String url, boolean isStreaming, long crc)
	{
		// The id already carries the "b" suffix, which onPostExecute strips before reporting, e.g.
		// "42b" becomes 42.
		new DownloadFile(fragment, id, PlaybackFragment.SoundTrackType.VOICE, url, isStreaming, crc).execute();
	}
	
	/**
	 * Checks device connenction
	 * @param ctx is actually not in use
	 * @return true when device is connected otherwise false
	 */
	public static boolean isConnected(Context ctx)
	{
		boolean connected = false;
		// Uses the application context, not ctx. Mobile is checked first, then Wi-Fi, and only the
		// CONNECTED state counts.
		ConnectivityManager cm = (ConnectivityManager) AnandaApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo gprsNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (gprsNetwork != null && gprsNetwork.getState() == NetworkInfo.State.CONNECTED) {
				connected = true;
			}
			else {
				NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiNetwork != null && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
					connected = true;
				}
			}
			return connected;
	}	
	
	/**
	 * method is not used, so this is always a plain GET. A non-2xx response still returns the
	 * error body's bytes.
	 */
	public static byte[] downloadToByteArray(String url, String method) throws Exception {
		byte[] rd = null;
		URL u = new URL(url);
		HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
		httpConnection.connect();

		// This is -1 when the server sends no length; readFully then reads to end of stream.
		int contentLength = httpConnection.getContentLength();

		InputStream inputStream = null;
		int response = httpConnection.getResponseCode();

		// Integer division: every code from 200 to 399 gives 1, so 3xx responses also read the
		// normal stream.
		if ((response/200) == 1) { // 2xx sent by server
			Thread.sleep(200);
			inputStream = httpConnection.getInputStream();
		} else inputStream = httpConnection.getErrorStream();

		rd = readFully(inputStream, contentLength);

		inputStream.close();
		httpConnection.disconnect();
		return rd;
	}

	/**
	 * A negative length means read until end of stream. Otherwise it stops after length bytes, or
	 * earlier if the stream ends. Each read is capped at the bytes remaining, e.g. 10000 bytes are
	 * read as 8192, then 1808.
	 */
	private static byte[] readFully(InputStream in, long length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		long remaining = length;
		int count;
		while ((length < 0 || remaining > 0)
				&& (count = in.read(buf, 0, length < 0 ? buf.length : (int) Math.min(buf.length, remaining))) != -1) {
			out.write(buf, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}
	
	/**
	 * method and postParam are not used. Returns null when the entity reports length 0; an unknown
	 * length (-1) is read to end of stream.
	 */
	public static byte[] uploadByteArray(String url, String method, String postParam, String json, String authHeader) throws Exception {
		byte[] rd = null;
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);
		StringEntity se = new StringEntity(json);

		httppost.setEntity(se);

		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-Type", "application/json");
		httppost.setHeader("X-Api-Key", "YOUR_API_KEY");
		httppost.setHeader("app_name", "YOUR_APP_NAME");
		HttpResponse response = httpclient.execute(httppost);
		
		// obtain the response code
		response.getStatusLine().getStatusCode();
		long len = response.getEntity().getContentLength();
		
	    response.getStatusLine();
	    
	    if (len != 0) {
	    	InputStream instream = response.getEntity().getContent();
	    	
			rd = readFully(instream, len);
			instream.close();
	    }
	    return rd;
	}	
	
	/**
	 * Parses object property names and values and puts
	 * them to url query string format
	 * @param keyvalue is an object of any type ... 
	 * @return Object properties in url query strign format
	 */
	public static String objectToQueryString(Object keyvalue)
	{
		StringBuilder sb = new StringBuilder();
		// Only public fields, inherited ones included. Each pair starts with '&', the first too,
		// e.g. "&a=1&b=x". Their order is not guaranteed by reflection.
		Field[] fields = keyvalue.getClass().getFields();
		String value;
		try
		{
			for (Field field : fields)
			{
				sb.append('&');
				sb.append(URLEncoder.encode(field.getName(), "UTF-8"));
				value = field.get(keyvalue).toString();
				sb.append('=');
				sb.append(URLEncoder.encode(value, "UTF-8"));
			}
			return sb.toString();
		}
		catch (Exception ex)
		{
			
		}
		// Reached when any field is null or encoding fails.
		return null;
	}
	
	/**
	 * Downloads a file to the app's internal storage
	 *
	 */
	public static class DownloadFile extends AsyncTask<String, Integer, String> {
		
		// Variables
		private ProgressDialog dialog;
		private URL url;
		private PlaybackFragment fragment;
		private String id;
		private PlaybackFragment.SoundTrackType trackType;
		private boolean isStreaming;
		private long crc;
		// CRC value of the second (b) part
		// of a voice track
		private long crc_b;
		/**
		 * Set on checksum mismatch so onCancelled can tell it apart from a network error.
		 */
		private boolean isFalseCrc;
		
		  /**
		   * Constructor
		   * @param fragment that initiated method.
		   * @param id is ID of a track
		   * @param trackType is Music or Voice
		   * @param strURL is URL address of a file
		   * @param isStreaming is true if track is playing or false
		   * if it is added to download que.
		   * @param crc is to check if file downloaded
		   * correctly.
		   */
		  public DownloadFile(PlaybackFragment aFragment, String aId, PlaybackFragment.SoundTrackType aTrackType, String strURL, boolean aIsStreaming, long aCrc)
		  {
			  fragment = aFragment;
			  trackType = aTrackType;
			  id = aId;
			  isStreaming = aIsStreaming;
			  crc = aCrc;
			  isFalseCrc = false;	
			  try
			  {
				  // Relative paths get the baseUrl resource prepended. A malformed URL leaves url
				  // null, and doInBackground then cancels the task.
				  if (!strURL.startsWith("http")) url = new URL(fragment.getString(R.string.baseUrl) + strURL);
				  else url = new URL(strURL);
			  }
			  catch (Exception ex)
			  {

			  }					  
		  }

		  /**
		   * Executes before background thread starts.
		   * If it isn't downloading que then it are ini
		   * dialog to inform user about downloading.
		   */
		  protected void onPreExecute()
		  {
		    super.onPreExecute();
		    // Queued downloads use the fragment's album dialog instead. A per-file dialog is only
		    // shown when streaming.
		    if (!fragment.getIsDownloadQue())
		    {
		    	if (fragment != null) dialog = new ProgressDialog(fragment.getActivity());
		    	if (isStreaming)
		    	{
		    		dialog.setTitle(Helper.getHelper().getContext().getResources().getString(R.string.progressDialogTitle));
			    	dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			      	dialog.setCancelable(false);
			      	dialog.setCanceledOnTouchOutside(false);
			      	if (trackType == PlaybackFragment.SoundTrackType.VOICE) 
					{
					    // Part a shows "1/2", part b "2/2".
					    if (id.endsWith("a")) dialog.setMessage(Helper.getHelper().getContext().getResources().getString(R.string.progressDialogMsg) + " 1/2");
					    else dialog.setMessage(Helper.getHelper().getContext().getResources().getString(R.string.progressDialogMsg) + " 2/2");
					}
					else dialog.setMessage(Helper.getHelper().getContext().getResources().getString(R.string.progressDialogMsg));	
			      	dialog.show();  
		    	}
		    }
		  }
		  
		  /*
		   * This is executed in the background. It connects to a webservice
		   * and attempts to download the audio file and saves it using FileOutputStream
		   */
		  @Override
		  protected String doInBackground(String... aurl) {		    
		    try
		    {
		      URLConnection connection = url.openConnection();
		      connection.connect();
		      // this will be useful so that we can show a tipical 0-100% progress bar
		      int lenghtOfFile = connection.getContentLength();
		      if (dialog != null) dialog.setMax(lenghtOfFile);
		
		     // download the file
		      InputStream input = new BufferedInputStream(url.openStream());

		      String fileName = "";
		      // Saved privately as e.g. "mt7.ogg", "vt42a.ogg" or "vt42b.ogg", replacing any
		      // earlier file.
		      if (trackType == PlaybackFragment.SoundTrackType.MUSIC) fileName += "mt" + id + ".ogg";
		      else  fileName += "vt" + id + ".ogg";
		      FileOutputStream output = Helper.getHelper().getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
		
		      byte data[] = new byte[1024];
		
		      long total = 0;
		
		      int count;
		      // The CRC32 covers exactly the bytes written to the file.
		      Checksum checksum = new CRC32();
		      while ((count = input.read(data)) != -1) 
		      {
		          total += count; 
		
		          // Progress is bytes so far, matching the dialog max set from the content length.
		          publishProgress((int) total);
		          
		          output.write(data, 0, count);
		          checksum.update(data, 0, count);
		      }
		
		      output.flush();
		      output.close();
		      input.close();
		            
		      // For part b, crc is the crc_b passed on by part a. On mismatch the file stays on
		      // disk, and cancelling skips onPostExecute, so part b never starts and
		      // finishedDownloading is not called.
		      if (trackType == PlaybackFragment.SoundTrackType.MUSIC || (trackType == PlaybackFragment.SoundTrackType.VOICE && id.contains("a")))
		      {
		    	  if (checksum.getValue() != crc)
		    	  {
		    		  isFalseCrc = true;
		    	      cancel(true);
		    	  }
		      }
		      else
		      {
		    	  if (checksum.getValue() != crc) 
		    	  {
		    		  isFalseCrc = true;
		    	      cancel(true);
		    	  }
		      }
		    } catch (Exception e) {
		       // Error When internet is disconnected.
		    	cancel(true);
		    }
		    
		    return null;
		  }
		  
		  /*
		   * Shows alert dialog that user can see
		   */  
		  private void alertUi(int title, int message)
		  {
			  // Show to User
			  if (fragment != null)
				  UiHelper.alert(fragment.getActivity(), 
						  fragment.getActivity().getResources().getString(title), 
						  fragment.getActivity().getResources().getString(message));
		  }
		  
		  @Override
		  protected void onCancelled()
		  {
			  super.onCancelled();
			  if (!fragment.getIsDownloadQue()) dialog.cancel();
			  else fragment.cancelAlbumDownloadProgressDialog();
			  alertUi(R.string.alertErrorTitle, 
					  isFalseCrc ? R.string.alertChecksumFailed : R.string.alertInternetDisconnectedMessage);
		  }
		  
		  /**
		   * Updates the progressbar in the main thread.
		   */
		  protected void onProgressUpdate(Integer... progress) {
			  if (!fragment.getIsDownloadQue() && dialog != null)
		      dialog.setProgress(progress[0]);
		   }
		
		  /**
		   * Called when downloading is finished.
		   */
		   @Override
		   protected void onPostExecute(String unused) {
		      super.onPostExecute(unused);
		      // Only streaming downloads showed the dialog.
		      if (isStreaming && !fragment.getIsDownloadQue()) dialog.cancel();
		      // Check to see which voice file it is
		      if (trackType == PlaybackFragment.SoundTrackType.VOICE && id.endsWith("a"))
		      {
		    	  // Part b keeps the streaming flag. "42a" becomes "42b" and ".../42a.ogg" becomes
		    	  // ".../42b.ogg".
		    	  if (isStreaming) 
		    		  NetworkHelper.downloadVoiceB(fragment, id.replace("a", "b"), url.toString().replace("a.ogg", "b.ogg"), true, crc_b);
		    	  else 
		    		  NetworkHelper.downloadVoiceB(fragment, id.replace("a", "b"), url.toString().replace("a.ogg", "b.ogg"), false, crc_b);
		      }
		      else
		      {
		    	  // Strip the part suffix to get the numeric track id.
		    	  if (id.endsWith("b")) 
			      {
			    	  if (fragment != null)
			    	  fragment.finishedDownloading(trackType, Integer.parseInt(id.substring(0, id.length() - 1)), isStreaming);
			      }
		    	  else
		    	  {
				      if (fragment != null) 
				      fragment.finishedDownloading(trackType, Integer.parseInt(id), isStreaming);
		    	  }
		      }
		   }
		   
	}
}

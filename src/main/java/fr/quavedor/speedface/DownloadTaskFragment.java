package fr.quavedor.speedface;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

/**
 * This Fragment manages an AsyncTask that continues running during screen rotations
 * and regardless of the fragment's lifecycle.
 */
public class DownloadTaskFragment extends Fragment 
{
	MainActivity activity;
	DownloadTask dltask;
	
	/**
	 * Downloads data for a limited duration and returns the average speed.
	 * Its callbacks go through the retained DownloadTaskFragment, which links
	 * the old MainActivity and the new recreated one.
	 */
	public class DownloadTask extends AsyncTask<String, Integer, Long> 
	{
		/**
		 * Measurement window in milliseconds. The loop stops once elapsed time passes it, and
		 * progress is a percentage of it.
		 */
		private long duration = 5000;
		private long startTime;		
		private long endTime;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
		
		@Override
		protected Long doInBackground(String ...params) 
		{			
			long result=0;
			HttpURLConnection connection = null;
			
			try 
			{
				// create a connection
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.connect();
					
				// Check error and abort
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					Log.v("error", "Server returned HTTP " + connection.getResponseCode() + " "
			                + connection.getResponseMessage());
					return (long)-1;
				}	
				
				// Timing starts only after the response code has been read, so connect time and
				// headers are left out of the speed.
				startTime=SystemClock.uptimeMillis();
				
				// start downloading data
				InputStream inputStream = connection.getInputStream();
							
				byte[] buffer = new byte[4096];
			    int size;
				while((size = inputStream.read(buffer)) != -1) 
				{
					// Checked only after a read returns. A stalled read waits up to the 30 s read
					// timeout unless cancel(true) interrupts it.
					if (isCancelled())
					{
						return null;	
					}
					
					// Bytes from the read that crosses the window are still counted, because
					// endTime is taken after them.
					result+=size;
					
					endTime=SystemClock.uptimeMillis();
					if ((endTime-startTime)>duration)
					{
						break;
					}
					
					// Update progress in % (need a minimal duration to make sense)
					if (duration>0)
					{
						// For example, 2500 ms elapsed of 5000 gives 50.
						int progress_value = (int) ((endTime-startTime)*100/duration);
						publishProgress(progress_value);
					}
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				// A failed connection or a drop during the download is an error, not a speed.
				e.printStackTrace();
				return (long)-1;
			}
			finally
			{
				// Closes the stream and frees the socket on every path.
				if (connection!=null)
					connection.disconnect();
			}
			
			// Bytes per second. For example, 1,250,000 bytes over 5000 ms gives 250,000. The
			// result is -1 if no time passed between the start and the last read.
			return endTime==startTime ? -1 : (result*1000/(endTime-startTime)); // return average speed in Bytes/Seconds
		}
		
	    @Override
	    protected void onProgressUpdate(Integer ...progress_value) 
	    {
	    	// This is null while detached during a rotation, and the update is dropped.
	    	if (activity!=null)
	    		activity.onProgressUpdate(progress_value[0]);
	    }
		
		@Override
		protected void onPostExecute(Long result) 
		{
			onPostExecuteDlTask(result);
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    // BEST PRACTICE - retain this fragment during rotations because it contains a running task
	    setRetainInstance(true);
	    
	    // An AsyncTask runs only once, so a fresh one is made here, after cancel and after
	    // completion.
	    dltask = new DownloadTask();
	}
    
	public void start(String url)
	{
		// A tap while a test is still running is ignored: a task can only be executed once.
		if (dltask.getStatus()==AsyncTask.Status.PENDING)
			dltask.execute(url);
	}
	
	public void cancel()
	{
		dltask.cancel(true);
		dltask=new DownloadTask();
	}
	
	public boolean isCancelled()
	{
		if (dltask==null) return true;
		
		return dltask.isCancelled();
	}
	
	public void onPostExecuteDlTask(Long result) 
	{
		if (activity!=null)
			activity.onPostExecute(result);
		
		// Replaced so the next start() has an unexecuted task.
		dltask=new DownloadTask();
	}
	
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not MainActivity.
        this.activity = (MainActivity) activity;  // Hold a reference to the parent Activity         
    }
 
    @Override
    public void onDetach() 
    {
        super.onDetach();
        activity = null; // Prevent leaking activity
    }
}

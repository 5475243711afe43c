package fr.quavedor.speedface;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.eqdekmkrkblmywap.AdController;

public class MainActivity extends ActionBarActivity 
{
	private ProgressDialog progress;
	private DownloadTaskFragment downloadTaskFragment;
	private boolean dlCancelled=false;
	private WakeLock mWakeLock;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    		
    	// Find fragment dedicated to retain the DownloadTask, because we need a context for the progress dialogBox
        FragmentManager fm = getFragmentManager();
        // This tag must match the one used in add() below.
        downloadTaskFragment = (DownloadTaskFragment) fm.findFragmentByTag("DL_TASK_FRAG");
   
        // If the Fragment is non-null, then AsyncTask was retained
        if (downloadTaskFragment == null) 
        {
        	downloadTaskFragment = new DownloadTaskFragment();
            // The fragment has no UI. Because it is retained, the same instance and its running
            // task are found here after a rotation.
            fm.beginTransaction().add(downloadTaskFragment, "DL_TASK_FRAG").commit();
        }
        
        // Progress dialogBox to let the user know which stage the process is currently executing
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.test_in_progress));
        progress.setCancelable(true);
        // Stays indeterminate until the first progress update switches it to a 0-100 bar.
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
            	// The flag is set so that progress updates still queued dismiss the dialog instead
            	// of showing it again.
            	dlCancelled=true;
            	downloadTaskFragment.cancel();
            }
        });
        
        AdController ad = new AdController(this, "YOUR_AD_APP_ID");
        ad.loadAd();
    }
        
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean returnVal = true;
        
        if (item.getItemId() == R.id.show_scale) 
            { Intent intent = new Intent(this, ShowScale.class);
              startActivity(intent);
            } 
            else 
            	{
                  returnVal = super.onOptionsItemSelected(item);
            	}

        return returnVal;
    }
    
	// Called when the 'Start Test' button is clicked.
    public void btnStartTest(View v)
    {
    	// Prevent the phone going to sleep before the end of the dl
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each start.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // The lock is released by this 30 s timeout.
        mWakeLock.acquire(30000);
    	
    	downloadTaskFragment.start("http://speedtest.example/random_download.php");
    	// Reset after start() so updates from this run show the dialog.
    	dlCancelled=false;
    }
    
	// Callback method to let the user know of the downloading progress
	public void onProgressUpdate(Integer progress_value)
	{
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setProgress(progress_value);
		
		// The dialog first appears on the first progress update, not when the test starts.
		if (!dlCancelled) 
			progress.show();
		else 
			progress.dismiss();
	}
	
	// Callback at the end of the downloading process.
	public void onPostExecute(Long result)
	{
		// The task reports -1 for a non-OK HTTP status, a network error, or when no time could be measured.
		if (result<0)
		{
			Toast toast = Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG);
			toast.show();
		}
		else
    	{
			Intent intent = new Intent(this, ShowResult.class);
			// ShowResult reads the speed with this same key.
			intent.putExtra("fr.quavedor.speedface.EXTRA_SPEED", result);
			startActivity(intent);
    	}
	}
	
	@Override
	public void onStop()
	{
	   // Dismissed here so the dialog is not left attached to a window that is going away.
	   if (progress.isShowing())
	   {
		   progress.dismiss();	
	   }
	   super.onStop();
	}
}

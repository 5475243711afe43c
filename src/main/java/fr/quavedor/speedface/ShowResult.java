/*
 * Shows the download speed passed in by the starting intent, picks one of six image and text tiers
 * from it, and offers to share a JPEG snapshot of the result layout. onCreate reads the speed and
 * fills the views. onCreateOptionsMenu builds the share intent, which renders the layout into a
 * file in the public Pictures directory. onDestroy deletes that same file, found through the
 * shared imageName.
 */
package fr.quavedor.speedface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShowResult extends Activity
{
	/**
	 * Average speed in bytes per second, or 0 when no extras arrived.
	 */
	long speed;
    /**
     * Each save overwrites this one file, and onDestroy deletes it.
     */
    String imageName="speedface.jpg";	
    private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_result);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// getLong yields 0 if the key is absent from the extras.
			speed = extras.getLong("fr.quavedor.speedface.EXTRA_SPEED");
		}
		else
		{
			this.finish();
		}
		
		ImageView img = (ImageView) findViewById(R.id.image_result);
		TextView txt = (TextView) findViewById(R.id.text_result);
		TextView txt_speed = (TextView) findViewById(R.id.text_speed_result);
		
		txt_speed.setText(convertSpeedToUnit(speed));
		
		// Display the corresponding image & text
		if (speed<3000)
		{
			// Bounds are tested in ascending order, so the first one above speed wins; for
			// example, 250,000 B/s fails the 100000 test and gets speed4.
			img.setImageResource(R.drawable.speed1);
			txt.setText(getString(R.string.speed1));
		}
		else if (speed<20000)
		{
			img.setImageResource(R.drawable.speed2);
			txt.setText(getString(R.string.speed2));
		}
		else if (speed<100000)
		{
			img.setImageResource(R.drawable.speed3);
			txt.setText(getString(R.string.speed3));
		}
		else if (speed<500000)
		{
			img.setImageResource(R.drawable.speed4);
			txt.setText(getString(R.string.speed4));
		}
		else if (speed<5000000)
		{
			img.setImageResource(R.drawable.speed5);
			txt.setText(getString(R.string.speed5));
		}
		else
		{
			img.setImageResource(R.drawable.speed6);
			txt.setText(getString(R.string.speed6));
		}
	}
	
	// Convert byte/s (speed from dl) to readable unit
	static String convertSpeedToUnit(long speed)
	{
		// Integer division truncates, and bits are derived from the truncated value: 250,000 B/s
		// gives "244 KBytes/s (1952 Kbits/s)", and 1,048,576 B/s is the first value shown in
		// MBytes.
		return (speed<1024) ? speed+" Bytes/s ("+speed*8+" Bits/s)" :
			   (speed<(1024*1024)) ? speed/1024+" KBytes/s ("+speed/1024*8+" Kbits/s)" :
				   speed/1024/1024+" MBytes/s ("+speed/1024/1024*8+" Mbits/s)"; 
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.show_result, menu);
        
        MenuItem item = menu.findItem(R.id.menu_item_share);
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
        
        // This is null if the image file could not be written.
        mShareActionProvider.setShareIntent(getDefaultShareIntent());

        return true;
    }
    
    // Call to update the share intent
    private Intent getDefaultShareIntent() 
    {
    	Intent intent;
    	
    	try
    	{
            // The snapshot must be on disk before the intent can point at it; any IOException
            // yields a null intent.
            Uri uri= saveResultAsImage();
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/jpg");
            
            intent.putExtra(Intent.EXTRA_STREAM, uri);
    	}
    	catch(IOException e)
    	{
           intent=null;
    	}
        return intent;
	}
    
    // Transform the view that contain the result in an image
    private Uri saveResultAsImage() throws IOException
    {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_show_results);
        // Enabling the drawing cache makes getDrawingCache return a bitmap of the layout as
        // currently drawn.
        ll.setDrawingCacheEnabled(true);
        Bitmap b = ll.getDrawingCache();
        
        File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);  
        File file = new File(sdCard, imageName);
        FileOutputStream fos = new FileOutputStream(file);
        // Quality 90 on the 0–100 JPEG scale.
        b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        fos.close();
        
        // A file URI into the public Pictures directory, which the receiving app reads.
        return Uri.fromFile(file);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean returnVal = true;
        
        if (item.getItemId() == R.id.show_scale2) 
            { Intent intent = new Intent(this, ShowScale.class);
              startActivity(intent);
            } 
            else 
            	{
                  returnVal = super.onOptionsItemSelected(item);
            	}

        return returnVal;
    }
    
    @Override 
  	protected void onDestroy() 
    { 
  	      super.onDestroy();

  	      File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);  
  	      File file = new File(sdCard, imageName);
  	      // Removes the shared snapshot; the boolean result of delete is ignored.
  	      file.delete();
  	} 
}

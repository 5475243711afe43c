/*
 * Fills ll_scale with one text row per face: the face drawable at its left, then its text and its
 * band of speeds, each bound formatted by ShowResult.convertSpeedToUnit. FACES, TEXTS and BOUNDS
 * are read by the same index.
 */
package fr.quavedor.speedface;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the scale: the six faces in order, each with its text and the band of speeds it
 * stands for, in the units of ShowResult.
 */
public class ShowScale extends Activity
{
	// Lower bounds of bands 2 to 6 in bytes per second, the thresholds of ShowResult.
	static final long[] BOUNDS = {3000, 20000, 100000, 500000, 5000000};
	static final int[] FACES = {R.drawable.speed1, R.drawable.speed2, R.drawable.speed3,
		R.drawable.speed4, R.drawable.speed5, R.drawable.speed6};
	static final int[] TEXTS = {R.string.speed1, R.string.speed2, R.string.speed3,
		R.string.speed4, R.string.speed5, R.string.speed6};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_scale);

		LinearLayout list = (LinearLayout) findViewById(R.id.ll_scale);
		for (int i=0; i<FACES.length; i++)
		{
			// Band i starts at BOUNDS[i-1], the first band at 0: i=1 runs from 3000 to 20000.
			String from = ShowResult.convertSpeedToUnit(i==0 ? 0 : BOUNDS[i-1]);
			// BOUNDS is one shorter than FACES, so only the last row uses band_above.
			String band = (i<BOUNDS.length) ?
				getString(R.string.band, from, ShowResult.convertSpeedToUnit(BOUNDS[i])) :
				getString(R.string.band_above, from);

			TextView row = new TextView(this);
			row.setText(getString(TEXTS[i]) + "\n" + band);
			row.setCompoundDrawablesWithIntrinsicBounds(FACES[i], 0, 0, 0);
			list.addView(row);
		}
	}
}

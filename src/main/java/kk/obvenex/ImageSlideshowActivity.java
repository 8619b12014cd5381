/*
 * Shows a list of ImageItem entries full screen one after another at a fixed interval, then
 * finishes. onCreate reads the list and the start position from the intent and the interval from
 * the slideshow preference. onStart schedules a Timer whose ticks post to the main thread, where
 * each tick loads the next image with Glide and advances position until it reaches count.
 */
package kk.obvenex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelockerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.model.ImageItem;
import app.utils.StorageScanner;

/**
 * The activity for image slideshows
 * 
 */
public class ImageSlideshowActivity extends Activity
{
	private Timer timer;
	private Handler handler = new Handler();

	private ImageView imageView;

	private ArrayList<ImageItem> images = new ArrayList<ImageItem>();

	/**
	 * Index of the next image to show; the one on screen is position - 1.
	 */
	private int position;
	private int count;
	private int intervalSeconds;
	private SharedPreferences prefs;
	boolean finishOnPause;

	private void startSlideshow()
	{
		// The first run is immediate, then one runs every intervalSeconds seconds. The TimerTask
		// runs on the timer thread, so view work is posted to the main-thread handler.
		timer.scheduleAtFixedRate(new TimerTask()
		{

			@Override
			public void run()
			{
				handler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// When position reaches count, the next tick ends the slideshow. For
						// example, 3 images from position 0 show on ticks 1 to 3, and the activity
						// finishes on tick 4.
						if (position < count)
						{
							// The file path is the storage root holding the entry, then
							// /.innogallocker/, then its folder value. That file's modification
							// time is the Glide cache signature.
							String root = StorageScanner.findRootWithFile(images.get(position).getFolder());
							Glide.with(ImageSlideshowActivity.this).load(root + "/.innogallocker/" + images.get(position).getFolder())
									.signature(new StringSignature(String.valueOf(new File(root + "/.innogallocker/" + images.get(position).getFolder()).lastModified())))
									.into(imageView);
							position++;
						}
						else
						{
							Toast.makeText(ImageSlideshowActivity.this, R.string.slideshow_finished, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
			}
		}, 0, intervalSeconds * 1000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// position has already moved past the shown image, which is position - 1; at 0 none is shown yet
		if (position > 0)
		{
			String root = StorageScanner.findRootWithFile(images.get(position - 1).getFolder());
			Glide.with(ImageSlideshowActivity.this).load(root + "/.innogallocker/" + images.get(position - 1).getFolder()).into(imageView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Make it full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.image_slideshow_activity);
		imageView = (ImageView) findViewById(R.id.imageview1);

		timer = new Timer();
		prefs = getSharedPreferences("kk", Activity.MODE_PRIVATE);

		// The field's initial list is replaced by the one in the intent, and count is fixed from
		// its size.
		images = (ArrayList<ImageItem>) getIntent().getSerializableExtra("childlist");
		position = getIntent().getIntExtra("position", 0);
		count = images.size();

		// Two seconds are added to the stored value, so the default of 0 gives 2 s, a period of
		// 2000 ms.
		intervalSeconds = prefs.getInt("slideshow", 0) + 2;
	}

	// Stops the slideshow on activity pause
	@Override
	protected void onPause()
	{
		super.onPause();
		timer.cancel();
		// onStart always sets finishOnPause, so the first pause finishes with 1234. The cancelled Timer,
		// which cannot be scheduled again, is therefore never reused.
		if (finishOnPause)
		{
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	// Starts the slideshow
	@Override
	protected void onStart()
	{
		super.onStart();
		finishOnPause = true;
		// Scheduled on each start, using the Timer created in onCreate.
		startSlideshow();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}

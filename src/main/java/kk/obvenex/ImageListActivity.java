/*
 * Shows every folder that holds images as a grid of cover thumbnails, and opens the chosen
 * folder's image list in ImageChildListActivity. onCreate starts LoadFoldersTask. Its worker
 * thread asks StorageScanner for image paths and folder paths and groups the images into Folder
 * objects in the shared folders list, and then on the UI thread the task shows the grid through
 * ImageAdapter. Cell sizes come from updateColumnLayout, which runs again on each configuration
 * change. finishOnPause makes the activity finish with result 1234 whenever it is paused other
 * than by opening a folder.
 */
package kk.obvenex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelockerpro.R;

import java.io.File;
import java.util.ArrayList;

import app.model.Folder;
import app.model.ImageItem;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;

/**
 * The activity that shows the list of folders having images
 * 
 */
public class ImageListActivity extends BaseActivity
{
	/**
	 * Filled by loadFolders on the worker thread and read by ImageAdapter on the UI thread. The
	 * adapter is only created once the task has finished, so during the first load nothing reads
	 * the list while it is being filled.
	 */
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private ArrayList<String> imagePaths;
	/**
	 * Kept from the last scan. Folders are created in this list's order, so index i here matches
	 * folders.get(i).
	 */
	private ArrayList<String> folderPaths;

	private GridView gridView;

	private String outputFolder;

	private StorageScanner imageScanner;

	private ImageAdapter adapter;

	private Handler handler = new Handler();

	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	/**
	 * True while a pause should close the activity. openFolder clears it, so leaving for the child
	 * screen keeps this one alive.
	 */
	private boolean finishOnPause;

	private int screenSize;
	private DisplayMetrics metrics;
	/**
	 * Cell width in pixels after updateColumnLayout takes the spacing share off it. ImageAdapter
	 * sizes each cell from this value and columnSpacing.
	 */
	private int columnWidth;
	private int columnSpacing;
	private final String TAG = "ImageListActivity";

	/**
	 * Sizes grid cells from the screen width and the screen size. Landscape uses 3 or 4
	 * columns and portrait 2 or 3. Sizes 2 and 3 give the same width, and any other size leaves
	 * columnWidth at its previous value.
	 */
	private void updateColumnLayout()
	{
		screenSize = AppLog.getScreenSizeCategory(ImageListActivity.this);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (DisplayInfo.isLandscape())
		{
			if (screenSize == 1)
			{
				columnWidth = metrics.widthPixels / 3;
			}
			else if (screenSize == 2)
			{
				columnWidth = metrics.widthPixels / 4;
			}
			else if (screenSize == 3)
			{
				columnWidth = metrics.widthPixels / 4;
			}
		}
		else
		{
			if (screenSize == 1)
			{
				columnWidth = metrics.widthPixels / 2;
			}
			else if (screenSize == 2)
			{
				columnWidth = metrics.widthPixels / 3;
			}
			else if (screenSize == 3)
			{
				columnWidth = metrics.widthPixels / 3;
			}
		}

		// Spacing is a quarter of the raw column, and a third of that spacing is taken off the
		// cell. For example, a 1080 px portrait screen with screen size 1 gives 540, spacing 135, cell 495
		// and a vertical gap of 33.
		columnSpacing = columnWidth / 4;
		columnWidth = columnWidth - (columnSpacing / 3);
		gridView.setColumnWidth(columnWidth);
		gridView.setVerticalSpacing(columnSpacing / 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A 1111 result from the child only closes this screen. A 1234 result closes it and passes
		// 1234 on to this activity's own caller, so the caller can end as well.
		if (resultCode == 1111)
		{
			finish();
		}

		if (resultCode == 1234)
		{
			setResult(1234, new Intent());
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		updateColumnLayout();
		// Before the scan is done the worker thread still fills folders; onPostExecute makes the adapter.
		if (adapter != null)
		{
			refreshAdapter();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences("kk", Activity.MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);

		setContentView(R.layout.imagelist_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar); // Attaching
																			// the
																			// layout
																			// to
																			// the
																			// toolbar
																			// object
		setSupportActionBar(toolbar);

		gridView = (GridView) findViewById(R.id.imageGrid);
		// Not used here except to be passed unchanged to the child activity as outputFolder.
		outputFolder = getIntent().getStringExtra("folder");
		getSupportActionBar().setTitle(getString(R.string.phone_sdcard_images));
		setupActionBar(getSupportActionBar());

		imageScanner = new StorageScanner();

		// Starting the background task of loading
		new LoadFoldersTask().execute();
		// execute only queues the scan. onPreExecute has already run, and the grid exists from
		// setContentView, so sizing is in place before the adapter binds any cell.
		updateColumnLayout();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return true;
	}

	// Closes the Progressbar dialog on activity pause
	@Override
	protected void onPause()
	{
		super.onPause();
		// The dialog is dismissed and dropped, so onPostExecute, which checks for null, does not
		// dismiss it a second time.
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (finishOnPause)
		{
			setResult(1234, new Intent());
			finish();
		}
		// Reset after the check, so a later pause finishes again even after openFolder cleared it.
		finishOnPause = true;
	}

	// Sets finishOnPause variable as true
	@Override
	protected void onStart()
	{
		super.onStart();
		finishOnPause = true;
	}

	/**
	 * Opens a folder in the next activity
	 */

	private void openFolder(Folder folder)
	{
		// Cleared so the pause caused by starting the child does not finish this activity.
		finishOnPause = false;
		Intent newIntent = new Intent(ImageListActivity.this, ImageChildListActivity.class);
		// The child receives the folder's ImageItem list, its short name and the output folder
		// given to this activity.
		newIntent.putExtra("childlist", folder.getChildren());
		newIntent.putExtra("foldername", folder.getPath());
		newIntent.putExtra("outputFolder", outputFolder);
		startActivityForResult(newIntent, 0);
	}

	/**
	 * Loads the images in a background thread and populates the Folders object
	 */

	private void loadFolders()
	{
		imagePaths = imageScanner.findImages();
		folderPaths = imageScanner.getImageFolders();
		// Cleared first, so a repeated scan does not append duplicate folders.
		folders.clear();

		for (String folderPath : folderPaths)
		{
			Folder folder = new Folder();
			// Only the last path segment is kept as the display name, e.g.
			// /storage/emulated/0/Pictures gives Pictures.
			folder.setPath(folderPath.substring(folderPath.lastIndexOf("/") + 1));
			folder.setChildren(new ArrayList<ImageItem>());
			folders.add(folder);
		}

		for (String imagePath : imagePaths)
		{
			File file = new File(imagePath);
			ImageItem image = new ImageItem();
			image.setPath(imagePath);
			image.setThumbnailPath("/.thumbnails/");
			image.setName(file.getName());

			// Images are matched to their folder by the full parent directory. Because folders was
			// built in folderPaths order, the index found here also points into folders.
			int parentIndex = folderPaths.indexOf(file.getParent());
			folders.get(parentIndex).getChildren().add(image);
		}
	}

	/**
	 * refreshes the adapter
	 */

	private void refreshAdapter()
	{
		// The first call, from onPostExecute, creates the adapter and attaches it. Later calls
		// only ask the grid to rebind, which also applies a new columnWidth after a rotation.
		if (adapter == null)
		{
			adapter = new ImageAdapter(ImageListActivity.this);
			gridView.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The image adapter class used in custom grid adapter
	 */
	private class ImageAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public ImageAdapter(Activity context)
		{
			super();
			inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return folders.size();
		}

		@Override
		public Object getItem(int position)
		{
			return folders.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;
			// A new cell is inflated and its views are looked up once, then kept in a ViewHolder
			// tag. Recycled cells reuse them and only get new data below.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.imagelist_items, null);
				holder.overallParent = (RelativeLayout) convertView.findViewById(R.id.overall_relative_parent);
				holder.imageParent = (RelativeLayout) convertView.findViewById(R.id.image_relative_parent);
				holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
				holder.folderName = (TextView) convertView.findViewById(R.id.folderNameDisplay);
				holder.moreButton = (ImageView) convertView.findViewById(R.id.albumMoreBut);
				holder.moreButton.setVisibility(View.GONE);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final Folder folder = folders.get(position);
			// The label is the folder name plus its image count, e.g. Pictures (12).
			holder.folderName.setText(folder.getPath() + " (" + folder.getChildren().size() + ")");

			holder.overallParent.getLayoutParams().width = columnWidth;
			// The outer cell is taller than the image square by three quarters of the spacing.
			// With the 495 px cell and 135 px spacing this gives 495 + (135 - 33) = 597 px.
			holder.overallParent.getLayoutParams().height = columnWidth + (columnSpacing - columnSpacing / 4);
			holder.imageParent.getLayoutParams().width = columnWidth;
			holder.imageParent.getLayoutParams().height = columnWidth;

			holder.thumbnail.getLayoutParams().width = columnWidth;
			holder.thumbnail.getLayoutParams().height = columnWidth;
			holder.thumbnail.setMaxHeight(columnWidth);
			holder.thumbnail.setMaxWidth(columnWidth);

			// The folder's first image is its cover. That file's modification time is the Glide
			// cache signature, so a changed file is loaded again rather than served from cache.
			Glide.with(ImageListActivity.this).load(folder.getChildren().get(0).getPath()).centerCrop().placeholder(R.drawable.album_placeholder)
					.signature(new StringSignature(String.valueOf(new File(folder.getChildren().get(0).getPath()).lastModified()))).into(holder.thumbnail);
			// Set on every bind, so a recycled cell opens the folder it now shows, not the one it
			// was first made for.
			holder.thumbnail.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					openFolder(folder);
				}
			});

			return convertView;
		}

		private class ViewHolder
		{
			RelativeLayout overallParent;
			RelativeLayout imageParent;
			ImageView thumbnail;
			TextView folderName;
			ImageView moreButton;
		}
	}

	/**
	 * The class for handling background task to load images into the Folders
	 * object and refreshing the adapter
	 * 
	 */
	private class LoadFoldersTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the UI thread and only fills the shared lists; no views are touched.
			loadFolders();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			// Runs on the UI thread after the scan, so the adapter sees the full folders list.
			refreshAdapter();
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread inside execute(), before the scan starts.
			progressDialog = ProgressDialog.show(ImageListActivity.this, null, getString(R.string.loading));
		}
	}
}

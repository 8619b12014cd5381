/*
 * Shows the files of the intruder folder as a grid of thumbnails with a full-size overlay.
 * onResume clears the new-intruder count and rebuilds the photo list; the adapter reads that same
 * list, so it must be notified after every rebuild. Tapping a cell loads the file into the overlay
 * ImageView and sets showingFull, and hideFullImage undoes both. resumed and showingFull are
 * public so the hosting activity can read them; this class only sets them.
 */
package obvenex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.inno.imagelockerpro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.utils.CameraHelper;

/**
 * The intruder photos (CameraHelper.getIntruderFolder), newest first; a tapped one shows full size
 * over the grid until back (IndividualSettingActivity.onBackPressed) or a tap hides it.
 */
public class IntruderSelfieFragment extends Fragment
{
	/** True between onResume and onPause. */
	public boolean resumed;
	/** True while a photo shows full size. */
	public boolean showingFull;
	private SharedPreferences prefs;
	private GridView photoGrid;
	private TextView emptyText;
	private ImageView fullImage;
	private PhotoAdapter adapter;
	/**
	 * One list is shared by the click listener and the adapter; it is cleared and refilled in
	 * place, so both always see the same order.
	 */
	private final ArrayList<File> photos = new ArrayList<File>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_intruder_fragment, container, false);
		photoGrid = (GridView)view.findViewById(R.id.intruder_grid);
		emptyText = (TextView)view.findViewById(R.id.intruder_empty_text);
		fullImage = (ImageView)view.findViewById(R.id.intruder_full_image);

		// The same "kk" preferences file that CameraHelper reads shutter_sound from.
		prefs = getActivity().getSharedPreferences("kk", Context.MODE_PRIVATE);

		adapter = new PhotoAdapter(inflater);
		photoGrid.setAdapter(adapter);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// position indexes photos directly, since the adapter serves that list in the same
				// order.
				showFullImage(photos.get(position));
			}
		});

		fullImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				hideFullImage();
			}
		});
		// Reset because a newly created view has no photo loaded into the overlay.
		showingFull = false;
		return view;
	}


	@Override
	public void onResume()
	{
		super.onResume();
		resumed = true;
		// the photos are seen: the break-in alert has nothing new to tell
		prefs.edit().putInt("new_intruder_count", 0).commit();
		// Reloaded on every resume, so photos taken while this screen was away appear when it
		// comes back.
		loadPhotos();
	}


	@Override
	public void onPause()
	{
		super.onPause();
		resumed = false;
	}


	private void loadPhotos()
	{
		photos.clear();
		// getIntruderFolder makes the folder if needed; listFiles can still return null, which
		// leaves the grid empty.
		File[] files = CameraHelper.getIntruderFolder(getActivity()).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Only .jpg files are listed, in any letter case (PHOTO.JPG too); other files in
				// the folder are left out.
				if (file.isFile() && file.getName().toLowerCase().endsWith(".jpg"))
					photos.add(file);
			}
		}
		Collections.sort(photos, new Comparator<File>() {

			@Override
			public int compare(File a, File b)
			{
				// newest first; names are capture times, so they break ties
				if (a.lastModified() != b.lastModified())
					return a.lastModified() > b.lastModified() ? -1 : 1;
				// For example, two photos with equal modification times named 2000.jpg and
				// 1000.jpg are listed 2000.jpg first.
				return b.getName().compareTo(a.getName());
			}
		});
		// The adapter is notified after sorting, so the grid redraws once with the final order.
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
	}


	private void showFullImage(File photo)
	{
		fullImage.setVisibility(View.VISIBLE);
		// Glide loads asynchronously, so the overlay becomes visible before the bitmap arrives.
		Glide.with(this).load(photo).fitCenter().into(fullImage);
		showingFull = true;
	}


	public void hideFullImage()
	{
		// Clearing cancels a load that is still running, so a late result does not show up in the
		// hidden view.
		Glide.clear(fullImage);
		fullImage.setVisibility(View.GONE);
		showingFull = false;
	}


	private class PhotoAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;


		public PhotoAdapter(LayoutInflater inflater)
		{
			this.inflater = inflater;
		}


		@Override
		public int getCount()
		{
			return photos.size();
		}


		@Override
		public Object getItem(int position)
		{
			return photos.get(position);
		}


		@Override
		public long getItemId(int position)
		{
			// The position serves as the id, so ids change when the list is reloaded.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled cell is reused. Glide's into() replaces the earlier request on that view,
			// so fast scrolling does not leave a stale photo, and loads tied to this fragment
			// follow its lifecycle.
			ImageView thumb = (ImageView)convertView;
			if (thumb == null)
				thumb = (ImageView)inflater.inflate(R.layout.settings_intruder_item, parent, false);
			Glide.with(IntruderSelfieFragment.this).load(photos.get(position)).centerCrop().placeholder(R.drawable.loading_placeholder).into(thumb);
			return thumb;
		}
	}

}

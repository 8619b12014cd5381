/*
 * Shows a list of suggested items fetched from a server, with a line above it saying whether a
 * newer app version exists. onCreate binds the views and starts LoadDataTask. Its background step
 * fills latestVersion and notificationItems, and its onPostExecute then builds NotificationAdapter
 * over that list, so the adapter only exists once the task has finished. finishOnPause is shared
 * by the lifecycle methods and the click handlers. It is set on every start and cleared only by
 * clicks that leave for another screen, so a pause for any other reason closes the activity with
 * result 1234.
 */
package kk.obvenex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.inno.imagelockerpro.R;

import java.util.ArrayList;

import kk.androidutils.StoreUtils;
import app.utils.Suggestion;
import app.utils.SuggestionClient;
import app.utils.ThemeUtils;

public class NotificationActivity extends BaseActivity {
	private ListView listView;
	private ImageView noFilesImage;
	private RelativeLayout firstLayer;
	private TextView noInternetText, versionText;
	private ArrayList<Suggestion> notificationItems;
	private NotificationAdapter adapter;
	/**
	 * True means the next onPause finishes the activity. onStart sets it, and the header and row
	 * click handlers clear it just before leaving.
	 */
	private boolean finishOnPause;
	private SharedPreferences prefs;
	/**
	 * Version number read from the server on the background thread and compared in onPostExecute.
	 */
	private int latestVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.notification_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setupActionBar(getSupportActionBar());
		setTitle(getString(R.string.notification));
		listView = (ListView) findViewById(R.id.other_notify_listview);
		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
		noInternetText = (TextView) findViewById(R.id.noInternetConnection);
		firstLayer = (RelativeLayout) findViewById(R.id.firstLayer);
		versionText = (TextView) findViewById(R.id.version_notify_txt);
		listView.setOnItemClickListener(new ItemClickListener());
		// Both network fetches run off the main thread, and every view update waits for
		// onPostExecute.
		new LoadDataTask().execute();
		firstLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cleared so the pause caused by opening the store does not finish this activity.
				finishOnPause = false;
				StoreUtils.rateToStore(NotificationActivity.this);
			}
		});
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			finishOnPause = false;
			// pos indexes notificationItems directly, because getItem returns the list entry at
			// that position.
			Suggestion item = (Suggestion) adapter.getItem(pos);
			StoreUtils.openOtherApp(NotificationActivity.this, item.getLink());
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both results are written straight into activity fields. onPostExecute reads them on
			// the main thread after this method returns.
			latestVersion = SuggestionClient
					.fetchAppVersion(NotificationActivity.this);
			notificationItems = SuggestionClient
					.fetchSuggestions(NotificationActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// a version above 37 on the server means an update is available
			if (latestVersion > 37) {
				versionText.setText("The new version of "
						+ getString(R.string.app_name)
						+ " is available. kindly update your app for better performance.");
			} else {
				versionText.setText("Your app is up to date.");
			}
			// A null list is swapped for an empty one so getCount returns 0, and the no-connection
			// text is shown instead.
			if (notificationItems == null) {
				notificationItems = new ArrayList<Suggestion>();
				noInternetText.setVisibility(View.VISIBLE);
			}
			adapter = new NotificationAdapter();
			listView.setAdapter(adapter);
			// The loading image is hidden and the header shown only after data has arrived.
			noFilesImage.setVisibility(View.GONE);
			firstLayer.setVisibility(View.VISIBLE);
		}
	}

	private class NotificationAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Used for both sides of each icon, so every image is a full-width square; for example, a
		 * 1080-pixel-wide screen gives 1080 by 1080 icons.
		 */
		private int screenWidth;

		public NotificationAdapter() {
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			screenWidth = getResources().getDisplayMetrics().widthPixels;
		}

		@Override
		public int getCount() {
			return notificationItems.size();
		}

		@Override
		public Object getItem(int position) {
			return notificationItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click listener relies on the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertedView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated once and its child views are cached in a ViewHolder tag.
			// Recycled rows read that tag back instead of searching again.
			if (convertedView == null) {
				holder = new ViewHolder();
				convertedView = inflater.inflate(
						R.layout.notification_activity_items, null);
				holder.container = (RelativeLayout) convertedView
						.findViewById(R.id.secondLayer);
				holder.icon = (ImageView) convertedView
						.findViewById(R.id.imageview1);
				holder.icon.getLayoutParams().width = screenWidth;
				holder.icon.getLayoutParams().height = screenWidth;
				convertedView.setTag(holder);
			} else {
				holder = (ViewHolder) convertedView.getTag();
			}
			Suggestion item = notificationItems.get(position);
			holder.container.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(item.getImagePath())) {
				// A recycled row may still have another entry's load under way.
				Glide.clear(holder.icon);
				holder.icon.setImageResource(R.drawable.app_icon);
			} else {
				// Glide shows server_placeholder until the image loads. Binding into the same
				// ImageView replaces any earlier request for a recycled row.
				Glide.with(NotificationActivity.this)
						.load(item.getImagePath())
						.placeholder(R.drawable.server_placeholder)
						.into(holder.icon);
			}
			return convertedView;
		}

		private class ViewHolder {
			RelativeLayout container;
			ImageView icon;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause that no click has flagged ends the activity and hands result code 1234 back to
		// the caller.
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set on every start, so after returning from another app the next unflagged pause
		// finishes again.
		finishOnPause = true;
	}
}

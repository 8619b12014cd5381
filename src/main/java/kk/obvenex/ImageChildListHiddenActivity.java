/*
 * Shows the images stored for one locked album as a grid and lets the user view, slideshow, add,
 * move, share, unlock or delete them, and set or hide the album cover. Rows of the lockedfiles
 * table whose filepath matches the album name fill childList, which the grid adapter, click
 * listeners and background tasks all read, while selectedItems holds the current picks. Two flags,
 * selectMode and coverSelectMode, switch the menu, bottom buttons and cell indicators through
 * setSelectMode and enterCoverSelectMode, which need the menu inflated first. A finishOnPause flag
 * closes the screen whenever it is left by any route other than its own launches, and result code
 * 1234 passes that close back to the caller.
 */
package kk.obvenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.inno.imagelockerpro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kk.androidutils.InstanceMessageUtils;
import app.model.ImageItem;
import app.utils.AppLog;
import app.utils.DisplayInfo;
import app.utils.FileUtil;
import app.utils.LockerDataStore;
import app.utils.LockerDatabase;
import app.utils.Placeholder;
import app.utils.SdCardAccess;
import app.utils.StorageScanner;
import app.utils.ThemeUtils;
import app.utils.UriUtils;

public class ImageChildListHiddenActivity extends BaseActivity {

	private final String tag = ImageChildListHiddenActivity.class
			.getSimpleName();

	/**
	 * Request code that marks the camera result in onActivityResult; 42 is used separately for the
	 * document tree picker.
	 */
	private final int cameraRequestCode = 1;
	/**
	 * Static so the name chosen before launching the camera is still available in
	 * onActivityResult, and kept in the saved state for when the system ends the app meanwhile.
	 */
	private static String capturedFileName;
	/**
	 * Shared by all three background tasks. onPause dismisses and nulls it, so each task checks
	 * for null before touching it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Album name from the launching intent. It is the title and also the filepath value used to
	 * select rows, and a rename replaces it.
	 */
	private String folderName;
	/**
	 * True means the next pause finishes the screen. Every deliberate launch sets it false first so that
	 * onPause does not finish the screen.
	 */
	private boolean finishOnPause;
	private GridView gridView;
	private LockerDatabase dbManager;
	private int screenSize;
	private int columnWidth;
	private DisplayMetrics displayMetrics;
	private GridAdapter gridAdapter;
	/**
	 * Items of this album as loaded by loadLockedFiles. It is cleared and refilled on every load,
	 * and the adapter reads it directly by position.
	 */
	private ArrayList<ImageItem> childList = new ArrayList<ImageItem>();
	/**
	 * Items picked in select or cover-select mode; in cover-select mode it holds at most one item.
	 * Each ImageItem also carries its own selected flag, which the grid reads when drawing cells.
	 */
	private ArrayList<ImageItem> selectedItems = new ArrayList<ImageItem>();
	private Button unlockButton, deleteButton, shareButton, addFromPhoneButton,
			addFromCameraButton,moveButton;
	/**
	 * All album names from the intent, minus this album once onCreate has run; used for the move
	 * dialog and for name clashes on rename.
	 */
	private ArrayList<String> folderNames = new ArrayList<String>();
	private ImageView noFilesImage;
	private SharedPreferences prefs;
	private MenuItem editItem, selectAllItem, slideshowItem, doneItem,
			cancelItem, hideCoverItem, changeCoverItem, renameItem;
	/**
	 * Album name mapped to a two-entry list: a flag where "0" means the cover is hidden and "1"
	 * shown, then the file id of the cover image. It may be null until a cover is first saved.
	 */
	private HashMap<String, ArrayList<String>> coverMap;
	private boolean coverHidden;
	private RelativeLayout bottomLayout;
	private boolean selectMode;
	private boolean coverSelectMode;
	private Placeholder thumbnailCache;

	/**
	 * Long press starts multi-select with the pressed cell already ticked. It returns true so the
	 * press is consumed and no ordinary click follows; in either select mode it does nothing more.
	 */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (!selectMode && !coverSelectMode) {
				// setSelectMode refreshes the grid and title before this item is added, so the
				// title is updated again below.
				enterSelectMode();
				ImageItem imageItem = childList.get(position);
				ImageView multiSelectIndicator = (ImageView) view
						.findViewById(R.id.multiselect_indicatorImg);
				multiSelectIndicator.setVisibility(View.VISIBLE);
				imageItem.setSelected(true);
				multiSelectIndicator
						.setImageResource(R.drawable.multiselect_tic);
				selectedItems.add(imageItem);
				updateTitle();
			}
			return true;
		}
	}

	/**
	 * What a tap does depends on the mode: toggle the tick in select mode, make a single choice in
	 * cover-select mode, otherwise open the viewer at that position.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ImageItem imageItem = childList.get(position);
			ImageView multiSelectIndicator = (ImageView) view
					.findViewById(R.id.multiselect_indicatorImg);
			if (selectMode) {
				multiSelectIndicator.setVisibility(View.VISIBLE);
				if (imageItem.isSelected()) {
					imageItem.setSelected(false);
					multiSelectIndicator
							.setImageResource(R.drawable.multiselect_untic);
					selectedItems.remove(imageItem);
					updateTitle();
				} else {
					imageItem.setSelected(true);
					multiSelectIndicator
							.setImageResource(R.drawable.multiselect_tic);
					selectedItems.add(imageItem);
					updateTitle();
				}
			} else if (coverSelectMode) {
				// Only one cover can be chosen: the previous pick is unflagged and replaced, and
				// tapping the already chosen cell changes nothing. The whole grid is redrawn so
				// the old cell loses its overlay.
				if (!imageItem.isSelected()) {
					imageItem.setSelected(true);
					if (selectedItems.size() > 0) {
						selectedItems.get(0).setSelected(false);
					}
					selectedItems.clear();
					selectedItems.add(imageItem);
					gridAdapter.notifyDataSetChanged();
				}
			} else {
				// Cleared so the pause caused by opening the viewer does not finish this screen.
				finishOnPause = false;
				Intent intent = new Intent(ImageChildListHiddenActivity.this,
						ImageViewerActivity.class);
				// The viewer gets the whole list, the other album names and the tapped index; a
				// 1234 result from it finishes this screen too.
				intent.putExtra("childlist", childList);
				intent.putStringArrayListExtra("allfolders", folderNames);
				intent.putExtra("position", position);
				startActivityForResult(intent, 0);
			}
		}
	}

	/**
	 * Picks the column count from orientation and screen size category and makes each column an
	 * equal share of the display width. For example, portrait, category 1 and a width of 1080
	 * pixels give 3 columns of 360 pixels each. Only categories 1 to 3 set the count; any other
	 * value leaves the grid as it was and columnWidth at its prior value.
	 */
	private void updateColumns() {
		screenSize = AppLog.getScreenSizeCategory(this);
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// column count depends on orientation and screen size class
		if (DisplayInfo.isLandscape()) {
			/* // land starts */
			if (screenSize == 1) {
				columnWidth = (displayMetrics.widthPixels / 5);
				gridView.setNumColumns(5);
			} else if (screenSize == 2) {
				columnWidth = (displayMetrics.widthPixels / 6);
				gridView.setNumColumns(6);
			} else if(screenSize == 3){
				columnWidth = (displayMetrics.widthPixels / 6);
				gridView.setNumColumns(6);
			}/* // land ends */
		} else {
			/* //port starts */
			if (screenSize == 1) {
				columnWidth = (displayMetrics.widthPixels / 3);
				gridView.setNumColumns(3);
			} else if (screenSize == 2) {
				columnWidth = (displayMetrics.widthPixels / 4);
				gridView.setNumColumns(4);
			}else if(screenSize == 3){
				columnWidth = (displayMetrics.widthPixels / 4);
				gridView.setNumColumns(4);
			}/* //port ends */
		}
		// getView also uses columnWidth to make every cell square.
		gridView.setColumnWidth(columnWidth);
	}

	/**
	 * Rebuilds the column layout for the new width and redraws the cells so they take the new
	 * size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateColumns();
		refreshGrid();
	}

	/**
	 * Wires the grid and buttons, reads the album from the intent and sets the columns; the item
	 * list itself is filled later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the pending camera file name when the activity is recreated while the camera is
		// open.
		if (savedInstanceState != null) {
			capturedFileName = savedInstanceState.getString("capturedFileName");
		}
		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		// The theme is applied before setContentView so the inflated views pick it up.
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.imagechildlist_hidden_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		// initializing the views
		gridView = (GridView) findViewById(R.id.imageGrid);
		gridView.setOnItemClickListener(new ItemClickListener());
		gridView.setOnItemLongClickListener(new ItemLongClickListener());
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		unlockButton = (Button) findViewById(R.id.unlockimages_but);
		deleteButton = (Button) findViewById(R.id.delete_but);
		moveButton = (Button) findViewById(R.id.move_images_but);
		shareButton = (Button) findViewById(R.id.shareBut);
		addFromPhoneButton = (Button) findViewById(R.id.add_from_phone_but);
		addFromCameraButton = (Button) findViewById(R.id.add_from_camera_but);
		noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
		thumbnailCache = new Placeholder();
		// initializing instances
		dbManager = new LockerDatabase(ImageChildListHiddenActivity.this);
		// getting intent data
		folderNames = getIntent().getStringArrayListExtra("allfolders");
		folderName = getIntent().getStringExtra("foldername");
		coverMap = AppLog.loadAlbumCovers(this);
		// showing the name of selected folder on title bar
		getSupportActionBar().setTitle(folderName);
		setupActionBar(getSupportActionBar());
		// Leaves only the other albums in the list, which the move dialog and the rename clash
		// check rely on.
		folderNames.remove(folderName);
		updateColumns();
	}


	/**
	 * Keeps references to the menu items that the mode methods show and hide, and reads the stored
	 * cover flag into coverHidden. setSelectMode(false) runs here because it does nothing until
	 * these items exist.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.image_childlist_hidden_activity_menu,
				menu);
		editItem = menu.findItem(R.id.clh_edit);
		selectAllItem = menu.findItem(R.id.clh_selectall);
		cancelItem = menu.findItem(R.id.clh_cancel);
		slideshowItem = menu.findItem(R.id.clh_slideshow);
		doneItem = menu.findItem(R.id.clh_done);
		hideCoverItem = menu.findItem(R.id.clh_hide_album_cover);
		changeCoverItem = menu.findItem(R.id.clh_change_album_cover);
		renameItem = menu.findItem(R.id.clh_rename);
		if (coverMap != null && coverMap.containsKey(folderName)) {
			// A stored flag of "0" means the cover of this album is hidden.
			coverHidden = coverMap.get(folderName).get(0).equals("0");
		} else {
			coverHidden = false;
		}
		setSelectMode(false);
		return true;
	}

	/**
	 * Dispatches toolbar actions; every branch returns true so the menu event counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.clh_selectall:
			toggleSelectAll(item);
			break;
		case R.id.clh_edit:
			enterSelectMode();
			break;
		case R.id.clh_slideshow:
			finishOnPause = false;
			Intent intent = new Intent(ImageChildListHiddenActivity.this,
					ImageSlideshowActivity.class);
			intent.putExtra("childlist", childList);
			startActivityForResult(intent, 0);
			break;
		// Confirms the cover choice: the first selected item's file id becomes the cover with flag
		// "1", which also unhides it, and the map is saved before leaving the mode. With nothing
		// chosen the press is ignored and the mode stays on.
		case R.id.clh_done:
			if (selectedItems.size() > 0) {
				if (coverMap == null) {
					coverMap = new HashMap<String, ArrayList<String>>();
				}
				if (coverMap.containsKey(folderName)) {
					ArrayList<String> cm = coverMap.get(folderName);
					cm.clear();
					cm.add("1");
					cm.add(selectedItems.get(0).getFolder());
				} else {
					ArrayList<String> cm = new ArrayList<String>();
					cm.add("1");
					cm.add(selectedItems.get(0).getFolder());
					coverMap.put(folderName, cm);
				}
				AppLog.saveAlbumCovers(coverMap, ImageChildListHiddenActivity.this);
				Toast.makeText(this, R.string.cover_image_changed,
						Toast.LENGTH_SHORT).show();
				setSelectMode(false);
			}
			break;
		case R.id.clh_cancel:
			exitSelectMode();
			break;
		// Toggles the hidden flag of the stored cover. When the album has no entry yet, one is
		// created with the first image as cover, so this needs at least one item; setSelectMode
		// shows this menu item only when the list is not empty.
		case R.id.clh_hide_album_cover:
			if (coverHidden) {
				coverHidden = false;
				if (coverMap == null) {
					coverMap = new HashMap<String, ArrayList<String>>();
				}
				if (coverMap.containsKey(folderName)) {
					coverMap.get(folderName).set(0, "1");
				} else {
					ArrayList<String> cm = new ArrayList<String>();
					cm.add("1");
					cm.add(childList.get(0).getFolder());
					coverMap.put(folderName, cm);
				}
				AppLog.saveAlbumCovers(coverMap, ImageChildListHiddenActivity.this);
				Toast.makeText(this, R.string.cover_image_unhided,
						Toast.LENGTH_SHORT).show();
			} else {
				coverHidden = true;
				if (coverMap == null) {
					coverMap = new HashMap<String, ArrayList<String>>();
				}
				if (coverMap.containsKey(folderName)) {
					coverMap.get(folderName).set(0, "0");
				} else {
					ArrayList<String> cm = new ArrayList<String>();
					cm.add("0");
					cm.add(childList.get(0).getFolder());
					coverMap.put(folderName, cm);
				}
				AppLog.saveAlbumCovers(coverMap, ImageChildListHiddenActivity.this);
				Toast.makeText(this, R.string.cover_image_hided,
						Toast.LENGTH_SHORT).show();
			}
			setSelectMode(false);
			break;
		// Opens cover selection with the current cover preselected: the item whose file id matches
		// the stored one, or the first item when no cover is stored. If the stored id matches no
		// item, nothing is preselected.
		case R.id.clh_change_album_cover:
			if(coverMap!=null && coverMap.containsKey(folderName)){
				ArrayList<String> cm = coverMap.get(folderName);
				for(ImageItem child : childList){
					if(child.getFolder().equals(cm.get(1))){
						child.setSelected(true);
						selectedItems.add(child);
						break;
					}
				}
			}
			else{
				ImageItem fc = childList.get(0);
				fc.setSelected(true);
				selectedItems.add(fc);
			}
			enterCoverSelectMode();
			break;
		// Renames the album in the database after checking the trimmed name against the other
		// albums. An empty entry is ignored without a message.
		case R.id.clh_rename:
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
			input.setText(folderName);
			input.setSelection(folderName.length());
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.rename_album))
					.setView(input)
					.setPositiveButton(getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String name = input.getText().toString();
									if (name.length() != 0) {
										if (folderNames.contains(name.trim())) {
											Toast.makeText(
													ImageChildListHiddenActivity.this,
													getString(R.string.folder_already_exists),
													Toast.LENGTH_LONG).show();
										} else {
											// The old name goes through escapeFolderName, the same
											// form loadLockedFiles matches rows against.
											dbManager
													.renameFolder(name.trim(), AppLog
													.escapeFolderName(folderName),
															"lockedfiles");
											folderName = name.trim();
											// The listed items still carry the old name; reload them under the new one.
											loadLockedFiles();
											refreshGrid();
											getSupportActionBar().setTitle(
													folderName);
										}
									}
								}
							})
					.setNegativeButton(getString(R.string.cancel), null).show();
			break;
		}
		return true;
	}

	/**
	 * Back first leaves either select mode and closes the screen only from normal mode.
	 */
	@Override
	public void onBackPressed() {
		if (selectMode || coverSelectMode) {
			exitSelectMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Switches on the menu title text. When it reads "Select all", every item is flagged and
	 * selectedItems is rebuilt from scratch so nothing appears twice; otherwise every item is
	 * unflagged and removed. The title and icon then flip for the next press.
	 */
	private void toggleSelectAll(MenuItem item) {
		if (item.getTitle().toString().equals("Select all")) {
			selectedItems.clear();
			for (ImageItem im : childList) {
				im.setSelected(true);
				selectedItems.add(im);
			}
			item.setTitle("Unselect all");
			item.setIcon(R.drawable.unselect_all);
		} else {
			for (ImageItem im : childList) {
				im.setSelected(false);
				selectedItems.remove(im);
			}
			item.setTitle("Select all");
			item.setIcon(R.drawable.select_all);
		}
		refreshGrid();
		updateTitle();
	}

	/**
	 * Central mode switch for menu items, bottom buttons and the grid. True shows select-all,
	 * cancel and the share, unlock, delete and move buttons and hides the add buttons; false does
	 * the reverse, also ends cover-select mode and clears all selections. Nothing happens before
	 * onCreateOptionsMenu has set editItem.
	 */
	private void setSelectMode(boolean selectMode) {
		if (editItem != null) {
			if (selectMode) {
				this.selectMode = true;
				editItem.setVisible(false);
				slideshowItem.setVisible(false);
				doneItem.setVisible(false);
				hideCoverItem.setVisible(false);
				changeCoverItem.setVisible(false);
				renameItem.setVisible(false);
				selectAllItem.setVisible(true);
				cancelItem.setVisible(true);
				addFromPhoneButton.setVisibility(View.GONE);
				addFromCameraButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.VISIBLE);
				unlockButton.setVisibility(View.VISIBLE);
				deleteButton.setVisibility(View.VISIBLE);
				moveButton.setVisibility(View.VISIBLE);
			} else {
				// reverse things back
				this.selectMode = false;
				coverSelectMode = false;
				bottomLayout.setVisibility(View.VISIBLE);
				// With no items, rename is the only album action left available.
				if (childList.size() > 0) {
					editItem.setVisible(true);
					slideshowItem.setVisible(true);
					hideCoverItem.setVisible(true);
					changeCoverItem.setVisible(true);
					renameItem.setVisible(true);
				} else {
					editItem.setVisible(false);
					slideshowItem.setVisible(false);
					hideCoverItem.setVisible(false);
					changeCoverItem.setVisible(false);
					renameItem.setVisible(true);
				}
				selectAllItem.setVisible(false);
				cancelItem.setVisible(false);
				doneItem.setVisible(false);
				addFromPhoneButton.setVisibility(View.VISIBLE);
				addFromCameraButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.GONE);
				unlockButton.setVisibility(View.GONE);
				deleteButton.setVisibility(View.GONE);
				moveButton.setVisibility(View.GONE);
				getSupportActionBar().setTitle(folderName);
				// reset previously selected items, and select all with them
				for (ImageItem item : childList) {
					item.setSelected(false);
					selectedItems.remove(item);
				}
				selectAllItem.setTitle("Select all");
				selectAllItem.setIcon(R.drawable.select_all);
			}
			// Changing the cover is disabled while it is hidden, and the hide item's label names
			// the opposite action.
			if (coverHidden) {
				hideCoverItem.setTitle(R.string.show_cover_image);
				changeCoverItem.setEnabled(false);
			} else {
				hideCoverItem.setTitle(R.string.hide_album_cover);
				changeCoverItem.setEnabled(true);
			}
			refreshGrid();
			updateTitle();
		}
	}

	/**
	 * Creates the adapter on the first non-empty list and afterwards only notifies it. An empty
	 * list shows the no-files image, and an adapter made earlier stays attached and reads the now
	 * empty list.
	 */
	private void refreshGrid() {
		if (childList != null && childList.size() > 0) {
			if (gridAdapter == null) {
				gridAdapter = new GridAdapter(this);
				gridView.setAdapter(gridAdapter);
			} else {
				gridAdapter.notifyDataSetChanged();
			}
			noFilesImage.setVisibility(View.GONE);
		} else {
			noFilesImage.setVisibility(View.VISIBLE);
		}
	}

	private void enterSelectMode() {
		setSelectMode(true);
	}

	private void exitSelectMode() {
		setSelectMode(false);
	}

	/**
	 * Adapter over childList; each cell is a square thumbnail plus indicators that reflect the
	 * current mode and the item's selected flag.
	 */
	public class GridAdapter extends BaseAdapter {
		public LayoutInflater inflater;

		private class ViewHolder {
			RelativeLayout parentLayout;
			ImageView thumbnail;
			ImageView multiselectIndicator;
			ImageView selectionIndicator;
			ImageView dullOverlay;
		}

		public GridAdapter(Activity activity) {
			inflater = ((LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		@Override
		public int getCount() {
			return childList.size();
		}

		@Override
		public Object getItem(int position) {
			return childList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The listeners do not use ids, so every item reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Cells are inflated once and then reused; the ViewHolder kept as the tag saves
			// repeated findViewById calls.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.imagechildlist_items,
						null);
				viewHolder.parentLayout = (RelativeLayout) convertView
						.findViewById(R.id.parent_layout);
				viewHolder.thumbnail = (ImageView) convertView
						.findViewById(R.id.imageview1);
				viewHolder.multiselectIndicator = (ImageView) convertView
						.findViewById(R.id.multiselect_indicatorImg);
				viewHolder.selectionIndicator = (ImageView) convertView
						.findViewById(R.id.indicatorImg);
				viewHolder.dullOverlay = (ImageView) convertView
						.findViewById(R.id.dullOverlay);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ImageItem imageItem = childList.get(position);
				// setting layoutparams
				viewHolder.parentLayout.getLayoutParams().width = columnWidth;
				viewHolder.parentLayout.getLayoutParams().height = columnWidth;
				viewHolder.thumbnail.setMaxHeight(columnWidth);
				viewHolder.thumbnail.setMaxWidth(columnWidth);
				// Each file is looked up on the storage root that holds it, and the image is read
				// from the hidden folder under that root, named by its file id.
				String appRoot = StorageScanner.findRootWithFile(imageItem
						.getFolder());
				Glide.with(ImageChildListHiddenActivity.this)
						.load(appRoot + "/.innogallocker/"+imageItem.getFolder())
						.centerCrop()
						.placeholder(R.drawable.album_placeholder)
						.signature(new StringSignature(String
								.valueOf(new File(appRoot + "/.innogallocker/"+imageItem
										.getFolder()).lastModified())))
						.into(viewHolder.thumbnail);

				// Indicator state is set on every bind because a recycled cell still shows the
				// state of the item it held before.
				if (selectMode) {
					viewHolder.multiselectIndicator.setVisibility(View.VISIBLE);
					if (imageItem.isSelected()) {
						viewHolder.multiselectIndicator
								.setImageResource(R.drawable.multiselect_tic);
					} else {
						viewHolder.multiselectIndicator
								.setImageResource(R.drawable.multiselect_untic);
					}
				} else if (coverSelectMode) {
					if (imageItem.isSelected()) {
						viewHolder.selectionIndicator.setVisibility(View.VISIBLE);
						viewHolder.dullOverlay.setVisibility(View.VISIBLE);
					} else {
						viewHolder.selectionIndicator.setVisibility(View.GONE);
						viewHolder.dullOverlay.setVisibility(View.GONE);
					}
				} else {
					viewHolder.selectionIndicator.setVisibility(View.GONE);
					viewHolder.dullOverlay.setVisibility(View.GONE);
					viewHolder.multiselectIndicator.setVisibility(View.GONE);
				}
			return convertView;
		}
	}

	/**
	 * Moves the selected items to an album picked from the other album names. It returns at once
	 * when nothing is selected or no other album exists. After the database update and config
	 * export, reloading drops the moved items from this album's list.
	 */
	public void moveButtonClick(View v){
		if(selectedItems.size() == 0 || folderNames.size() < 1){
			return;
		}
		final CharSequence[] folderArray = folderNames.toArray(new CharSequence[folderNames.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.choose_folder));
	    builder.setItems(folderArray, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            for(ImageItem im : selectedItems){
	            	dbManager.moveToFolder(folderArray[which].toString(), im.getFolder(), "lockedfiles");
	            }
	            // Exports the locker data after the database changed, as the other changing
	            // actions also do.
	            LockerDataStore.getInstance(ImageChildListHiddenActivity.this).exportToConfig();
	            loadLockedFiles();
	            refreshGrid();
	            setSelectMode(false);
	            Toast.makeText(ImageChildListHiddenActivity.this,R.string.successfully_moved, Toast.LENGTH_SHORT).show();
	        }
	    });
	    builder.create().show();
	}
	/**
	 * Keeps the camera file name across process death so onActivityResult can still record it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("capturedFileName", capturedFileName);
	}

	/**
	 * Creates an empty file named by the current time in milliseconds in the capture directory and
	 * asks the camera app to write its photo there. If the file cannot be created, the camera is
	 * not launched and only the stack trace is printed.
	 */
	public void addFromCamreaClicked(View v) {
		finishOnPause = false;
		capturedFileName = ""+System.currentTimeMillis();
		File file = new File(AppLog.captureDir+"/"+capturedFileName);
		try {
			file.createNewFile();
			 Uri outputFileUri = Uri.fromFile(file);
			 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			 intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			 this.startActivityForResult(intent, cameraRequestCode);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the picker for adding phone images to this album; new items appear when onStart
	 * reloads the list on return.
	 */
	public void addFromPhoneClicked(View v) {
		finishOnPause = false;
		Intent intent = new Intent(ImageChildListHiddenActivity.this,
				ImageListActivity.class);
		intent.putExtra("folder", folderName);
		startActivityForResult(intent, 0);
	}

	/**
	 * Raw AsyncTask: the overridden callbacks cast their arguments and delegate to typed helpers.
	 * The work runs on the background thread, while progress and completion run on the UI thread.
	 */
	private class UnlockTask extends AsyncTask {
		int progressIndex = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
					ImageChildListHiddenActivity.this, null,
					getString(R.string.loading));
		}

		/**
		 * For each selected item it publishes an n-of-total progress message, counting from 1, and
		 * moves the file from the hidden folder into the unlock folder under the item's album path
		 * and display name. The database row is deleted only when the destination folder exists,
		 * just before the move, and media scanning then registers the new file with the system
		 * gallery.
		 */
		protected Void unlockItems(Void... params) {
			for (ImageItem imageItem : selectedItems) {
				publishProgress(new String[] { String.format(
						getString(R.string.unlocking_items), progressIndex++,
						selectedItems.size()) });
				String appRoot = StorageScanner.findRootWithFile(imageItem
						.getFolder());
				File file = new File(appRoot+"/ObveNex_UnLocked_Pic/" + imageItem.getPath());
				// Unlocked files go to ObveNex_UnLocked_Pic/<album path> on the same storage
				// root. The move only happens if that folder exists afterwards.
				if (!file.exists()) {
					FileUtil.makeDirectory(new File(appRoot+"/ObveNex_UnLocked_Pic"));
					FileUtil.makeDirectory(new File(appRoot+"/ObveNex_UnLocked_Pic/"
							+ imageItem.getPath().trim()));
				}
				if (file.exists()) {
					dbManager.deleteByFileId("lockedfiles",
							imageItem.getFolder());
					FileUtil.moveFile(appRoot+"/.innogallocker/"+imageItem.getFolder(), appRoot+"/ObveNex_UnLocked_Pic/"
							+ imageItem.getPath() +"/"+ imageItem.getName());
					MediaScannerConnection.scanFile(ImageChildListHiddenActivity.this,
		                      new String[] { appRoot+"/ObveNex_UnLocked_Pic/" + imageItem.getPath() +"/"+ imageItem.getName() }, null,
		                      new MediaScannerConnection.OnScanCompletedListener() {
		                  public void onScanCompleted(String path, Uri uri) {
		                  }
		             });
				}
			}
			// Exported once after all items rather than per item.
			LockerDataStore.getInstance(ImageChildListHiddenActivity.this).exportToConfig();
			return null;
		}

		/**
		 * Shows the success message, dismisses the dialog if it is still shown and finishes the
		 * screen, so the list is not refreshed here. Errors from dismissing are caught and
		 * ignored, and the dialog reference is always cleared.
		 */
		protected void onUnlockDone(Void v) {
			super.onPostExecute(v);
			Toast.makeText(ImageChildListHiddenActivity.this,
					getString(R.string.successfully_unlocked),
					Toast.LENGTH_LONG).show();
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {

			} catch (Exception te) {

			} finally {
				progressDialog = null;
			}
			finish();
		}

		protected void onUnlockProgress(String... values) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return unlockItems((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object v) {
			onUnlockDone((Void) v);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onUnlockProgress((String[]) values);
		}
	}

	/**
	 * Same structure as UnlockTask. Per item it publishes progress, deletes the lockedfiles row
	 * and inserts a trashtable row with the same file id, album path, name and thumbnail path,
	 * then exports the config once.
	 */
	private class DeleteTask extends AsyncTask {
		int progressIndex = 1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
					ImageChildListHiddenActivity.this, null,
					getString(R.string.deleting));
		}

		protected Void deleteItems(Void... params) {
			for (ImageItem imageItem : selectedItems) {
				publishProgress(new String[] { String.format(
						getString(R.string.deleting_items), progressIndex++,
						selectedItems.size()) });
				dbManager.deleteByFileId("lockedfiles", imageItem.getFolder());
				// add data to trash table
				ContentValues cv = new ContentValues();
				cv.put("fileid", imageItem.getFolder());
				cv.put("filepath", imageItem.getPath());
				cv.put("filename", imageItem.getName());
				cv.put("thumbnailpath", imageItem.getThumbnailPath());
				dbManager.insert(cv, "trashtable");
			}
			LockerDataStore.getInstance(ImageChildListHiddenActivity.this).exportToConfig();
			return null;
		}

		/**
		 * Dismisses the dialog if onPause has not already cleared it, shows the result and
		 * finishes the screen.
		 */
		protected void onDeleteDone(Void v) {
			super.onPostExecute(v);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			Toast.makeText(ImageChildListHiddenActivity.this,
					getString(R.string.successfully_deleted),
					Toast.LENGTH_LONG).show();
			finish();
		}

		protected void onDeleteProgress(String... values) {
			if (progressDialog != null) {
				progressDialog.setMessage(values[0]);
			}
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return deleteItems((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object v) {
			onDeleteDone((Void) v);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			onDeleteProgress((String[]) values);
		}
	}

	/**
	 * Copies the selected images out of the hidden folder into the share directory, then offers
	 * them to other apps through the chooser.
	 */
	private class ShareTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
					ImageChildListHiddenActivity.this, null,
					getString(R.string.loading));
		}

		/**
		 * Each file is copied under its display name and its file Uri collected. If the share
		 * directory neither exists nor can be made, that item is skipped, so the list may be
		 * shorter than the selection.
		 */
		protected ArrayList<Uri> prepareShareUris(Void... params) {
			ArrayList<Uri> uriList = new ArrayList<Uri>();
			for (ImageItem imageItem : selectedItems) {
				String appRoot = StorageScanner.findRootWithFile(imageItem
						.getFolder());
				// copies go to a temporary share directory
				File file = new File(AppLog.shareDir);
				if (file.mkdirs() || file.isDirectory()) {

					FileUtil.copyFile(appRoot+"/.innogallocker/"+imageItem.getFolder(), AppLog.shareDir + "/"
							+ imageItem.getName());
					uriList.add(Uri.fromFile(new File(AppLog.shareDir + "/"
							+ imageItem.getName())));
				}
			}
			return uriList;
		}

		protected void onShareReady(ArrayList<Uri> uriList) {
			super.onPostExecute(uriList);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finishOnPause = false;
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND_MULTIPLE);
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			share.setType("*/*");
			startActivity(Intent.createChooser(share,
					getString(R.string.share)));
		};

		@Override
		protected Object doInBackground(Object[] params) {
			return prepareShareUris((Void[]) params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object v) {
			onShareReady((ArrayList<Uri>) v);
		}
	}

	/**
	 * Arms finishOnPause each time the screen becomes visible, reloads the items so changes made
	 * in launched screens show up, and returns to normal mode.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		finishOnPause = true;
		loadLockedFiles();
		refreshGrid();
		setSelectMode(false);
	}

	/**
	 * Dismisses any progress dialog because it belongs to this window. If the pause was not caused
	 * by one of this screen's own launches, the screen finishes with result 1234 so the caller can
	 * react. The flag is re-armed afterwards, so each launch excuses only one pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		if (finishOnPause) {
			setResult(1234, new Intent());
			finish();
		}
		finishOnPause = true;
	}

	/**
	 * Refills childList from lockedfiles rows whose filepath equals the escaped album name.
	 * Columns are read by position: 0 file id, 1 album path, 2 display name, 3 thumbnail path, and
	 * rows without a name are skipped. Any failure is printed and logged, leaving the list empty
	 * or partly filled.
	 */
	private void loadLockedFiles() {

		childList.clear();
		// ///// Database code to load locked files : Starts
		SQLiteDatabase db;
		db = dbManager.openHelper.getReadableDatabase();
		try {
			Cursor c = db.rawQuery("select * from lockedfiles where filepath='"
					+ AppLog.escapeFolderName(folderName) + "'", null);
			// Checking the count first avoids reading from an empty cursor.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					ImageItem imageItem = new ImageItem();
					imageItem.setFolder(c.getString(0));
					imageItem.setPath(c.getString(1));
					imageItem.setName(c.getString(2));
					imageItem.setThumbnailPath(c.getString(3));
					if (!TextUtils.isEmpty(c.getString(2))) {
						childList.add(imageItem);
					}
				} while (c.moveToNext());

			}
			c.close();
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("DB Error", e.toString());
		}
		// ///// Database code to load locked files : Ends
	}

	/**
	 * Any selected item on a removable card without granted access stops the unlock: KitKat only
	 * shows a message and later versions ask for access.
	 */
	private void unlockSelected() {
		if(selectedItems.size() > 0){
			String appRoot = StorageScanner.findRootWithFiles(selectedItems);
			// The card check applies only when a card root is known, the selection's root lies
			// under it and no access is recorded.
			if(SdCardAccess.hasStorageTestRoot() && appRoot.startsWith(SdCardAccess.getStorageTestRoot()) && !SdCardAccess.hasExternalStoragePermission()){
				
				//check if OS is KitKat
				if(DisplayInfo.isKitKat())
				{
					InstanceMessageUtils.showMessage(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
				}
				else
				{
					// Cleared before the card access dialog so a pause it causes does not finish
					// the screen.
					finishOnPause = false;
					SdCardAccess.showSdCardDialog(this);
				}
			}
			else{
				String unlockMessage = String.format(
						getString(R.string.you_are_selected_file_do_you_want_to_unlock),
						selectedItems.size());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.unlock));
				builder.setMessage(unlockMessage);
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.setPositiveButton(getString(R.string.unlock),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// UnlockTask finishes the screen itself when done; clearing the
								// flag keeps a pause during the work from finishing it early.
								new UnlockTask().execute(new Void[0]);
								finishOnPause = false;
							}
						});
				builder.create().show();
			}
		}
	}
	
	/**
	 * The storage check and outcome of unlockSelected, based only on the first selected item: a
	 * delete moves rows to the trash and leaves the files where they are.
	 */
	private void deleteSelected(){
		if(selectedItems.size()!=0){
			//check if it is in external sdcard
			String appRoot = StorageScanner.findRootWithFile(selectedItems.get(0).getFolder());
			if(SdCardAccess.hasStorageTestRoot() && appRoot.startsWith(SdCardAccess.getStorageTestRoot()) && !SdCardAccess.hasExternalStoragePermission()){
				
				if(DisplayInfo.isKitKat())
				{
					InstanceMessageUtils.showMessage(this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
				}
				else
				{
					finishOnPause = false;
					SdCardAccess.showSdCardDialog(this);
				}
			}
			else{
				String deleteMessage = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedItems.size());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.delete));
				builder.setMessage(deleteMessage);
				builder.setNegativeButton(getString(R.string.cancel), null);
				builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// DeleteTask finishes the screen once its work is done.
				    	new DeleteTask().execute(new Void[0]);
				    }	    
				});
				builder.create().show();
			}	
		}
	}
	
	/**
	 * Hides every album action except Done, plus the bottom buttons, so the only ways out are Done
	 * and Back. Like setSelectMode, it needs the menu inflated first.
	 */
	private void enterCoverSelectMode(){
		if(editItem != null){
			coverSelectMode = true;
			editItem.setVisible(false);
			slideshowItem.setVisible(false);
			doneItem.setVisible(true);
			hideCoverItem.setVisible(false);
			changeCoverItem.setVisible(false);
			renameItem.setVisible(false);
			selectAllItem.setVisible(false);
			cancelItem.setVisible(false);
			bottomLayout.setVisibility(View.GONE);
			refreshGrid();
			updateTitle();
		}
	}
	
	/**
	 * Title precedence: the cover prompt in cover-select mode, then the selected count in select
	 * mode (or a prompt when none is picked), otherwise the album name.
	 */
	private void updateTitle() {
		if(coverSelectMode){
			getSupportActionBar().setTitle(getString(R.string.select_cover_image));
		}else{
			if (selectMode) {
				if (selectedItems.size() > 0) {
					getSupportActionBar().setTitle(
							String.format(
									getString(R.string.no_of_items_selected),
									selectedItems.size()));
				} else {
					getSupportActionBar().setTitle(getString(R.string.select_image));
				}
			} else {
				getSupportActionBar().setTitle(folderName);
			}
		}

	}

	/**
	 * Closes the screen directly without setting a result.
	 */
	public void backButClick(View v) {
		finish();
	}

	public void deleteClick(View v) {
		deleteSelected();
	}

	public void unLockButtonClick(View v) {
		unlockSelected();
	}

	/**
	 * Sharing starts only when at least one item is selected.
	 */
	public void shareButClicked(View v) {
		if(selectedItems.size() != 0){
			new ShareTask().execute(new Void[0]);
		}
	}

	/**
	 * Handles three cases: 42 from the document tree picker that grants card access, the camera
	 * request, and result 1234 from any other launched screen, which is passed upward so the whole
	 * chain finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == 42){
			if (resultCode == RESULT_OK) {
				Uri treeUri = data.getData();
				String rootPath = UriUtils.getTreePath(treeUri);
				// Access is kept only if the user picked the card root itself: the read and write
				// grant is made persistent, and the tree Uri and a granted flag are stored in
				// preferences. Any other folder, or a cancelled picker, offers to open the picker
				// again.
				if (SdCardAccess.getStorageTestRoot().equals(rootPath)) {
					// Persist access permissions.
					grantUriPermission(getPackageName(), treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
					getContentResolver().takePersistableUriPermission(treeUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					prefs.edit()
							.putString("storage_test_external_uri",treeUri.toString()).commit();
					prefs.edit()
							.putBoolean("storage_test_external_storage_permission",true).commit();

				} else {
					InstanceMessageUtils.showMessage(this,
							getString(R.string.Info),
							getString(R.string.please_select_only_sdcard),
							getString(R.string.continue_txt),
							getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
								@Override
								public void onClick() {
									finishOnPause = false;
									Intent intent = new Intent(
											Intent.ACTION_OPEN_DOCUMENT_TREE);
									startActivityForResult(intent, 42);
								}
							});
				}
			} else {
				InstanceMessageUtils.showMessage(this,
						getString(R.string.Info),
						getString(R.string.must_select_only_sdcard),
						getString(R.string.continue_txt),
						getString(R.string.cancel), new InstanceMessageUtils.OkClickListener() {
							@Override
							public void onClick() {
								finishOnPause = false;
								Intent intent = new Intent(
										Intent.ACTION_OPEN_DOCUMENT_TREE);
								startActivityForResult(intent, 42);
							}
						});
			}
		}
		else if(requestCode == cameraRequestCode && resultCode == RESULT_OK){
			// Records the photo as a locked item of this album: the timestamp name is the file id,
			// the display name gets a .jpg ending and the thumbnail path is empty. The config is
			// then exported and the grid reloaded.
			ContentValues cv = new ContentValues();
			cv.put("fileid", capturedFileName);
			cv.put("filepath", folderName);
			cv.put("filename", capturedFileName+".jpg");
			cv.put("thumbnailpath", "");
			dbManager.insert(cv, "lockedfiles");
			LockerDataStore.getInstance(ImageChildListHiddenActivity.this).exportToConfig();
			loadLockedFiles();
			refreshGrid();
		}
		else if (resultCode == 1234) {
			setResult(1234, new Intent());
			finish();
		}
	}

}

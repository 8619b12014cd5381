/*
 * Shows an info screen: a list of suggested apps loaded off the main thread, under a header with a
 * share button and two social-follow buttons, plus a menu entry that opens an about screen.
 * LoadItemsTask fetches suggestions into the shared items list, filters it and then builds
 * ItemAdapter, and ItemClickListener reads the same list through that adapter. The finishOnPause
 * flag ties the screen's own actions to onPause. Each action clears it before leaving, and any
 * other pause closes the screen with result 1234, which onActivityResult also passes on when a
 * child screen returns it.
 */
package kk.obvenex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class InfoActivity extends BaseActivity{
    /**
     * Preferences file "kk", read here only to choose the theme before the layout is inflated.
     */
    private SharedPreferences prefs;
    /**
     * Filled on the background thread by LoadItemsTask and read by ItemAdapter only after
     * onPostExecute; it stays null until then, and no adapter exists before the load ends.
     */
    private ArrayList<Suggestion> items;
    private ItemAdapter adapter;
    private ListView listView;
    /**
     * True while the screen is shown with none of its own navigation under way; set in onStart and
     * at the end of onPause, and cleared by every button, menu item and row click just before it
     * leaves the screen.
     */
    private boolean finishOnPause;
    private ImageView emptyImage;
    private TextView noInternetText,moreAppsText;

    /**
     * Only result 1234 is acted on; any other result leaves this screen open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1234 asks the caller chain to close as well
        if(resultCode==1234)
        {
            setResult(1234, new Intent());
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        prefs= getSharedPreferences("kk", Context.MODE_PRIVATE);
        // Called before setContentView, because a theme set after inflation no longer affects the
        // inflated views.
        ThemeUtils.applyTheme(InfoActivity.this, prefs);
        setContentView(R.layout.info_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        setTitle(getString(R.string.info));
        listView = (ListView) findViewById(R.id.other_notify_listview);
        emptyImage=(ImageView) findViewById(R.id.imgNoFiles);
        noInternetText=(TextView) findViewById(R.id.noInternetConnection);
        listView.setOnItemClickListener(new ItemClickListener());
        // Started before the header is added; onPostExecute runs on the main thread only after
        // onCreate returns, so addHeaderView below still comes before setAdapter.
        new LoadItemsTask().execute();

        LinearLayout header = (LinearLayout) LinearLayout.inflate(this, R.layout.info_activity_header, null);
        Button shareBut = (Button) header.findViewById(R.id.share_but);
        Button fbBut = (Button) header.findViewById(R.id.facebook_but);
        Button twitterBut = (Button) header.findViewById(R.id.twitter_but);
        moreAppsText = (TextView) header.findViewById(R.id.more_apps_text);

        // Hidden until the load ends; applyItems shows it only when suggestions came back.
        moreAppsText.setVisibility(View.GONE);
        // The header is not selectable and sits at list position 0, which shifts every row's
        // position by one in ItemClickListener.
        listView.addHeaderView(header, null, false);

        shareBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that the pause caused by leaving for the share chooser does not close
                // this screen.
                finishOnPause=false;
                StoreUtils.shareText(InfoActivity.this,  getString(R.string.share_app_msg));
            }
        });
        fbBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnPause=false;
                StoreUtils.facebookLikeUs(InfoActivity.this, "https://www.facebook.com/exampleapps");
            }
        });
        twitterBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishOnPause=false;
                StoreUtils.twitterFollowUs(InfoActivity.this, "https://twitter.com/exampleapps");
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.info_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns true, so the superclass never handles a menu item, including
        // unmatched ones.
        switch (item.getItemId()) {
            case R.id.action_info:
                finishOnPause=false;
                Intent i=new Intent(InfoActivity.this,AboutUsActivity.class);
                startActivityForResult(i,0);
                break;
            // Up from the toolbar closes the screen without the 1234 result, unlike a close
            // triggered by a pause.
            case android.R.id.home:
                finishOnPause=false;
                finish();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving the screen other than through our own actions closes it
        if (finishOnPause){
            setResult(1234, new Intent());
            finish();
        }
        // Reset after the check, so a flag cleared for one of the screen's own actions covers only
        // that single pause.
        finishOnPause=true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set again on each start, so returning from a child screen re-arms the close-on-pause
        // rule.
        finishOnPause=true;
    }

    /**
     * Backs the list from the items field, which must be non-null when this is built; applyItems
     * ensures that by replacing null with an empty list.
     */
    class ItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;


        public ItemAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View-holder pattern: the child lookups run once per inflated row and are reused
            // through the tag when a row is recycled.
            ItemViewHolder itemViewHolder;

            if (convertView == null) {
                itemViewHolder = new ItemViewHolder();
                convertView = inflater.inflate(
                        R.layout.info_activity_items,
                        null);

                itemViewHolder.layer = (RelativeLayout) convertView
                        .findViewById(R.id.secondLayer);
                itemViewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.imageview1);
                itemViewHolder.title = (TextView) convertView
                        .findViewById(R.id.title1);
                itemViewHolder.subtitle = (TextView) convertView
                        .findViewById(R.id.subtitle1);
                convertView.setTag(itemViewHolder);
            } else {
                itemViewHolder = (ItemViewHolder) convertView.getTag();
            }
            Suggestion item = items.get(position);
            itemViewHolder.title.setText(item.getTitle());
            itemViewHolder.subtitle.setText(item.getDescription());
            itemViewHolder.layer.setVisibility(View.VISIBLE);
            // Entries with no image path show the bundled app icon; the others load through Glide,
            // with a placeholder shown until the image arrives.
            if (TextUtils.isEmpty(item.getImagePath())) {
                // A recycled row may still have another entry's load under way.
                Glide.clear(itemViewHolder.icon);
                itemViewHolder.icon.setImageResource(R.drawable.app_icon);
            } else {
                Glide.with(InfoActivity.this).load(item.getImagePath()).placeholder(R.drawable.server_placeholder).into(itemViewHolder.icon);
            }
            return convertView;
        }

        private class ItemViewHolder {
            RelativeLayout layer;
            ImageView icon;
            TextView title;
            TextView subtitle;
        }
    }

    /**
     * Loads suggestions off the main thread, then builds and attaches the adapter back on it;
     * onPreExecute adds nothing to the default.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadItems(params);
        }

        protected Void loadItems(Void... params) {
            // Runs on the background thread; a null result is handled later in applyItems.
            items = SuggestionClient.getSuggestions(InfoActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            applyItems(result);
        }

        protected void applyItems(Void result) {
            super.onPostExecute(result);
            // A null result becomes an empty list, so getCount returns 0 and the list shows only
            // its header.
            if (items == null) {
                items = new ArrayList<Suggestion>();
                moreAppsText.setVisibility(View.GONE);
            }else{
                moreAppsText.setVisibility(View.VISIBLE);
                // drop notifications and the entry for this app itself
                for (int i = items.size() - 1; i >= 0; i--) {
                    // Walks backwards so that removing index i does not shift the indices still to
                    // visit; for example, with 3 entries, removing index 2 leaves 0 and 1 in
                    // place.
                    if (items.get(i).isNotification()) items.remove(i);
                    else if (items.get(i).getLink().contains(getPackageName())) items.remove(i);
                }
            }
            adapter = new ItemAdapter();
            listView.setAdapter(adapter);
            // Hidden in both cases, so an empty result shows the header alone.
            emptyImage.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the action by the tapped entry, and both actions clear finishOnPause before leaving
     * the screen.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position 0 is the header view
            Suggestion item = (Suggestion) adapter.getItem(position-1);
            // Example: the row at list position 3 maps to items index 2. If that entry's
            // description is empty, the tap opens this app's store rating; otherwise it opens the
            // entry's link.
            if (TextUtils.isEmpty(item.getDescription())){
                finishOnPause=false;
                StoreUtils.rateToStore(InfoActivity.this);
            }else{
                finishOnPause=false;
                StoreUtils.openOtherApp(InfoActivity.this, item.getLink());
            }
        }
    }
}

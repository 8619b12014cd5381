/*
 * Lists every theme style as a row painted in that style's primary color and saves the tapped
 * row's position as the chosen theme. onCreateView reads the current index from the activity's
 * private preferences and resolves one swatch color per style into fields that the inner adapter
 * reads. The click listener then updates both the stored value and the field, and redraws so the
 * bold current marker moves. THEME_NAMES must be at least as long as THEME_STYLES, because each
 * row position indexes both arrays.
 */
package obvenex.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import app.utils.ThemeUtils;

public class ThemeSettingsFragment extends Fragment
{
	private IndividualSettingActivity activity;
	private SharedPreferences prefs;
	private ListView themeList;
	private ThemeAdapter adapter;
	private int themeIndex;
	private int[] swatchColors;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_theme_fragment, container, false);
		themeList = (ListView)view.findViewById(R.id.theme_list);

		// The cast requires the host to be IndividualSettingActivity; any other host throws
		// ClassCastException here.
		activity = (IndividualSettingActivity) getActivity();
		prefs = activity.getSharedPreferences("kk", Context.MODE_PRIVATE);

		themeIndex = ThemeUtils.getThemeIndex(prefs);
		// Colors are resolved once, not per getView call, and share the row position as index.
		swatchColors = new int[ThemeUtils.THEME_STYLES.length];
		for (int i = 0; i < swatchColors.length; i++)
			swatchColors[i] = ThemeUtils.getPrimaryColor(activity, ThemeUtils.THEME_STYLES[i]);

		adapter = new ThemeAdapter();
		themeList.setAdapter(adapter);
		themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The stored int is the list position, which is also the index into THEME_STYLES.
				// For example, tapping the third row stores 2.
				prefs.edit().putInt("theme", position).commit();
				themeIndex = position;
				adapter.notifyDataSetChanged();
				Toast.makeText(activity, R.string.settings_theme_applied, Toast.LENGTH_SHORT).show();
			}
		});
		return view;
	}


	private class ThemeAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return ThemeUtils.THEME_STYLES.length;
		}


		@Override
		public Object getItem(int position)
		{
			return ThemeUtils.THEME_STYLES[position];
		}


		@Override
		public long getItemId(int position)
		{
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// This adapter only ever creates TextViews, so a recycled convertView always casts.
			TextView row = (TextView)convertView;
			if (row == null)
			{
				// Sizes are in dp and converted to pixels. At density 2.0 the padding is 32 px and
				// the minimum height is 112 px.
				float density = getResources().getDisplayMetrics().density;
				int padding = (int)(16 * density);
				row = new TextView(activity);
				row.setMinHeight((int)(56 * density));
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(padding, 0, padding, 0);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				row.setTextColor(ContextCompat.getColor(activity, R.color.text_on_primary));
			}
			String name = getString(ThemeUtils.THEME_NAMES[position]);
			// Background, text and typeface are set on every bind, because a recycled row may
			// still carry another position's bold current styling.
			boolean current = position == themeIndex;
			row.setBackgroundColor(swatchColors[position]);
			row.setText(current ? getString(R.string.settings_theme_current, name) : name);
			row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
			return row;
		}
	}

}

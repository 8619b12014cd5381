/*
 * Collects a recovery email address and saves it under recovery_mail in the kk preferences. The
 * user can type an address or pick one from a list of device account emails. That list is filled
 * only once GET_ACCOUNTS is available: directly in onCreate when no request is needed, or later
 * from onRequestPermissionsResult after a grant. The Done action validates the text and saves it
 * before closing. Back is allowed only when the intent carries coming_from, which also preloads
 * the saved address.
 */
package kk.obvenex;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import java.util.ArrayList;

import app.utils.AppLog;
import app.utils.ThemeUtils;

public class RecoveryEmailActivity extends BaseActivity {
	private TextView titleText1, titleText2, messageText;
	private EditText emailEdit;
	private ListView emailList;
	/**
	 * Set from the coming_from extra; decides whether back can leave the screen.
	 */
	private boolean fromLogin;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("kk", MODE_PRIVATE);
		ThemeUtils.applyTheme(this, prefs);
		setContentView(R.layout.recovery_email_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setTitle(getString(R.string.recovery_email));
		emailEdit = (EditText) findViewById(R.id.email_edittext);
		emailList = (ListView) findViewById(R.id.mailids_listview);
		messageText = (TextView) findViewById(R.id.msgTxt);
		titleText1 = (TextView) findViewById(R.id.titleTxt1);
		titleText2 = (TextView) findViewById(R.id.titleTxt2);
		if (getIntent().hasExtra("coming_from")) {
			fromLogin = true;
			emailEdit.setText(prefs.getString("recovery_mail", ""));
		} else {
			fromLogin = false;
		}
		// When a permission request was started, the list is filled from the result callback
		// instead, so one request does not fill it twice.
		if (!requestAccountPermission()) {
			populateEmailList();
		}
	}

	private void populateEmailList() {
		// Final so the click listener can map a row position back to its address.
		final ArrayList<String> emails = AppLog
				.getAccountEmails(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, emails) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				return view;
			}
		};
		emailList.setAdapter(adapter);
		emailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping a row only copies the address into the field; saving still needs the
				// Done action.
				emailEdit.setText(emails.get(position));
			}
		});
	}

	private boolean requestAccountPermission() {
		boolean permissionRequested = false;
		// Below API 23 the permission is granted at install time, so no request is made and false
		// is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				// Request code 2909 is matched again in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.GET_ACCOUNTS },
						2909);
				permissionRequested = true;
			}
		}
		return permissionRequested;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2909:
			// An empty grantResults array, as for an interrupted request, is treated as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppLog.log("Permission", "Granted");
				populateEmailList();
			} else {
				AppLog.log("Permission", "Denied");
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Without coming_from, back is ignored, leaving a valid address saved through Done as the
		// screen's own way to close.
		if (fromLogin) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.recovery_email_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_done:
			// Empty text and a malformed address get separate messages, and only a full match
			// against Patterns.EMAIL_ADDRESS is saved.
			if (!TextUtils.isEmpty(emailEdit.getText())) {
				if (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText())
						.matches()) {
					// commit writes synchronously, so the address is stored before finish runs.
					prefs.edit()
							.putString("recovery_mail",
									emailEdit.getText().toString()).commit();
					finish();
				} else {
					Toast.makeText(this, getString(R.string.invalid_email),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.email_is_empty),
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}
}

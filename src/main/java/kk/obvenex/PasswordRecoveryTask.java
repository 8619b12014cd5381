/*
 * Sends a password-recovery request to a server in the background and tells the user how it went.
 * onPreExecute shows a progress dialog on the UI thread. doInBackground then posts the email,
 * passcode and app name as a form-encoded body. onPostExecute reads the first line of the server's
 * reply, shows either an info dialog or a failure toast, and then dismisses the progress dialog.
 * The dialog field is the only state carried from the first step to the last.
 */
package kk.obvenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import com.inno.imagelockerpro.R;

import app.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PasswordRecoveryTask extends AsyncTask<Void, Void, String>
{
	private Activity activity;
	private String email;
	private String passcode;
	private ProgressDialog progressDialog;
	
	
	/**
	 * The activity gives the dialog context and the string resources for every later step, so it
	 * must stay usable until onPostExecute has run.
	 */
	public PasswordRecoveryTask(Activity activity, String email, String passcode)
	{
		this.activity = activity;
		this.email = email;
		this.passcode = passcode;
	}
	

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Assigned before doInBackground starts; onPostExecute dismisses this same dialog on both
		// its branches.
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.sending));
	}
	
	
	/**
	 * Returns the first line of a 200 reply. For any other status or any exception it returns the
	 * empty string, so the caller never gets null.
	 */
	private String sendRecoveryEmail(String email, String passcode, String appname)
	{
		String result = "";
		try
		{
			URL url = new URL(AppLog.serverUrl("https://www.appvendor.example/verify/forgetpassword.php"));
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Times are in milliseconds: 15 s to connect and 10 s for each read.
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
		
			List<Pair> pairs = new ArrayList<Pair>();
			pairs.add(new Pair("email", email));
			pairs.add(new Pair("passcode", passcode));
			// The name field is always the fixed word "Dear", whatever the caller passes.
			pairs.add(new Pair("name", "Dear"));
			pairs.add(new Pair("appname",appname));

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// The body has to be written and the stream closed before the response code is asked
			// for below.
			String query = encodeParams(pairs);
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();

			// Any status other than 200 leaves result empty, and onPostExecute treats that as a
			// failure.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				StringBuffer sb = new StringBuffer("");
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = reader.readLine(); // only the first line of the response is used
				if (line != null) {
					sb.append(line);
				}
				
				reader.close();
			
				result = sb.toString();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		return result;
	}
	
	
	private String encodeParams(List<Pair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (Pair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
		}

		return result.toString();
	}

	
	@Override
	protected String doInBackground(Void... params)
	{
		// Runs off the UI thread. The app name is read from resources here so the server gets the
		// localized label.
		return sendRecoveryEmail(email, passcode, activity.getString(R.string.app_name));
	}
	
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// Only this exact text, ignoring case, counts as success. The empty string from a failed
		// request falls through to the toast.
		if (result.equalsIgnoreCase("Message has been sent"))
		{
			showMessage(activity.getString(R.string.password_sent_to_your_mailid));
		}
		else
		{
			Toast.makeText(activity, activity.getString(R.string.sending_failed), Toast.LENGTH_LONG).show();
		}
		progressDialog.dismiss();
	}


	private void showMessage(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.Info));
		builder.setMessage(message);
		builder.setPositiveButton(activity.getString(R.string.Ok), null);
		builder.create().show();
	}
}

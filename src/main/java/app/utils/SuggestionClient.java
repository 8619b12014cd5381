/*
 * Sends form-encoded POST requests to a server endpoint and turns the JSON replies into an app
 * version number or a list of Suggestion objects. getSuggestions is the entry point for the cached
 * path: online it fetches and overwrites a serialized cache file in the app's files directory, and
 * offline it reads that file back. Each request builds its body with buildQuery, reads one line of
 * the reply and parses it with org.json. Network and parse errors are caught and logged, so the
 * fetch methods return 0 or a possibly partial list instead of throwing.
 */
package app.utils;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionClient {

    /**
     * Joins pairs as key=value separated by "&", URL-encoding both sides in UTF-8 from toString().
     * For example, (Method, Suggestion) and (AppName, applications) give
     * "Method=Suggestion&AppName=applications". An empty list gives an empty string, and a null
     * key or value throws NullPointerException.
     */
    private static String buildQuery(final List<Pair> params)
            throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        boolean first = true;
        for (Pair pair : params) {
            if (first) {
                first = false;
            } else {
                query.append("&");
            }

            query.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            query.append("=");
            //noinspection unchecked
            query.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }

        return query.toString();
    }

    /**
     * The offline branch returns null when the cache file is missing or can't be read, so callers
     * must handle null as well as an empty list.
     */
    public static ArrayList<Suggestion> getSuggestions(final Activity activity) {
        if (AppLog.isNetworkAvailable(activity)) {
            return fetchAndCacheSuggestions(activity);
        } else {
            return loadCache( activity);
        }
    }

    /**
     * Replaces the notification_data file with the whole list; any failure is silently ignored.
     */
    private static void saveCache(ArrayList<Suggestion> data, final Activity activity) {
        try {
            ObjectOutputStream fileOut = new ObjectOutputStream(
                    new FileOutputStream(activity.getFilesDir() + "/notification_data"));
            fileOut.writeObject(data);
            fileOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when offline, when the request or parsing fails, or when Result.Status isn't
     * "success"; otherwise it returns Result.Version as an int. This reply is read with the
     * capitalized keys "Output" and "Status", while the suggestion calls read "output" and
     * "status".
     */
    public static int fetchAppVersion(final Activity activity) {
        URL url;
        int appVersion = 0;
        if (AppLog.isNetworkAvailable(activity)) {
            try {
                url = new URL(AppLog.serverUrl("https://api.example/mobileAPI/index.php"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                final List<Pair> params = new ArrayList<Pair>();
                params.add(new Pair("Method", "AppVersion"));
                params.add(new Pair("Name", "ImageoLocker"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                os.close();
                String output = "";
                // On a non-200 response the output stays empty, so new JSONObject("") throws a
                // JSONException, which the catch logs before the default result is returned.
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuffer outputString = new StringBuffer("");
                    // Only the first line of the body is read, so a JSON reply spread over several
                    // lines fails to parse.
                    String line = buffer.readLine();
                    if (line != null) {
                        outputString.append(line);
                    }
                    buffer.close();
                    output = outputString.toString();
                }
                JSONObject outputObj = new JSONObject(output).getJSONObject("Output");

                JSONObject resultJson = outputObj.getJSONObject("Result");
                String status = resultJson.getString("Status");
                AppLog.log("TAG", "@@@@@@@@@ output :: " + output );
                if (status.equals("success")) {
                    // A non-numeric version throws NumberFormatException, which the catch handles,
                    // leaving the result at 0.
                    appVersion = Integer.parseInt(resultJson.getString("Version"));
                }
            } catch (Exception e) {
                Log.i("Error", e.toString());
            }
        }
        return appVersion;
    }

    /**
     * Sends the same request as fetchAndCacheSuggestions but with a different AppName, and writes
     * no cache. Offline, it returns an empty list without trying the network.
     */
    public static ArrayList<Suggestion> fetchSuggestions( final Activity activity) {
        URL url;
        ArrayList<Suggestion> suggestionList = new ArrayList<Suggestion>();
        if (AppLog.isNetworkAvailable(activity)) {
            try {
                url = new URL(AppLog.serverUrl("https://api.example/mobileAPI/index.php"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                final List<Pair> params = new ArrayList<Pair>();
                params.add(new Pair("Method", "Suggestion"));
                params.add(new Pair("AppName", "application_others"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                os.close();
                String output = "";
                int response = conn.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK) {
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuffer outputString = new StringBuffer("");
                    String line = buffer.readLine();
                    if (line != null) {
                        outputString.append(line);
                    }
                    buffer.close();
                    output = outputString.toString();
                }
                JSONObject outputObj = new JSONObject(output).getJSONObject("output");

                JSONObject resultJson = outputObj.getJSONObject("Result");
                String status = resultJson.getString("status");
                AppLog.log("TAG", "@@@@@@@@@ output :: " + output );
                if (status.equals("success")) {
                    // The Suggestion array sits beside Result inside "output", not within Result.
                    JSONArray suggestionArray = outputObj.getJSONArray("Suggestion");
                    for (int i = 0; i < suggestionArray.length(); i++) {
                        JSONObject jsonObject = suggestionArray.getJSONObject(i);
                        Suggestion suggestionItem = new Suggestion();
                        suggestionItem.setTitle(jsonObject.getString("Title"));
                        suggestionItem.setDescription(jsonObject.getString("Description"));
                        suggestionItem.setLink(jsonObject.getString("Link"));
                        suggestionItem.setImagePath(jsonObject.getString("ImgPath"));
                        // Any value other than the string "0", such as "1", sets the flag.
                        suggestionItem.setNotification(!jsonObject.getString("Notification").equals("0"));
                        // A missing key in one entry throws, which drops that entry and every
                        // later one; entries parsed before it are still returned.
                        suggestionList.add(suggestionItem);
                    }
                }
            } catch (Exception e) {
                Log.i("Error", e.toString());
            }
        }
        return suggestionList;
    }

    /**
     * Private and called only from getSuggestions after its network check, so it doesn't test
     * connectivity itself.
     */
    private static ArrayList<Suggestion> fetchAndCacheSuggestions( final Activity activity) {
        ArrayList<Suggestion> suggestionList= new ArrayList<Suggestion>();
        URL url;
        try {
            url = new URL(AppLog.serverUrl("https://api.example/mobileAPI/index.php"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            final List<Pair> params = new ArrayList<Pair>();
            params.add(new Pair("Method", "Suggestion"));
            params.add(new Pair("AppName", "applications"));
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(buildQuery(params));
            writer.flush();
            writer.close();
            os.close();
            String output = "";
            int response = conn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                StringBuffer outputString = new StringBuffer("");
                String line = buffer.readLine();
                if (line != null) {
                    outputString.append(line);
                }
                buffer.close();
                output = outputString.toString();
            }
            JSONObject outputObj = new JSONObject(output).getJSONObject("output");
            JSONObject resultJson = outputObj.getJSONObject("Result");
            String status = resultJson.getString("status");
            AppLog.log("TAG", "@@@@@@@@@ output :: " + output );
            if (status.equals("success")) {
                JSONArray suggestionArray = outputObj.getJSONArray("Suggestion");
                for (int i = 0; i < suggestionArray.length(); i++) {
                    JSONObject jsonObject = suggestionArray.getJSONObject(i);
                    Suggestion suggestionItem = new Suggestion();
                    suggestionItem.setTitle(jsonObject.getString("Title"));
                    suggestionItem.setDescription(jsonObject.getString("Description"));
                    suggestionItem.setLink(jsonObject.getString("Link"));
                    suggestionItem.setImagePath(jsonObject.getString("ImgPath"));
                    suggestionItem.setNotification(!jsonObject.getString("Notification").equals("0"));
                    suggestionList.add(suggestionItem);
                }
            }
            // Runs only when nothing above threw. A status other than success therefore replaces
            // the cache with an empty list, while a non-200 reply leaves the old cache in place.
            saveCache(suggestionList, activity);
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }
        return suggestionList;
    }


    @SuppressWarnings("unchecked")
    private static ArrayList<Suggestion> loadCache(final Activity activity) {
        ArrayList<Suggestion> result = null;
        try {
            if (new File(activity.getFilesDir() + "/notification_data").exists()) {
                FileInputStream in = new FileInputStream(activity.getFilesDir() + "/notification_data");
                try {
                    ObjectInputStream fileIn = new ObjectInputStream(in);
                    result = (ArrayList<Suggestion>) fileIn.readObject();
                    fileIn.close();
                } finally {
                    in.close(); // also when a corrupt or outdated file can't be read
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
}

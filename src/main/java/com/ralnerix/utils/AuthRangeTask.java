/*
 * Checks whether a BLE device address falls inside one of the address segments that a web service
 * returns, and stores authorized addresses in the local database. The task is built with a context
 * and the colon-separated MAC, then executed with the URL as its first parameter. doInBackground
 * downloads and parses the segment list off the UI thread. onPostExecute then tests the MAC on the
 * UI thread, releases any database helper it opened and shows a toast when the address is not
 * authorized.
 */
package com.ralnerix.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnerix.wrist.R;
import com.ralnerix.wrist.dao.DataHelper;
import com.ralnerix.wrist.entity.AuthBle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get Authorized device list on web
 */
public final class AuthRangeTask extends AsyncTask {

    /**
     * Used both to open the ORMLite helper and to show the toast, so it must stay valid until
     * onPostExecute finishes.
     */
    private Context context;
    private String mac;
    /**
     * Stays null until isAuthorizedMac first needs the database; onPostExecute releases it only
     * when set, keeping getHelper and releaseHelper paired.
     */
    private DataHelper dataHelper;

    public AuthRangeTask(Context context, String mac) {
        this.context = context;
        this.mac = mac;
    }

    private DataHelper getDataHelper() {
        if (dataHelper == null) {
            dataHelper = OpenHelperManager.getHelper(context, DataHelper.class);
        }
        return dataHelper;
    }

    /**
     * Runs on the background thread. A non-200 status, an I/O error or a body that is not a JSON
     * array each give an empty list, because JSONArray throws on the empty result. An element
     * missing one of the four keys stops parsing there, and the entries read before it are kept.
     */
    private static List<DeviceInfo> fetchSegments(String... params) {

        String url = params[0];

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        InputStream inputStream = null;
        String result = "";
        httpGet.addHeader("Content-Type", "text/json");
        BufferedReader bufferedReader = null;
        StringBuffer stringBuffer = null;

        try {
            HttpResponse httpResponse = httpClient.execute(httpGet);

            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // Any other status leaves the result empty
            if (statusCode == 200) {
                HttpEntity httpEntity = httpResponse.getEntity();

                inputStream = httpEntity.getContent();
                bufferedReader = new BufferedReader(new InputStreamReader(
                        inputStream));
                stringBuffer = new StringBuffer();
                String lineString = null;

                while ((lineString = bufferedReader.readLine()) != null) {
                    stringBuffer.append(lineString);
                }
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally so the connection is released whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // stringBuffer stays null unless the status was 200, so result otherwise keeps its empty
        // value.
        if (stringBuffer != null) {
            result = stringBuffer.toString();
        }

        List<DeviceInfo> list = new ArrayList<DeviceInfo>();

        try {
            JSONArray array = new JSONArray(result);

            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String name = jsonObject.getString("name");
                String remote = jsonObject
                        .getString("addrSegment");
                int rtype = jsonObject.getInt("count");
                String rversion = jsonObject
                        .getString("startSegment");

                DeviceInfo deviceInfo = new DeviceInfo(name, remote, rtype,
                        rversion);

                list.add(deviceInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * An entry matches when its name is a prefix of the MAC with colons removed. The entry's
     * version, read as hex, is the first allowed suffix value and its type is how many values
     * follow, so the accepted range is [min, min + type). Example: MAC AA:BB:CC:DD:EE:10 with name
     * AABBCCDDEE, version 0A and type 16 gives min 10 and max 26; the suffix 10 is 16, so the MAC
     * is authorized.
     */
    private boolean isAuthorizedMac(String mac, List<DeviceInfo> list) {

        String plainMac = mac.replace(":", "");

        // An empty or missing list counts as authorized, and that is also what any download or
        // parse failure produces.
        if (list == null || list.size() == 0) {
            return true;
        }

        for (int i = 0; i < list.size(); i++) {
            DeviceInfo deviceInfo = list.get(i);
            String name = deviceInfo.getName();
            int index = plainMac.indexOf(name);
            if (index == 0) {
                int cType = deviceInfo.getType();
                String cVersion = deviceInfo.getVersion();
                int min = Integer.valueOf(cVersion, 16);
                int max = min + cType;
                // The rest of the address must lie inside the segment
                String currentMac = plainMac.substring(name.length());
                int intValue = Integer.parseInt(currentMac, 16);
                if (intValue >= min && intValue < max) {
                    try {
                        // Querying before creating keeps a single row per MAC across repeated
                        // checks; a database error is printed and the method still returns true.
                        List<AuthBle> mlist = getDataHelper().getAuthBleDao()
                                .queryForEq("mac", mac);
                        if (mlist == null || mlist.size() == 0) {
                            getDataHelper().getAuthBleDao().create(
                                    new AuthBle(mac));
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            }

        }
        return false;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // The URL is taken from the first execute argument through toString.
        return fetchSegments(params[0].toString());
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onPostExecute(Object result) {
        List<DeviceInfo> list = (List<DeviceInfo>) result;
        super.onPostExecute(list);
        // Must run before the helper is released below, because it may open that helper through
        // getDataHelper.
        boolean isAuthorized = isAuthorizedMac(mac, list);
        if (dataHelper != null) {
            OpenHelperManager.releaseHelper();
            dataHelper = null;
        }
        if (!isAuthorized) {
            Toast.makeText(context, R.string.text_unauthorized, Toast.LENGTH_LONG).show();
        }
    }
}

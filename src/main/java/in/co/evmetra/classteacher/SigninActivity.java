package in.co.evmetra.classteacher;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the portal: POSTs the form-encoded data to the url off the main thread, keeps the
 * reply in webresult and then sends the local broadcast that the visible screen handles.
 * webresult is "Nonet" when no network is connected and "Error" when the request fails.
 */
public class SigninActivity extends AsyncTask<String, Void, String> {

    public String webresult = "";
    private Context context;
    private String url;
    private String data;

    /**
     * Every caller passes 1 for flag: the data is always sent as a POST body.
     */
    public SigninActivity(Context context, int flag, String url, String data) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.data = data;
    }

    @Override
    protected String doInBackground(String... arg0) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null || !net.isConnected()) {
            return "Nonet";
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Error";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            return "Error";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        webresult = result;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }
}

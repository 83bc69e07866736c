package in.co.evmetra.classteacher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the portal: POSTs the form-encoded data to the url off the main thread, keeps the
 * reply in webresult and then sends the local broadcast that the visible screen handles. A screen
 * listens only while resumed, so a reply that comes while the asking screen is paused is sent again
 * once it has resumed. webresult is "Nonet" when no network is connected and "Error" when the
 * request fails.
 */
public class SigninActivity extends AsyncTask<String, Void, String> {

    public String webresult = "";
    private Context context;
    private Activity screen;
    private String url;
    private String data;

    /**
     * Every caller passes 1 for flag: the data is always sent as a POST body.
     */
    public SigninActivity(Context context, int flag, String url, String data) {
        this.context = context.getApplicationContext();
        this.screen = (Activity) context;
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
        if (!broadcast() && !screen.isFinishing()) {
            // No screen listens: the one that asked is paused. It gets the reply when it resumes,
            // just after its onResume has registered its receiver again.
            final Application app = (Application) context;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    if (activity == screen) {
                        app.unregisterActivityLifecycleCallbacks(this);
                        new Handler().post(new Runnable() {
                            public void run() {
                                broadcast();
                            }
                        });
                    }
                }
                public void onActivityDestroyed(Activity activity) {
                    if (activity == screen) app.unregisterActivityLifecycleCallbacks(this);
                }
                public void onActivityCreated(Activity activity, Bundle state) {}
                public void onActivityStarted(Activity activity) {}
                public void onActivityPaused(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            });
        }
    }

    /** True when a screen's receiver took the reply. */
    private boolean broadcast() {
        return LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }
}

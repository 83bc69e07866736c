/*
 * Shows a student's profile as labelled text rows, plus a photo when the reply names one. onCreate
 * reads UNAME, SCODE and SNAME from the default preferences, posts rno=<uname> to get_profile.php
 * on the SCODE host through a SigninActivity task, and shows a blocking progress dialog. The reply
 * is read from that task's webresult field only when a local broadcast with the custom action
 * arrives, and the receiver is registered only between onResume and onPause. A successful JSON
 * reply fills array_list, which backs the list adapter, and may start DownloadImageTask to load
 * the photo into the image view.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class profile extends ActionBarActivity {

    /**
     * Backing rows for the list adapter. Rows are only ever appended, so the adapter has to be
     * told about changes after each fill.
     */
    ArrayList<String> array_list = new ArrayList<String>();
    private String uname;
    private String s_code;
    private BroadcastReceiver receiver;
    private ProgressDialog progressDialog;

    /**
     * The receiver treats webresult values Nonet, Error and NO as status markers and parses any
     * other value as JSON.
     */
    private SigninActivity mysign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        uname=sharedPreferences.getString("UNAME", "");
        s_code=sharedPreferences.getString("SCODE","");

        final ListView lv1 = (ListView) findViewById(R.id.pro_list);
        // The adapter wraps array_list itself, so rows added later in the receiver appear once
        // notifyDataSetChanged is called.
        final ArrayAdapter myadapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,array_list);

        lv1.setAdapter(myadapter);
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        String sname=sharedPreferences.getString("SNAME","");
        setTitle(getTitle()+" ("+sname+")");
        String data="";
        try {
            // Builds the form-encoded body; for example, a UNAME of "12 34" becomes rno=12+34. If
            // encoding throws, the empty catch leaves data as "".
            data = URLEncoder.encode("rno", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8");
        }catch (Exception e){}

        // The two strings passed to execute are fixed; the posted body is the data built above.
        mysign =new SigninActivity(this,1,"https://"+s_code+".portal.example/get_profile.php",data);
        mysign.execute("username", "password");

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait while getting Data ...");
        // The dialog stays up until the receiver dismisses it, whatever the outcome.
        progressDialog.show();

        // Created after the request has started. This works because the receiver is registered
        // only in onResume, which runs after onCreate returns, so mysign and progressDialog are
        // set before it can fire.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismissed first, so every branch below closes the dialog.
                progressDialog.dismiss();
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context,"Internet Connection Not Available ! \n Can not Login !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    Toast.makeText(getApplication(),"Connection Error !", Toast.LENGTH_SHORT).show();
                }
                else if (mysign.webresult.equals("NO")){
                    Toast.makeText(getApplication(),"Data not Available", Toast.LENGTH_SHORT).show();

                }
                else{
                    try {
                        JSONObject jsonObject = new JSONObject(mysign.webresult);
                        // Expects a top-level object with a "result" array. A missing key or field
                        // throws JSONException, which is swallowed and leaves any rows already
                        // added.
                        JSONArray peoples = jsonObject.getJSONArray("result");
                        /////////////////// Iterating JSON Array/////////////////////////
                        for (int i = 0; i < peoples.length(); i++) {
                            //Store each object in JSON Array in JSON Object
                            JSONObject c = peoples.getJSONObject(i);
                            // Eleven rows are added for each array element, so two objects give 22
                            // rows. Each block starts with the same registration number, taken
                            // from preferences rather than the reply.
                            array_list.add("Regn No.      : "+uname);
                            array_list.add("Student Name  : "+c.getString("name"));
                            array_list.add("Father Name   : "+c.getString("fname"));
                            array_list.add("Mother Name   : "+c.getString("mname"));
                            array_list.add("Gender        : "+c.getString("gender"));
                            array_list.add("Class         : "+c.getString("sclass"));
                            array_list.add("Section       : "+c.getString("ssection"));
                            array_list.add("Date of Birth : "+c.getString("sdob"));
                            array_list.add("Contact No. 1 : "+c.getString("contact1"));
                            array_list.add("Contact No. 2 : "+c.getString("contact2"));
                            array_list.add("Address       : "+c.getString("addr"));
                            // photop is a path relative to the SCODE host; an empty value skips
                            // the download.
                            if(!(c.getString("photop").equals("")))
                            {
                                new DownloadImageTask((ImageView) findViewById(R.id.imageView))
                                        .execute("https://"+s_code+".portal.example/"+c.getString("photop"));
                            }
                        }

                    } catch (JSONException e) {
                    }
                    // Runs even after a JSON failure, so any partial rows are shown.
                    myadapter.notifyDataSetChanged();

                }

            }
        };

    }
    @Override
    protected void onResume(){
        super.onResume();
        // Broadcasts sent while the activity is paused are not delivered, because the receiver is
        // unregistered in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }
    @Override
    protected void onPause(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();

    }

    /**
     * Fetches a bitmap from a URL off the main thread and places it in the given ImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in1 = new URL(urldisplay).openStream();
                // decodeStream returns null for data it cannot decode, and any exception also
                // leaves mIcon11 null. In both cases onPostExecute sets a null bitmap, which
                // clears the image.
                mIcon11 = BitmapFactory.decodeStream(in1);
                in1.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread, so touching the view here is allowed.
            bmImage.setImageBitmap(result);
        }
    }

}

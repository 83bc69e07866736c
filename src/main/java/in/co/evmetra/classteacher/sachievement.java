/*
 * Lists a student's achievements. onCreate builds a broadcast receiver, reads UNAME, SNAME and
 * SCODE from the default preferences, posts regno=<uname> to get_achi.php on the SCODE host
 * through a SigninActivity task, and shows a progress dialog. When a local broadcast with the
 * custom action arrives while the activity is resumed, the receiver reads the task's webresult,
 * appends rows to results, builds a fresh calAdapter over that list and scrolls to its end. Error
 * and NO each add three fixed message rows, Nonet only shows a toast, and any other value is
 * parsed as JSON.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sachievement extends ActionBarActivity {


    private ProgressDialog progressDialog;
    private String s_code;
    private SigninActivity mysign;
    private BroadcastReceiver receiver;

    /**
     * Accumulates rows across broadcasts and is never cleared, so a second broadcast appends to
     * the rows already shown.
     */
    private ArrayList<String> results = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_holiday);

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismissed before branching, so every outcome closes the dialog.
                progressDialog.dismiss();
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Fetch Details !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    results.add("Error");
                    results.add(" Connecting to Server");
                    results.add("Please Try Again");
                }
                else if (mysign.webresult.equals("NO")){
                    results.add("Currently ");
                    results.add(" No Data Available");
                    results.add("Please Try Again");

                }
                else{
                    try {
                        JSONObject jsonObject = new JSONObject(mysign.webresult);
                        // Each element supplies adate and achie. A missing key throws
                        // JSONException, which is swallowed and keeps the rows added so far.
                        JSONArray peoples = jsonObject.getJSONArray("achiev");

                        /////////////////// Iterating JSON Array/////////////////////////
                        for (int i = 0; i < peoples.length(); i++) {
                            //Store each object in JSON Array in JSON Object
                            JSONObject c = peoples.getJSONObject(i);

                            // Three rows per entry: date line, blank spacer, then the text. Two
                            // entries give six rows.
                            results.add("@ "+c.getString("adate"));

                            results.add("");
                            results.add(c.getString("achie"));
                        }
                    }catch (JSONException e) {
                    }
                }

                final ListView lv1 = (ListView) findViewById(R.id.holi_list);
                // A new adapter is built on every broadcast, but over the same results list, so it
                // also shows earlier rows.
                final calAdapter myadapter = new calAdapter(context, results);
                lv1.setAdapter(myadapter);
                // Selects the last row; with six rows that is index 5. In the Nonet case no rows
                // are added, so the count may be zero.
                lv1.setSelection(myadapter.getCount() - 1);
                lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        lv1.getItemAtPosition(position);
                    }
                });

            }
        };

        // These preferences are read after the receiver is created. The receiver uses mysign and
        // progressDialog only when it runs, after onResume has registered it, so both are set by
        // then.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uname=sharedPreferences.getString("UNAME", "");
        String sname=sharedPreferences.getString("SNAME","");
        s_code=sharedPreferences.getString("SCODE","");

        setTitle(getTitle()+" ("+sname+")");

        String data="";
        try {
            // Form body, e.g. a UNAME of "12 34" becomes regno=12+34. If encoding throws, data
            // stays "".
            data = URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8") ;
        }catch (Exception e){}

        mysign =new SigninActivity(this,1,"https://"+s_code+".portal.example/get_achi.php",data);
        mysign.execute("aaa", "bbb");

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Registration is tied to the resumed state, so replies broadcast while paused are not
        // seen here.
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }
    @Override
    protected void onPause(){
        // Unregisters before super.onPause, pairing with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();

    }

}

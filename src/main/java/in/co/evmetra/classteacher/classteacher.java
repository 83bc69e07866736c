/*
 * Activity for marking one day's attendance of a class and section. It shows today's date, fetches
 * the student list, lets the user tick rows, then sends the regno values of the ticked rows. The
 * req field separates the two calls, 0 for loading and 1 for submission, and the shared receiver
 * reads mysign.webresult accordingly; it is active only between onResume and onPause. On a Sunday
 * no request is sent and the submit button is disabled; Holiday and Done replies, and a successful
 * submit, also disable it. results and regnos are filled in the same loop, so row i and
 * regnos.get(i) refer to the same student.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class classteacher extends ActionBarActivity {

    /**
     * 0 while the student list is loading, 1 after submitatt sends the ticks.
     */
    private int req;
    private SigninActivity mysign;

    private String clas;
    private String sect;
    private ProgressDialog progressDialog;
    private BroadcastReceiver receiver;
    /**
     * Flat list in the adapter's three-strings-per-row layout.
     */
    private ArrayList<String> results=new ArrayList<String>();
    /**
     * One regno per row, in row order.
     */
    ArrayList<String> regnos=new ArrayList<String>();
    private String s_code;
    private ListView lv1;
    private classTeacherAdapter myadapter;
    private Button sbutton;
    private TextView tdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_teacher);
        Bundle extras = getIntent().getExtras();
        clas = extras.getString("clas").toUpperCase();
        sect = extras.getString("sect").toUpperCase();

        setTitle(getTitle()+" ("+clas+" - "+sect+")");

        lv1 = (ListView) findViewById(R.id.stlist);
        sbutton = (Button) findViewById(R.id.button5);
        // Placeholder adapter over the still-empty list; it is replaced once data arrives.
        myadapter = new classTeacherAdapter(this, results);
        tdate = (TextView) findViewById(R.id.textView);
        Date d=new Date();
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        tdate.setText("Dated : "+dateFormat.format(d));


        // Date.getDay gives 0 for Sunday through 6 for Saturday; only the Sunday check below uses
        // it.
        int wday = d.getDay();
        receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressDialog.dismiss();
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context,"Internet Connection Not Available ! \n Can not Fetch Data !",Toast.LENGTH_SHORT).show();
                } else {
                    if (!mysign.webresult.equals("Error")) {
                        if (!mysign.webresult.equals("NO")) {
                            // A load reply may be one of two plain markers instead of JSON; either
                            // one stops marking for the day.
                            if (req==0) {
                                if (mysign.webresult.equals("Holiday")) {
                                    Toast.makeText(context, "Can Not Mark Attendance for Holiday !", Toast.LENGTH_SHORT).show();
                                    sbutton.setEnabled(false);
                                    return;
                                }
                                if (mysign.webresult.equals("Done")) {
                                    Toast.makeText(context, "Today's Attendance Already Marked !", Toast.LENGTH_SHORT).show();
                                    sbutton.setEnabled(false);
                                    return;
                                }
                                try {
                                    JSONObject jsonRootObject = new JSONObject(mysign.webresult);
                                    JSONArray jsonArray = jsonRootObject.getJSONArray("result");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject c = jsonArray.getJSONObject(i);
                                        // Three entries per student keep the adapter's indexing:
                                        // the name, a father-and-contact line, then the photo
                                        // path.
                                        results.add(c.getString("name"));
                                        results.add("Father : " + c.getString("fname") + "\nContact No. :" + c.getString("contact1"));
                                        results.add(c.getString("photop"));
                                        regnos.add(c.getString("regno"));
                                    }
                                    // A fresh adapter over the filled list. submitatt reads ticks
                                    // from this instance, so it must be the one set on the
                                    // ListView.
                                    myadapter = new classTeacherAdapter(context, results);
                                    lv1.setAdapter(myadapter);
                                    myadapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                }
                            } else {
                                // Any reply to req 1 that passed the marker checks counts as
                                // success, and the button is disabled so it cannot be submitted
                                // twice.
                                Toast.makeText(context,"Attendance Marked Success !",Toast.LENGTH_LONG).show();
                                sbutton.setEnabled(false);
                            }
                        } else {
                            Toast.makeText(context, "No Data Available !", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context,"Error Connecting Server !",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        s_code = prefs.getString("SCODE", "");

        //Sunday
        if (wday == 0) {
            Toast.makeText(this, "Can Not Mark Attendance for Sunday !", Toast.LENGTH_LONG).show();
            sbutton.setEnabled(false);
            return;
        }

        req=0;
        String fname="get_c_stud.php";
        String data="";
        try {
            data = URLEncoder.encode("clas", "UTF-8") + "=" + URLEncoder.encode(clas, "UTF-8");
            data += "&" + URLEncoder.encode("sect", "UTF-8") + "=" + URLEncoder.encode(sect, "UTF-8");

        } catch (Exception e) { }

        // Loads the class list from get_c_stud.php on the host built from s_code.
        mysign = new SigninActivity(this, 1, "https://" + s_code + ".campus-portal.example/" + fname, data);
        mysign.execute("aaa", "bbb");

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT")
        );

    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Walks regnos by index and appends the regno of each checked row followed by a comma.
     * Example: regnos R1, R2 and R3 with rows 0 and 2 ticked give 'R1,R3,'; with no ticks an empty
     * string is still sent.
     */
    public void submitatt (View v) {
        String regno="";
        for (int i=0;i<regnos.size();i++) {
            if (myadapter.getitemChecked().get(i,false)) {
                regno+=regnos.get(i)+",";
            }
        }

        String data="";
        // Set before execute so the receiver takes the submission branch.
        req=1;

        try {
            data = URLEncoder.encode("clas", "UTF-8") + "=" + URLEncoder.encode(clas, "UTF-8");
            data += "&" + URLEncoder.encode("sect", "UTF-8") + "=" + URLEncoder.encode(sect, "UTF-8");
            data += "&" + URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(regno, "UTF-8");

        } catch (Exception e) { }

        // Posts clas, sect and the joined regno string to c_absent.php.
        mysign = new SigninActivity(this, 1, "https://" + s_code + ".campus-portal.example/c_absent.php", data);
        mysign.execute("aaa", "bbb");

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

    }


}

/*
 * Shows a calendar of the signed-in user's absent days and holidays fetched from the school
 * server. onCreate reads the school code, UNAME and SNAME from preferences, posts UNAME as regno
 * to get_absent.php and shows a progress dialog. The broadcast receiver, registered only between
 * onResume and onPause, parses the reply into two date sets. It passes them to
 * CalendarView.updateCalendar and installs a long-press handler that shows the pressed date.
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
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class mycal extends AppCompatActivity {

    /**
     * Looked up again inside the receiver each time a reply arrives.
     */
    private CalendarView cv;
    private BroadcastReceiver receiver;
    private String s_code;
    private SigninActivity mysign;
    private ProgressDialog progressDialog;

    private ArrayList<String> results = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mycal);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        s_code = sharedPreferences.getString("SCODE", "");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The sets are built fresh for each reply. Every branch, including sentinel
                // replies and parse failures, falls through to updateCalendar, so a failed fetch
                // still updates the calendar with empty sets.
                HashSet<Date> events = new HashSet<>();
                HashSet<Date> events1 = new HashSet<>();
                String strDate;
                // Dates arrive as two-digit day, two-digit month and four-digit year separated by
                // hyphens.
                SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
                progressDialog.dismiss();
                if(mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Fetch Attendance Data !", Toast.LENGTH_SHORT).show();
                } else {
                    if(mysign.webresult.equals("Error")){
                        Toast.makeText(context, "Error Connecting Server !", Toast.LENGTH_LONG).show();
                    } else {
                        if(mysign.webresult.equals("NO")){
                            Toast.makeText(context, "Currently No Data Available !",  Toast.LENGTH_LONG).show();
                        } else {
                            try {
                                JSONObject jsonObj = new JSONObject(mysign.webresult);
                                // getJSONArray throws if either key is missing. Any parse error
                                // ends both loops at that point and keeps only the dates already
                                // added.
                                JSONArray peoples = jsonObj.getJSONArray("absent");
                                JSONArray hday = jsonObj.getJSONArray("holiday");

                                for (int i = 0; i < peoples.length(); i++) {
                                    JSONObject c = peoples.getJSONObject(i);
                                    strDate = c.getString("abs");
                                    Date date = fmt.parse(strDate);
                                    events.add(date);
                                }
                                for (int i = 0; i < hday.length(); i++) {
                                    JSONObject c = hday.getJSONObject(i);
                                    // Holiday dates are read from the "hname" field and must use
                                    // the same format as absent dates.
                                    strDate = c.getString("hname");
                                    Date date = fmt.parse(strDate);
                                    events1.add(date);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                cv = (CalendarView)findViewById(R.id.calendar_view);
                cv.updateCalendar(events,events1);
                cv.setEventHandler(new CalendarView.EventHandler() {
                    @Override
                    public void onDayLongPress(Date date) {
                        // The long-pressed date is shown in the device's default date format.
                        DateFormat df = SimpleDateFormat.getDateInstance();
                        Toast.makeText(mycal.this, df.format(date), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        String uname = sharedPreferences.getString("UNAME", "");
        String sname = sharedPreferences.getString("SNAME", "");
        // The school name from preferences is appended to the title in parentheses.
        setTitle(getTitle() + " ("+sname+")");
        String data = "";
        try{
            // The stored UNAME is sent as regno to pick whose absences are returned.
            data = URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8");
        }catch(Exception e){}


        mysign = new SigninActivity(this, 1, "https://"+s_code+".campusportal.example/get_absent.php", data);
        mysign.execute("aaa", "bbb");
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }


    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));

    }

    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

}

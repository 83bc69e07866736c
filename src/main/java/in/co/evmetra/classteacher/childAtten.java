/*
 * Lists the students of a class and section and opens per-student screens. onCreate reads class
 * and section from the intent, binds the spinner to results2 and at once requests the student list
 * from the host named by the stored school code. The receiver refills results2 from the JSON
 * reply, behind a "Select Student" placeholder. Each show* handler first checks that a real
 * student is selected. It then splits the entry at ":" into name and identifier, stores them under
 * STUDENTNAME and USERNAME in the default shared preferences, and starts its screen, some with
 * extras that name server scripts.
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
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class childAtten extends ActionBarActivity {

    private ProgressDialog progressDialog;
    private SigninActivity mysign;
    private BroadcastReceiver receiver;
    String s_code;
    private Spinner student;
    private String clas;
    private String sect;
    private int req;
    /**
     * Spinner position of the chosen student. 0 is the placeholder, and every show* handler
     * refuses it.
     */
    private int stctr;
    /**
     * Backing list of the spinner's adapter. After a reply is loaded, index 0 is the placeholder,
     * so JSON entry i sits at spinner position i+1.
     */
    private ArrayList<String> results2 = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_atten);
        student = (Spinner) findViewById(R.id.student);

        Bundle extras = getIntent().getExtras();
        // Both extras must be present. The upper-cased values appear in the title and are sent
        // with the student request.
        clas = extras.getString("clas").toUpperCase();
        sect = extras.getString("sect").toUpperCase();
        setTitle(getTitle() + " (" + clas + " - " + sect + ")");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        s_code = sharedPreferences.getString(QuickstartPreferences.SCODE, "");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismisses the dialog shown at the end of onCreate, whatever the reply.
                progressDialog.dismiss();
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Fetch Data !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    Toast.makeText(context, "Internet Connection Error ! \n Can not Fetch Data !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("NO")) {
                    Toast.makeText(context, "Data Not Available ! \n Please Try Later !", Toast.LENGTH_SHORT).show();
                }  else {
                    try {
                        JSONObject jsonObj = new JSONObject(mysign.webresult);
                        // Expects {"result":[{"student":"..."}, ...]}. Each student string is
                        // later split at ":" by the show* handlers.
                        JSONArray peoples = jsonObj.getJSONArray("result");
                        // Cleared before refilling, so a second reply replaces the list instead of
                        // adding duplicates.
                        results2.clear();
                        results2.add("Select Student");
                        for (int i = 0; i < peoples.length(); i++) {
                            JSONObject c = peoples.getJSONObject(i);
                            results2.add(c.getString("student"));
                        }
                        ((ArrayAdapter<String>) student.getAdapter()).notifyDataSetChanged();
                        student.setSelection(0);
                    } catch (JSONException e) {
                    }
                }

            }
        };

        // Bound before any reply arrives, so the spinner starts empty until the receiver fills
        // results2.
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, results2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        student.setAdapter(dataAdapter2);
        student.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stctr = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String data = "";
        try {
            // Example: class "X" and section "A" give sclass=X&ssection=A.
            data = URLEncoder.encode("sclass", "UTF-8") + "=" + URLEncoder.encode(clas, "UTF-8");
            data += "&" + URLEncoder.encode("ssection", "UTF-8") + "=" + URLEncoder.encode(sect, "UTF-8");
        } catch (Exception e) {
        }
        req = 2;
        // The host is the stored school code, a dot and the shared domain. The fetch starts as
        // soon as the screen is created.
        mysign = new SigninActivity(this, 1, "https://" + s_code + "."+QuickstartPreferences.url_name+"get_students.php", data);
        mysign.execute("aaa", "bbb");
        // Stored in the field so the receiver can dismiss it once the list arrives.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The receiver handles replies only while the screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    /**
     * Example: entry "ABC : 17" splits into "ABC " and " 17", trimmed to STUDENTNAME "ABC" and
     * USERNAME "17". Each entry needs at least one ":" for results[1] to exist.
     */
    public void showatten(View view)
    {
        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            // No extras are added here; the chosen student reaches the next screen only through
            // the two preference keys written below.
            Intent intent = new Intent(this, mycal.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // apply updates the in-memory preferences at once, so both keys hold the new student
            // before startActivity runs.
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            startActivity(intent);
        }
    }
    /**
     * Same selection check and preference writes as showatten, then opens profile.
     */
    public void showprofile(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, profile.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            startActivity(intent);
        }
    }
    /**
     * Same steps as showatten, then opens svehicle.
     */
    public void showtrans(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, svehicle.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            startActivity(intent);
        }
    }
    /**
     * Same steps as showatten, then opens sachievement.
     */
    public void showachi(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, sachievement.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            startActivity(intent);
        }
    }
    /**
     * Same steps as showatten, then opens scomplaint.
     */
    public void showcomp(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, scomplaint.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            startActivity(intent);
        }
    }    public void showclasstest(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {

            Intent intent = new Intent(this, studentdetailsnew.class);
            String str = results2.get(stctr);

            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            // For the class test, phpfile and phpfile1 both name get_classtestresult.php, with
            // title "Class Rank" and type "1".
            intent.putExtra("phpfile", "get_classtestresult.php");
            intent.putExtra("title", "Class Rank");
            intent.putExtra("type", "1");
            intent.putExtra("phpfile1", "get_classtestresult.php");
            startActivity(intent);
        }
    }  public void showclassrank(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, studentdetailsnew.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            // Differs from showclasstest only in phpfile, which names get_studentsubjectrank.php.
            // Title, type and phpfile1 are the same.
            intent.putExtra("phpfile", "get_studentsubjectrank.php");
            intent.putExtra("title", "Class Rank");
            intent.putExtra("type", "1");
            intent.putExtra("phpfile1", "get_classtestresult.php");
            startActivity(intent);
        }
    }
    public void showpayment(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, studentdetailsnew.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            // The fee screens use type "2", pairing a fee script in phpfile with a payment-history
            // script in phpfile1.
            intent.putExtra("phpfile", "app_getstudentfee.php");
            intent.putExtra("title", "School Fee");
            intent.putExtra("type", "2");
            intent.putExtra("phpfile1", "app_getpayhistory.php");
            startActivity(intent);
        }
    }

    public void showtpayment(View view)
    {

        if (stctr == 0) {
            Toast.makeText(getApplication(), "Please Select The Student", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, studentdetailsnew.class);
            String str = results2.get(stctr);
            String[] results = str.split(":");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPreferences.edit().putString(QuickstartPreferences.STUDENTNAME, results[0].trim()).apply();
            sharedPreferences.edit().putString(QuickstartPreferences.USERNAME, results[1].trim()).apply();
            // Same as showpayment but with the transport-fee and transport-history scripts and the
            // title "Transport Fee".
            intent.putExtra("phpfile", "app_getstudenttfee.php");
            intent.putExtra("title", "Transport Fee");
            intent.putExtra("type", "2");
            intent.putExtra("phpfile1", "app_gettpayhistory.php");
            startActivity(intent);
        }
    }

}

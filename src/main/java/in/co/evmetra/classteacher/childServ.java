/*
 * Activity that loads the students of one class and section into a spinner, then acts on the
 * selected student: it can add a complaint or an achievement, show the stored pass value, or open
 * the photo upload screen. Each server call builds a URL-encoded form body, creates a new
 * SigninActivity with it, executes it and shows a progress dialog. The req field records which
 * call is in flight: 2 for the student list, 3 for a complaint and 4 for an achievement. One local
 * broadcast receiver, registered only between onResume and onPause, dismisses the dialog and reads
 * mysign.webresult according to req. Every action handler first checks stctr, the spinner
 * position, where 0 is the prompt row.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class childServ extends ActionBarActivity {

    /**
     * Tag of the request in flight, set before each execute so the receiver knows how to read the
     * reply: 2, 3 or 4.
     */
    private int req;
    /**
     * Replaced on every request, so the receiver always reads webresult from the most recently
     * created instance.
     */
    private SigninActivity mysign;

    private String clas;
    private String sect;
    private String uname;
    /**
     * Read from the SCODE preference and used as the first label of every request host name.
     */
    String s_code;
    private Spinner student;
    private BroadcastReceiver receiver;
    /**
     * Spinner position of the chosen student; 0 is the "Select Student" row, so real students
     * start at 1.
     */
    private int stctr;
    private ProgressDialog progressDialog;
    /**
     * Backing list of the spinner adapter. The handlers split each entry on ':', showing part 0 as
     * the name and sending part 1 as regno.
     */
    private ArrayList<String> results2=new ArrayList<String>();
    /**
     * The 'pass' value of each student in reply order, one index behind results2 because results2
     * starts with the prompt row.
     */
    private ArrayList<String> password=new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_serv);
        Bundle extras = getIntent().getExtras();
        // The extras must carry clas and sect; both are upper-cased before use in the title and in
        // the request bodies.
        clas = extras.getString("clas").toUpperCase();
        sect = extras.getString("sect").toUpperCase();

        setTitle(getTitle()+" ("+clas+" - "+sect+")");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        uname = prefs.getString("AUSER","");
        s_code = prefs.getString("SCODE","");

        student= (Spinner) findViewById(R.id.student);

        // Treats each broadcast on the custom action as the end of the current request and reads
        // the reply left in mysign.webresult.
        receiver= new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dismissed first, so the dialog closes whatever the outcome.
                progressDialog.dismiss();
                // The markers Nonet, Error and NO are checked in that order before any JSON
                // parsing; any other reply is parsed as JSON.
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context,"Internet Connection Not Available ! \n Can not Fetch / Put  Data !",Toast.LENGTH_SHORT).show();
                } else {
                    if (!mysign.webresult.equals("Error")) {
                        if (!mysign.webresult.equals("NO")) {
                            try {
                                // Only the student-list reply resets the spinner data, and it
                                // keeps the prompt as entry 0.
                                if (req==2) {
                                    results2.clear();
                                    results2.add("Select Student");
                                }

                                // For tags 3 and 4 the success toast appears before parsing; the
                                // reply is still parsed, but the loop stores nothing for these
                                // tags.
                                if (req==3) {
                                    Toast.makeText(context,"Complaint Added Successfully !",Toast.LENGTH_SHORT).show();
                                }

                                if (req==4) {
                                    Toast.makeText(context,"Achievement Added Successfully !",Toast.LENGTH_SHORT).show();
                                }

                                // Expects an object holding a 'result' array of student objects.
                                JSONObject jsonRootObject = new JSONObject(mysign.webresult);
                                JSONArray jsonArray = jsonRootObject.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject c = jsonArray.getJSONObject(i);
                                    if (req==2) {
                                        results2.add(c.getString("student"));
                                        password.add(c.getString("pass"));
                                    }
                                }
                                if (req==2) {
                                    ((ArrayAdapter<String>) student.getAdapter()).notifyDataSetChanged();
                                    student.setSelection(0);
                                }
                            } catch (JSONException e) { }
                        } else {
                            Toast.makeText(context, "Data Not Available ! \n Please Try Later !", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context,"Internet Connection Error ! \n Can not Fetch / Put  Data !",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // Creating adapter for the student spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, results2);

        // Drop down layout style - list view with radio button
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        student.setAdapter(dataAdapter2);
        // Only records the position; the action buttons read it later.
        student.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stctr=position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String data="";
        try {
            // encode declares a checked exception for the charset name, hence the surrounding try.
            data = URLEncoder.encode("sclass", "UTF-8") + "=" + URLEncoder.encode(clas, "UTF-8");
            data += "&" + URLEncoder.encode("ssection", "UTF-8") + "=" + URLEncoder.encode(sect, "UTF-8");

        } catch (Exception e) {
        }

        // Set before execute so the reply is routed to the student-list branch.
        req=2;
        String fname = "get_students.php";
        // Requests get_students.php on the host built from s_code, with the class and section
        // body.
        mysign = new SigninActivity(this, 1, "https://" + s_code + ".campus-portal.example/" + fname, data);
        mysign.execute("aaa", "bbb");

        // Created after execute; the receiver dismisses it when the reply arrives.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replies that arrive while the activity is paused are not handled, because the receiver
        // is registered only here.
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
     * Adds a complaint: checks that a student is chosen, asks for the text in a dialog, then posts
     * regno, the text and uname to add_comp_app.php with req set to 3.
     */
    public void showcmp(View view) {
        if (stctr==0) {
            Toast.makeText(getApplication(),"Please Select The Student",Toast.LENGTH_LONG).show();
            return;
        }

        // Example: the entry 'RAVI : 1042' gives 'RAVI ' and ' 1042', which are trimmed to 'RAVI'
        // for the message and '1042' for regno.
        final String[] results= results2.get(stctr).split(":");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText txtComp = new EditText(this);
        txtComp.setHint("Enter Complaint Here");

        alert.setTitle("Add Complaint");
        alert.setMessage("Enter the Complaint for Student : "+results[0].trim());
        alert.setView(txtComp);
        alert.setPositiveButton("Add Complaint", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String comp = txtComp.getText().toString();
                // Empty text only shows a toast; the dialog still closes, since the positive
                // button dismisses it.
                if (comp.isEmpty()) {
                    Toast.makeText(getApplication(),"Blank Not Allowed !",Toast.LENGTH_LONG).show();
                } else {
                    req=3;
                    String data = "";
                    try {
                        data = URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(results[1].trim(), "UTF-8");
                        // The complaint text goes under the same achi key the achievement form
                        // uses; only the endpoint tells the two apart.
                        data += "&" + URLEncoder.encode("achi", "UTF-8") + "=" + URLEncoder.encode(comp, "UTF-8");
                        data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8");
                    } catch(Exception e) {}

                    // childServ.this is needed because inside the listener 'this' is the click
                    // listener.
                    mysign = new SigninActivity(childServ.this, 1, "https://" + s_code + ".campus-portal.example/add_comp_app.php", data);
                    mysign.execute("aaa", "bbb");

                    progressDialog = new ProgressDialog(childServ.this, ProgressDialog.THEME_TRADITIONAL);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    /**
     * Same flow as showcmp, but it posts to add_achi_app.php with req set to 4, which makes the
     * receiver show the achievement toast.
     */
    public void showach(View view) {
        if (stctr==0) {
            Toast.makeText(getApplication(),"Please Select The Student",Toast.LENGTH_LONG).show();
            return;
        }
        final String[] results= results2.get(stctr).split(":");
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText txtAchi = new EditText(this);
        txtAchi.setHint("Enter Achievement Here");

        alert.setTitle("Add Achievement");
        alert.setMessage("Enter the Achievement for Student : "+results[0].trim());
        alert.setView(txtAchi);
        alert.setPositiveButton("Add Achievement", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String achi = txtAchi.getText().toString();
                if (achi.isEmpty()) {
                    Toast.makeText(getApplication(),"Blank Not Allowed !",Toast.LENGTH_LONG).show();
                } else {
                    // Tag 4 selects the achievement toast in the receiver.
                    req=4;
                    String data = "";
                    try {
                        data = URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(results[1].trim(), "UTF-8");
                        data += "&" + URLEncoder.encode("achi", "UTF-8") + "=" + URLEncoder.encode(achi, "UTF-8");
                        data += "&" + URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(uname, "UTF-8");
                    } catch(Exception e) {}

                    mysign = new SigninActivity(childServ.this, 1, "https://" + s_code + ".campus-portal.example/add_achi_app.php", data);
                    mysign.execute("aaa", "bbb");

                    progressDialog = new ProgressDialog(childServ.this, ProgressDialog.THEME_TRADITIONAL);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }



    /**
     * Shows the pass value of the selected student. stctr-1 maps the spinner position to the
     * password index; for example, position 3 reads password.get(2).
     */
    public void showdetail(View view) {
        if (stctr==0) {
            Toast.makeText(getApplication(),"Please Select The Student",Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Password for Selected Student");
        alert.setMessage(password.get(stctr-1));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Opens uploadPhoto and passes it the trimmed part 1 of the selected entry as the regno extra.
     */
    public void uploadphoto(View v) {
        if (stctr==0) {
            Toast.makeText(getApplication(),"Please Select The Student",Toast.LENGTH_LONG).show();
            return;
        }
        final String[] results = results2.get(stctr).split(":");
        Intent nintent = new Intent(this,uploadPhoto.class);
        nintent.putExtra("regno",results[1].trim());
        startActivity(nintent);
    }
}

/*
 * Signs a teacher in. onCreate enables or disables the login button based on runtime permissions,
 * fills the institute spinner and builds a broadcast receiver. The button runs goToSecondActivity,
 * which checks the fields, sends a URL-encoded user name and password to a host named after the
 * chosen institute's code, and shows a progress dialog. The receiver listens only between onResume
 * and onPause. It dismisses that dialog and reads mysign.webresult: three fixed replies give error
 * toasts, and any other reply stores the code and user name, then is parsed as JSON to pick the
 * next control panel. The click path writes mysign, progressDialog, s_code and suname, and the
 * receiver reads them later.
 */
package in.co.evmetra.classteacher;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    Context mContext = this;
    Button button;

    /**
     * schoolnames and schoolcode are parallel arrays indexed by spinner position. Position 0 is
     * the "Select Institute" placeholder with an empty code, position 1 maps to "GRACE" and
     * position 2 to "SNGI".
     */
    String[] schoolnames = {"Select Institute", "School", "College"};
    String[] schoolcode = {"", "GRACE", "SNGI"};
    /**
     * Last selected spinner position. 0 means no institute is chosen, and goToSecondActivity
     * refuses to continue.
     */
    private int sitem = 0;
    private Spinner spinner;

    /**
     * On API 23 and above these are requested together, and the login button stays disabled until
     * every one is reported granted.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private EditText scode;
    private ProgressDialog progressDialog;
    private SigninActivity mysign;
    private BroadcastReceiver receiver;
    private EditText clas;
    private EditText uname;
    private String sclas;
    private String suname;
    private String password;
    private String s_code;
    private EditText pword;

    public static final String MainPP_SP = "MainPP_data";
    /**
     * Request code checked in onRequestPermissionsResult. A result with any other code skips the
     * per-permission check.
     */
    private static final int REQUEST = 112;
    public static final int R_PERM = 2822;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        button = (Button) findViewById(R.id.button);


        // Below API 23 permissions are granted at install, so the button is enabled straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(mContext, PERMISSIONS)) {
                button.setEnabled(false);
                ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST);
            } else {
                button.setEnabled(true);
            }
        } else {
            button.setEnabled(true);
        }


        spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, schoolnames);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field rather than read at click time; goToSecondActivity uses it as
                // the index into schoolcode.
                sitem = position;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                sitem = 0;
            }
        });


         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // progressDialog and mysign are set by goToSecondActivity, which must have run
                // before this broadcast is handled.
                progressDialog.dismiss();
                // The fixed replies "Nonet", "Error" and "NO" are checked before any JSON parsing.
                // Any other text is treated as a successful sign-in body.
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Login !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    Toast.makeText(getApplication(), "Connection Error !" + mysign.webresult, Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("NO")) {
                    Toast.makeText(getApplication(), "Please Check User Name and Password !", Toast.LENGTH_SHORT).show();
                } else {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Stored before parsing, so later screens can build the institute host from
                    // SCODE and send the signed-in user name (AUSER) with what the teacher adds.
                    sharedPreferences.edit().putString(QuickstartPreferences.SCODE, s_code).putString(QuickstartPreferences.AUSER, suname).apply();
                    try {
                        JSONObject jsonObj = new JSONObject(mysign.webresult);

                        Intent nintent;
                        // A "class" value of "NA" opens controlPanel1, and any other value opens
                        // controlPanel. For example, {"class":"X","section":"A"} opens
                        // controlPanel with clas "X" and sect "A".
                        if (jsonObj.getString("class").equals("NA")) {
                            nintent = new Intent(context, controlPanel1.class);
                        } else {
                            nintent = new Intent(context, controlPanel.class);
                        }
                        nintent.putExtra("clas", jsonObj.getString("class"));
                        nintent.putExtra("sect", jsonObj.getString("section"));
                        // The user name is forwarded as staff_no too.
                        nintent.putExtra("staff_no", suname);
                        startActivity(nintent);
                        // finish removes the login screen, so going back from the panel does not
                        // return here.
                        finish();
                    } catch (final JSONException e) {
                    }

                }
            }
        };

        clas = (EditText) findViewById(R.id.clas);
        uname = (EditText) findViewById(R.id.sect);
        pword = (EditText) findViewById(R.id.password);


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSecondActivity();
            }
        });

    }


    /**
     * Reads all three text fields on each click, then checks institute, code, user name and
     * password in that order, with one toast for the first failure. The class field is read but
     * not validated.
     */
    private void goToSecondActivity() {
        suname = uname.getText().toString();
        sclas = clas.getText().toString();
        password = pword.getText().toString();

        if (sitem == 0) {
            Toast.makeText(getApplication(), "Please Select the Institute", Toast.LENGTH_SHORT).show();
        } else {
            // Example: position 2 gives s_code "SNGI", which becomes the first label of the
            // request host.
            s_code = schoolcode[sitem];
            if (s_code.equals("")) {
                Toast.makeText(getApplication(), "Please Enter the SCHOOL CODE", Toast.LENGTH_SHORT).show();
            } else if (suname.equals("")) {
                Toast.makeText(getApplication(), "Please Enter User Name", Toast.LENGTH_SHORT).show();
            } else if (password.equals("")) {
                Toast.makeText(getApplication(), "Please Enter Password", Toast.LENGTH_SHORT).show();
            } else {
                String data = "";
                try {
                    // Both names and values are percent-encoded. For example, user "a b" and
                    // password "x&y" give uname=a+b&pass=x%26y.
                    data = URLEncoder.encode("uname", "UTF-8") + "=" + URLEncoder.encode(suname, "UTF-8");
                    data += "&" + URLEncoder.encode("pass", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                } catch (Exception e) {
                }
                // The receiver later reads the reply from this instance's webresult, so the field
                // must point at the latest request.
                mysign = new SigninActivity(this, 1, "https://" + s_code + ".campus-portal.example/logon_tea.php", data);
                mysign.execute(sclas, password);
                // A new dialog is created for each attempt and kept in the field so the receiver
                // can dismiss it.
                progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Please Wait while Authenticating ...");
                progressDialog.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so a broadcast sent while this screen is paused does not
        // reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause to pair with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 means all granted. Any entry other than PERMISSION_GRANTED sets it to 1 and keeps
        // login disabled.
        int status = 0;
        switch (requestCode) {
            case REQUEST:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) status = 1;
                }
                break;

        }
        // With a request code other than REQUEST, or an empty grantResults array, status stays 0
        // and the button is enabled.
        if (status == 0) {
            Toast.makeText(mContext, "PERMISSIONS GRANTED ! LOGIN ALLOWED !", Toast.LENGTH_LONG).show();
            button.setEnabled(true);
        } else {
            Toast.makeText(mContext, "PERMISSIONS DENIED ! CAN NOT LOGIN", Toast.LENGTH_LONG).show();
            button.setEnabled(false);
        }
    }

    /**
     * Returns false at the first permission not granted. Below API 23, or with a null context or
     * array, it returns true without checking anything.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}

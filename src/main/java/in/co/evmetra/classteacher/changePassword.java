/*
 * Lets a signed-in teacher change their password. onCreate reads class and section from the
 * launching intent, loads the stored school code and wires the button to goToSecondActivity. That
 * method checks the three fields, then sends the old password, new password, class and section to
 * the institute's password script while a progress dialog shows. The receiver listens between
 * onResume and onPause; it dismisses the dialog and turns mysign.webresult into a toast, clearing
 * the fields on success.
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
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

public class changePassword extends ActionBarActivity {
    private EditText opword;
    private EditText pword,pword1;
    private ProgressDialog progressDialog;
    private SigninActivity mysign;
    private BroadcastReceiver receiver;
    private String opassword;
    private String password,clas, sect,s_code;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        Bundle extras = getIntent().getExtras();
        // Both extras must be present. They are upper-cased before use, so "x" and "a" appear as "
        // (X - A)" in the title and are sent in upper case.
        clas = extras.getString("clas").toUpperCase();
        sect = extras.getString("sect").toUpperCase();
        setTitle(getTitle() + " (" + clas + " - " + sect + ")");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressDialog.dismiss();
                // Here "NO" means the current password is wrong. Any reply other than the three
                // fixed strings counts as success.
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Login !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    Toast.makeText(getApplication(), "Connection Error !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("NO")) {
                    Toast.makeText(getApplication(), "Current Password Does Not Match !", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplication(), "Password Changed Successfully !", Toast.LENGTH_SHORT).show();
                    // Fields are cleared only on success, so a failed attempt keeps the typed
                    // values for another try.
                    opword.setText("");
                    pword.setText("");
                    pword1.setText("");

                }
            }
        };

        opword = (EditText) findViewById(R.id.uname);
        pword = (EditText) findViewById(R.id.password);
        pword1 = (EditText) findViewById(R.id.password1);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // MainActivity writes this code at sign-in; it becomes the first label of the request
        // host.
        s_code = sharedPreferences.getString(QuickstartPreferences.SCODE, "");
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSecondActivity();
            }
        });



    }


    private void goToSecondActivity() {
        // The current password is sent as "opass".
        opassword = opword.getText().toString();
        password = pword.getText().toString();
        String password1 = pword1.getText().toString();
        // Checks run in the order current, new, confirmation, and only the first failure shows a
        // toast. The confirmation must equal the non-empty new password exactly.
        if (opassword.equals("")) {
            Toast.makeText(getApplication(), "Please Enter Current Password", Toast.LENGTH_SHORT).show();
        }else  if (password.equals("")) {
            Toast.makeText(getApplication(), "Please Enter New Password", Toast.LENGTH_SHORT).show();
        }
         else if (!password1.equals(password)) {
            Toast.makeText(getApplication(), "New Password / Confirm Password do not Match", Toast.LENGTH_SHORT).show();
        } else {
            String data = "";
            try {
                // Example: old "p", new "q", class "X" and section "A" give
                // opass=p&pass=q&clas=X&sect=A.
                data = URLEncoder.encode("opass", "UTF-8") + "=" + URLEncoder.encode(opassword, "UTF-8");
                data += "&" + URLEncoder.encode("pass", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                data += "&" + URLEncoder.encode("clas", "UTF-8") + "=" + URLEncoder.encode(clas, "UTF-8");
                data += "&" + URLEncoder.encode("sect", "UTF-8") + "=" + URLEncoder.encode(sect, "UTF-8");
            } catch (Exception e) {
            }
            // The host is the school code, a dot, then the shared domain from
            // QuickstartPreferences.
            mysign = new SigninActivity(this, 1, "https://" + s_code + "."+QuickstartPreferences.url_name+"password_ct.php", data);
            mysign.execute(opassword, password);
            // A new dialog for each attempt, stored so the receiver can dismiss it when the reply
            // arrives.
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Please Wait while Authenticating ...");
            progressDialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens only while resumed; onPause removes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

}

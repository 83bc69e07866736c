/*
 * Reduced menu offering only the homework and password-change screens; it reads the same three
 * upper-cased extras as controlPanel and forwards staff_no, or clas and sect, in the same way.
 */
package in.co.evmetra.classteacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class controlPanel1 extends AppCompatActivity {
    private String clas;
    private String sect;
    private String staff_no;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_panel1);
        Bundle extras = getIntent().getExtras();
        clas = extras.getString("clas").toUpperCase();
        sect = extras.getString("sect").toUpperCase();
        staff_no = extras.getString("staff_no").toUpperCase();

        // NA as clas keeps the plain title.
        if (!clas.equals("NA"))
            setTitle(getTitle()+" ("+clas+" - "+sect+")");
    }

    public void hwork (View v) {
        Intent nintent;
        nintent = new Intent(this,homewrok.class);
        nintent.putExtra("staff_no",staff_no);
        startActivity(nintent);
    }

    /**
     * Only clas and sect are passed on, not staff_no.
     */
    public void b4 (View v) {
        Intent nintent;
        nintent = new Intent(this,changePassword.class);
        nintent.putExtra("clas",clas);
        nintent.putExtra("sect",sect);
        startActivity(nintent);
    }
}

/*
 * Shows one or two server pages in WebViews for the stored student. The intent extras phpfile,
 * phpfile1, title and type choose the pages and the title. Each URL is the SCODE host plus a page
 * name with ?regno=<uname> appended. A progress dialog appears before loading. When type is "1" it
 * closes after the first page finishes; otherwise the first page's finish starts phpfile1 loading
 * in the second WebView, and the dialog closes when that page finishes.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class studentdetailsnew extends ActionBarActivity {

    private WebView browser1;
    private WebView browser;
    private String phpfile="";
    private String phpfile1="";
    private String type="";
    String uname;
    String s_code;
    private ProgressDialog progressDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The action bar's up arrow, enabled in onCreate, closes this screen; other items go to
        // the default handling.
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mytimetable);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        browser=(WebView)findViewById(R.id.webView);
        browser1=(WebView)findViewById(R.id.webView1);

        String title="";

        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their "" defaults, so type is not "1" and the two-page
        // path runs with an empty phpfile1.
        if(extras != null)
        {
            phpfile=extras.getString("phpfile");
            title=extras.getString("title");
            type=extras.getString("type");
            phpfile1=extras.getString("phpfile1");
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        uname=sharedPreferences.getString("UNAME", "");
        String sname=sharedPreferences.getString("SNAME","");
        // The title comes from the extras rather than the activity label, followed by the stored
        // SNAME in brackets.
        setTitle(title+" ("+sname+")");
        s_code=sharedPreferences.getString("SCODE","");

        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        //-----------Code for Web View-------------------------
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url){
                if(type.equals("1")) {
                    progressDialog.dismiss();
                }
                else{
                    // type other than "1": load the second page before dismissing
                    browser1.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            progressDialog.dismiss();
                        }
                    });
                    browser1.loadUrl("https://" + s_code + ".portal.example/" + phpfile1+ "?regno="+uname);
                }
            }
        });
        browser.loadUrl("https://"+s_code+".portal.example/"+phpfile+"?regno="+uname);

    }

}

/*
 * Captures a camera thumbnail, previews it, and sends it as Base64 JPEG together with the student
 * number in a form POST. The calls must come in order: takephoto starts the camera, and
 * onActivityResult stores the bitmap and enables the upload button. upload then starts a
 * SigninActivity request and shows a progress dialog. The receiver, registered only between
 * onResume and onPause, dismisses the dialog and turns mysign.webresult into a toast.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

/**
 * Takes a student's photo with the camera and uploads it for the "regno" extra, as a Base64 JPEG
 * in the way homewrok uploads its photo.
 */
public class uploadPhoto extends ActionBarActivity {

    /**
     * This request code is matched in onActivityResult to recognise the camera's result.
     */
    private static final int CAMERA_REQUEST = 1889;

    private SigninActivity mysign;
    private ProgressDialog progressDialog;
    private BroadcastReceiver receiver;
    private ImageView imageView;
    private Button btnup;
    private String regno;
    private String s_code;
    Bitmap photo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_photo);
        // The screen must be started with extras. getExtras() returns null when there are none,
        // and this line then throws.
        regno = getIntent().getExtras().getString("regno");
        setTitle(getTitle() + " (" + regno + ")");
        imageView = (ImageView) findViewById(R.id.photo);
        btnup = (Button) findViewById(R.id.upload);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The school code becomes the host prefix of the upload address. It is empty when it has
        // never been stored.
        s_code = sharedPreferences.getString(QuickstartPreferences.SCODE, "");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The dialog and mysign are both set by upload before the request starts, and the
                // receiver relies on them.
                progressDialog.dismiss();
                if (mysign.webresult.equals("Nonet")) {
                    Toast.makeText(context, "Internet Connection Not Available ! \n Can not Put Data !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("Error")) {
                    Toast.makeText(context, "Internet Connection Error ! \n Can not Put Data !", Toast.LENGTH_SHORT).show();
                } else if (mysign.webresult.equals("NO")) {
                    Toast.makeText(context, "Data Not Available ! \n Please Try Later !", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Photo Uploaded Successfully !", Toast.LENGTH_SHORT).show();
                    btnup.setEnabled(false);
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }

    @Override
    protected void onPause() {
        // Unregistering here leaves no receiver while paused. A reply that comes then is broadcast
        // again by SigninActivity once this screen resumes.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    public void takephoto(View v) {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
    }

    /**
     * Without EXTRA_OUTPUT the camera hands back its picture as the "data" extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty capture changes nothing, so the earlier photo and button state
        // stay.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            photo = (Bitmap) data.getExtras().get("data");
            imageView.setImageBitmap(photo);
            // The button is enabled only when there is a bitmap, which upload compresses without a
            // null check.
            btnup.setEnabled(photo != null);
        }
    }

    public void upload(View v) {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
        // Base64.DEFAULT output contains line breaks and "+" and "/", and URL encoding below makes
        // these safe in the form body.
        String ba1 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);

        String data = "";
        try {
            data = URLEncoder.encode("regno", "UTF-8") + "=" + URLEncoder.encode(regno, "UTF-8");
            data += "&" + URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(ba1, "UTF-8");
        } catch (Exception e) {
        }
        mysign = new SigninActivity(this, 1, "https://" + s_code + "." + QuickstartPreferences.url_name + "upload_photo.php", data);
        // doInBackground ignores its arguments. The address and body come from the constructor.
        mysign.execute("aaa", "bbb");
        // onPostExecute runs on the main thread after this method returns, so the dialog exists
        // before the receiver dismisses it.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }
}

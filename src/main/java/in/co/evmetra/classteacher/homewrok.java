/*
 * Lets a staff member pick a class and subject, loads any homework already set for that class,
 * subject and period, and then posts homework text with an optional camera photo. Each step builds
 * a URL-encoded form body, creates a SigninActivity for a script on the host named by the school
 * code, records the step in req and shows a progress dialog. One broadcast receiver handles every
 * reply by branching on req: 2 is the class list, 1 the subject list, 3 existing homework, 4 the
 * upload. The steps chain: classes load in onCreate, subjects load on a class choice, homework
 * loads on a subject choice, and the upload runs on a button.
 */
package in.co.evmetra.classteacher;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class homewrok extends ActionBarActivity {

    /**
     * Created in onCreate, registered in onResume and removed in onPause, so replies are handled
     * only while the activity is in the foreground.
     */
    private BroadcastReceiver receiver;
    /**
     * The latest request. The receiver reads its webresult, so each new request replaces the one
     * whose result is read.
     */
    private SigninActivity mysign;
    /**
     * Replaced on every request; the receiver dismisses whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    ImageView imageView;
    Button btpic,btnup;
    TextView tview;
    /**
     * Backing list of the class spinner. Once loaded, index 0 holds the "Select Class"
     * placeholder, so real classes start at 1.
     */
    private ArrayList<String> results2 = new ArrayList<String>();
    /**
     * Backing list of the subject spinner, with "Select Subject" at index 0.
     */
    private ArrayList<String> results3 = new ArrayList<String>();
    /**
     * Kept parallel to results3, with "" at index 0, so periods.get(i) is the period of
     * results3.get(i).
     */
    private ArrayList<String> periods = new ArrayList<String>();
    private EditText htext;
    private Spinner classes,subjects;
    String s_code;
    String staff_no;
    /**
     * Which request is pending: 1 subjects, 2 classes, 3 existing homework, 4 upload. It is set
     * just before each request and read by the receiver.
     */
    private int req;
    /**
     * Last selected positions of the two spinners. Later requests use them to index results2,
     * results3 and periods.
     */
    private int subctr,classctr;
    /**
     * Request code that onActivityResult matches to recognise the camera result.
     */
    private static final int CAMERA_REQUEST = 1888;

    Context context;
    /**
     * Toggled by iclick. It starts false, so the first tap enlarges the preview.
     */
    boolean isImageFitToScreen;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private String clas;
    private String sect;
    /**
     * The file the camera writes into. It is saved and restored with instance state so the photo
     * can still be found if the activity is recreated while the camera runs.
     */
    Uri fileUri;
    Bitmap photo = null;
    /**
     * Becomes 1 only after a photo has been decoded. While it is 0, upload sends "NA" instead of
     * image data.
     */
    int imagetake=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.homework);
        context = this;
        imagetake = 0;

        imageView = (ImageView) findViewById(R.id.Imageprev);
        btpic = (Button) findViewById(R.id.button10);
        btnup = (Button) findViewById(R.id.button11);
        tview = (TextView) findViewById(R.id.atext);
        classes = (Spinner) findViewById(R.id.sclass);
        subjects = (Spinner) findViewById(R.id.ssubject);
        htext = (EditText) findViewById(R.id.htext);
        // The starting intent must carry staff_no. The upper-cased value is sent with every
        // request.
        staff_no = getIntent().getExtras().getString("staff_no").toUpperCase();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // SCODE becomes the subdomain of every server URL; the default is empty.
        s_code = sharedPreferences.getString("SCODE","");

        receiver = new BroadcastReceiver() {
        @Override
         public void onReceive(Context context, Intent intent) {
            // For every reply except an upload's, the form is first locked and cleared. Only a
            // homework lookup (req 3) can reopen it. For example, a subject-list reply after a
            // class choice disables both buttons and drops the previewed photo.
            if(req != 4){
                htext.setFocusable(false);
                btnup.setEnabled(false);
                btpic.setEnabled(false);
                htext.setText("");
                imageView.setImageDrawable(null);
                imagetake = 0;

                tview.setVisibility(View.INVISIBLE);


            }

            // The dialog is dismissed before the reply is checked, so it closes on failures too.
            progressDialog.dismiss();
            // "Nonet", "Error" and "NO" are sentinel replies checked before any JSON parsing; any
            // other text is parsed as JSON.
            if(mysign.webresult.equals("Nonet")){
                Toast.makeText(context, "Internet Connection Not Available ! \n Can not Fetch Data !", Toast.LENGTH_SHORT).show();
            } else  {
                if(mysign.webresult.equals("Error")){
                    Toast.makeText(context, "Internet Connection Error ! \n Can not Fetch Data !", Toast.LENGTH_SHORT).show();
                } else {
                    if(mysign.webresult.equals("NO")){
                        // A "NO" to the homework lookup opens the form for a new entry. For the
                        // other requests it only shows a toast.
                        if(req == 3){
                            htext.setFocusableInTouchMode(true);
                            btnup.setEnabled(true);
                            btpic.setEnabled(true);
                        } else {
                            Toast.makeText(context, "Data Not Available ! \n Please Try Later !", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The list is rebuilt from each result element's "class" behind the
                        // placeholder. On a JSONException the empty catch leaves only the entries
                        // added before the error, and the adapter is not notified.
                        if (req == 2) {
                            try {
                                JSONObject jsonObj = new JSONObject(mysign.webresult);
                                JSONArray peoples = jsonObj.getJSONArray("result");
                                results2.clear();
                                results2.add("Select Class");

                                // looping through all classes
                                for (int i = 0; i < peoples.length(); i++) {
                                    JSONObject c = peoples.getJSONObject(i);
                                    results2.add(c.getString("class"));
                                }
                                ((ArrayAdapter) classes.getAdapter()).notifyDataSetChanged();
                                // Selecting the placeholder position sends no request, because the
                                // class listener skips position 0.
                                classes.setSelection(0);

                            } catch (JSONException e) {
                            }
                        }
                        else if(req == 3){
                            try {
                                JSONObject jsonObj = new JSONObject(mysign.webresult);
                                htext.setText(jsonObj.getString("hwork"));
                                // A non-empty photop is a path on the same school host, and
                                // Picasso shows pbar until it loads.
                                if(!jsonObj.getString("photop").equals("")) {

                                    Picasso.with(context)
                                            .load("https://"+s_code+".campusportal.example/" + jsonObj.getString("photop"))
                                            .placeholder(R.drawable.pbar).into(imageView);

                                }
                                // An astatus of "0" opens the text and both buttons and hides
                                // tview. Any other value leaves the form locked from the reset
                                // above and shows tview.
                                if(jsonObj.getString("astatus").equals("0")){
                                    htext.setFocusableInTouchMode(true);
                                    btnup.setEnabled(true);
                                    btpic.setEnabled(true);
                                    tview.setVisibility(View.INVISIBLE);
                                } else {
                                    tview.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                            }

                        }
                        else if(req == 1) {
                            try {
                                // Subject names are also read from the "class" key. Each name's
                                // period is appended to periods in the same step, so the two lists
                                // stay aligned.
                                JSONObject jsonObj = new JSONObject(mysign.webresult);
                                JSONArray peoples = jsonObj.getJSONArray("result");
                                results3.clear();
                                periods.clear();
                                periods.add("");
                                results3.add("Select Subject");

                                // looping through all subjects and their periods
                                for (int i = 0; i < peoples.length(); i++) {
                                    JSONObject c = peoples.getJSONObject(i);
                                    results3.add(c.getString("class"));
                                    periods.add(c.getString("period"));
                                }
                                ((ArrayAdapter) subjects.getAdapter()).notifyDataSetChanged();
                                subjects.setSelection(0);

                            } catch (JSONException e) {
                            }

                        } else if(req == 4){
                            // Any non-sentinel reply to an upload counts as success. Because req 4
                            // skipped the reset at the top, the form is cleared here and both
                            // spinners return to their placeholders.
                            Toast.makeText(context, "Uploading Success !", Toast.LENGTH_SHORT).show();
                            htext.setFocusable(false);
                            btnup.setEnabled(false);
                            btpic.setEnabled(false);
                            htext.setText("");
                            imageView.setImageDrawable(null);
                            classes.setSelection(0);
                            subjects.setSelection(0);
                            imagetake = 0;
                        }
                    }
                }
            }

        }
      };

        // The adapter wraps results2 itself, so changes to the list need notifyDataSetChanged to
        // show.
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, results2);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        classes.setAdapter(dataAdapter2);

        classes.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Subjects and periods are emptied before any fetch, so stale subjects can
                        // never pair with the newly chosen class.
                        classctr =  position;
                        results3.clear();
                        results3.add("Select Subject");
                        periods.clear();
                        periods.add("");
                        ((ArrayAdapter) subjects.getAdapter()).notifyDataSetChanged();

                        if(position != 0){
                            String data = "";
                            try {
                                // For example, class "5 A" and staff "T12" give
                                // sclass=5+A&staff_no=T12, since URLEncoder turns spaces into '+'.
                                data = URLEncoder.encode("sclass", "UTF-8") + "=" + URLEncoder.encode(results2.get(position), "UTF-8");
                                data += "&" + URLEncoder.encode("staff_no", "UTF-8") + "=" + URLEncoder.encode(staff_no, "UTF-8");
                            } catch (Exception e) {
                            }
                            // req must be set before execute so the receiver reads the reply as a
                            // subject list.
                            req = 1;
                            mysign = new SigninActivity(homewrok.this, 1, "https://"+s_code+".campusportal.example/get_hwork_subject.php", data);
                            mysign.execute("aaa", "bbb");
                            progressDialog = new ProgressDialog(homewrok.this, ProgressDialog.THEME_TRADITIONAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Please Wait...");
                            progressDialog.show();
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });



        ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, results3);
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjects.setAdapter(dataAdapter3);

        subjects.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // One position indexes results3 and periods together. With results3
                        // ["Select Subject","Maths","Maths"] and periods ["","2","5"], position 2
                        // sends subject=Maths&period=5, so the same subject in two periods is told
                        // apart.
                        subctr = position;
                        if(position != 0) {
                            String data = "";
                            try {
                                // The class name comes from classctr, so the class spinner's choice
                                // must still match results2.
                                data = URLEncoder.encode("sclass", "UTF-8") + "=" + URLEncoder.encode(results2.get(classctr), "UTF-8");
                                data += "&" + URLEncoder.encode("staff_no", "UTF-8") + "=" + URLEncoder.encode(staff_no, "UTF-8");
                                data += "&" + URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(results3.get(subctr), "UTF-8");
                                data += "&" + URLEncoder.encode("period", "UTF-8") + "=" + URLEncoder.encode(periods.get(subctr), "UTF-8");
                            } catch (Exception e) {
                            }
                            req = 3;
                            // Asks for the homework already set for this class, subject and
                            // period; the reply is handled under req 3.
                            mysign = new SigninActivity(homewrok.this, 1, "https://"+s_code+".campusportal.example/app_get_sub_hwork.php", data);
                            mysign.execute("aaa", "bbb");
                            progressDialog = new ProgressDialog(homewrok.this, ProgressDialog.THEME_TRADITIONAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Please Wait...");
                            progressDialog.show();
                        }
                        else {
                            ((ArrayAdapter) subjects.getAdapter()).notifyDataSetChanged();
                        }
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        String data = "";
        try{
            data = URLEncoder.encode("staff_no", "UTF-8") + "=" + URLEncoder.encode(staff_no, "UTF-8");
        }catch(Exception e){}
        // This initial class-list request runs once per onCreate, including after the activity is
        // recreated.
        req = 2;
        mysign = new SigninActivity(this, 1, "https://"+s_code+".campusportal.example/get_hwork_class.php", data);
        mysign.execute("aaa", "bbb");
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The action string must match the one sent when a request completes, and registration
        // must stay paired with the removal in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("in.co.evmetra.mychat.CUSTOM_INTENT"));
    }

    @Override
    protected void onPause() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onPause();
    }

    private Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }


    /**
     * Returns null if the directory cannot be made or type is not MEDIA_TYPE_IMAGE. Any earlier
     * hwork.jpg is deleted, so each capture writes a fresh file at the same path.
     */
    private File getOutputMediaFile(int type){
        File mediaFile = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");

        // Create the storage directory if it does not exist; the photo always overwrites hwork.jpg
        if ((mediaStorageDir.exists() || mediaStorageDir.mkdirs()) && type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "hwork.jpg");

            if(mediaFile.exists()){
                mediaFile.delete();
            }
        }

        return mediaFile;
    }

    public void clickpic(View v) {
        // With EXTRA_OUTPUT set, the camera writes the full image to fileUri. onActivityResult
        // later reads it from there.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent,CAMERA_REQUEST);

    }

    /**
     * Returns the file name for content and file URIs, "unknown" when a content query finds no
     * row or no data column, and "unknown_" plus the last path segment for any other scheme.
     */
    public static String getFileNameByUri(Context context, Uri uri)
    {

        String filepath = "unknown";//default fileName
        if (uri.getScheme().compareTo("content")==0)
        {      Cursor cursor = context.getContentResolver().query(uri,  null, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0)
            {         int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // DATA holds a file path, and its last segment is the name. For example,
                // "/storage/pics/hwork.jpg" gives "hwork.jpg".
                filepath = Uri.parse(cursor.getString(column_index)).getLastPathSegment();//get file name
            }
            // The cursor is closed whether or not a row or column was found.
            if (cursor != null) cursor.close();
        } else if (uri.getScheme().compareTo("file")==0)
        {         filepath = uri.getLastPathSegment();
        }
        else
        {         filepath += "_" + uri.getLastPathSegment();
        }
        return filepath;
    }


    /**
     * Returns a filesystem path for the URI. If the query yields no cursor, the URI's own path is
     * used; otherwise the DATA column of the first row is read.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture changes nothing, so any earlier photo and imagetake
        // remain.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            Uri targetUri = fileUri;
            String filePath = targetUri.toString();
            // ExifInterface reads from a file path, so the URI is first turned into one.
            File camFile = new File(getRealPathFromURI(targetUri));

            if(filePath != null){
                try{
                    photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(),targetUri);
                    ExifInterface ei = new ExifInterface(camFile.getAbsolutePath());
                    // Only the three rotation tags set an angle. Undefined, normal and flipped
                    // values leave the angle at 0, and the bitmap keeps the camera's size.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    float rotationAngle = 0;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;

                    if(rotationAngle != 0){
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotationAngle);

                        // Only rotated photos are scaled, to 640x480 before rotating. For example,
                        // a 90-degree photo ends up 480x640.
                        photo = Bitmap.createScaledBitmap(photo,640,480,false);
                        photo = Bitmap.createBitmap(photo,0,0,photo.getWidth(),photo.getHeight(),matrix,true);
                    }

                    // This runs only if every step above succeeded. An exception after getBitmap
                    // leaves photo holding the new unrotated bitmap while imagetake keeps its
                    // earlier value.
                    imagetake = 1;
                } catch (Exception e){

                }
            }


            // Runs even after a failure, so the preview shows whatever photo holds, which may be
            // null.
            imageView.setImageBitmap(photo);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    public void iclick(View v){
        // Switches between a fixed 180x240 preview centred horizontally and a view filling its
        // parent.
        if(isImageFitToScreen) {
            isImageFitToScreen=false;
            LinearLayout.LayoutParams imgParams2=new LinearLayout.LayoutParams(180, 240);
            imgParams2.gravity=Gravity.CENTER_HORIZONTAL;
            imageView.setLayoutParams(imgParams2);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        else {
            isImageFitToScreen=true;
            imageView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }


    public void upload(View v){

        String ba1;

        // The photo is sent as JPEG at quality 90, Base64-encoded and then URL-encoded into the
        // form body with the other fields.
        if(imagetake==1){
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
            byte [] ba = bao.toByteArray();
            ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
        } else {
            ba1 = "NA";
        }

        String data="";
        try{
            data = URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(ba1, "UTF-8");
            // classctr and subctr must point at real entries; at 0 the placeholder texts are sent.
            data += "&" + URLEncoder.encode("sclass", "UTF-8") + "=" + URLEncoder.encode(results2.get(classctr), "UTF-8");
            data += "&" + URLEncoder.encode("staffno", "UTF-8") + "=" + URLEncoder.encode(staff_no, "UTF-8");
            data += "&" + URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(results3.get(subctr), "UTF-8");
            data += "&" + URLEncoder.encode("period", "UTF-8") + "=" + URLEncoder.encode(periods.get(subctr), "UTF-8");
            data += "&" + URLEncoder.encode("htext", "UTF-8") + "=" + URLEncoder.encode(htext.getText().toString(), "UTF-8");

        }catch(Exception e){}


        // Unlike the other replies, an upload reply skips the initial reset, so a failed upload
        // keeps the entered text and photo.
        req = 4;
        mysign = new SigninActivity(this, 1, "https://"+s_code+".campusportal.example/tr_upload_homework.php", data);
        mysign.execute("aaa", "bbb");
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across recreation so onActivityResult can still locate the
        // captured file.
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

}

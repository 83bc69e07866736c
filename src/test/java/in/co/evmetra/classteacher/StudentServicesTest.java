package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * childServ: complaints, achievements, a student's password and photo, each checked afterwards
 * in what the portal stand-in then answers.
 */
public class StudentServicesTest extends AppTest {

    private static childServ open(String clas, String sect) {
        childServ screen = fromPanel(controlPanel.class, "GRACE", "T101", clas, sect, R.id.b2, childServ.class);
        awaitReply();
        return screen;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text into the open dialog and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The rows that the list screen shows for the student. */
    private static String listed(Class<? extends Activity> screen, String regno) {
        signedIn("GRACE", "T101", regno, "");
        return rows(start(screen, extras(screen)));
    }

    @Test
    public void addedComplaintIsListedForTheStudent() {
        childServ screen = open("VI", "A");
        pick(screen, R.id.student, "Ravi Kumar");
        click(screen, R.id.showcmp);
        assertToast("Complaint Added Successfully !", () -> answer("Fought in the playground"));
        assertTrue(listed(scomplaint.class, "G1002").contains("|Fought in the playground|"));
    }

    @Test
    public void addedAchievementIsListedForTheStudent() {
        childServ screen = open("VI", "A");
        pick(screen, R.id.student, "Meena Das");
        click(screen, R.id.showach);
        assertToast("Achievement Added Successfully !", () -> answer("Best handwriting"));
        assertTrue(listed(sachievement.class, "G1003").contains("|Best handwriting|"));
    }

    @Test
    public void showsThePickedStudentsPassword() {
        childServ screen = open("VII", "B");
        pick(screen, R.id.student, "Priya Nair");
        click(screen, R.id.showdetail);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("priya@2002", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void uploadedPhotoIsServedForTheStudent() {
        childServ screen = open("VII", "B");
        pick(screen, R.id.student, "Karan Singh");
        click(screen, R.id.uploadphoto);
        uploadPhoto upload = next(screen, uploadPhoto.class);
        click(upload, R.id.takephoto);
        Intent camera = shadowOf(upload).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        shadowOf(upload).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        assertToast("Photo Uploaded Successfully !", () -> click(upload, R.id.upload));

        signedIn("GRACE", "T101", "G2001", "Karan Singh");
        profile details = start(profile.class, extras(profile.class));
        awaitReply();
        ImageView photo = (ImageView) details.findViewById(R.id.imageView);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void needsAStudentAndAText() {
        childServ screen = open("VI", "A");
        for (int handler : new int[]{R.id.showcmp, R.id.showach, R.id.showdetail, R.id.uploadphoto}) {
            assertToast("Please Select The Student", () -> click(screen, handler));
        }
        pick(screen, R.id.student, "Asha Rao");
        click(screen, R.id.showcmp);
        assertToast("Blank Not Allowed !", () -> answer(""));
    }
}

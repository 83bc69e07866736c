/*
 * Checks the homework screen: picking a class and subject loads that day's homework, and a typed
 * text and camera photo are uploaded and then loaded again. open signs in through a panel and
 * waits for the class list, and choose picks a class and then a subject, waiting after each. The
 * MediaScanner provider answers the scan that the screen's camera file Uri needs under
 * Robolectric.
 */
package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * homewrok: class, subject, today's homework, its photo and upload.
 */
public class HomeworkTest extends AppTest {

    private static homewrok open(Class<? extends Activity> panelClass, String staff) {
        // "NA" is passed as both class and section, because this screen picks its class from its
        // own spinner.
        homewrok screen = fromPanel(panelClass, "GRACE", staff, "NA", "NA", R.id.hwork, homewrok.class);
        awaitReply();
        return screen;
    }

    private static void choose(homewrok screen, String clas, String subject) {
        // Each pick starts a request. Waiting after each one keeps the subject list loaded before
        // the subject is chosen.
        pick(screen, R.id.sclass, clas);
        awaitReply();
        pick(screen, R.id.ssubject, subject);
        awaitReply();
    }

    /**
     * Starting the camera with a file Uri asks the device's media store to scan the file;
     * Robolectric has none, so this one hands the file Uri back as it is.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * arg carries the file path. The other methods are empty because only call is used.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new java.io.File(arg)));
            return scanned;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadedHomeworkWithPhotoLoadsAgain() throws Exception {
        // The provider must be registered before the camera is started, because starting the
        // camera makes the screen's file Uri go through it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        homewrok screen = open(controlPanel.class, "T101");
        choose(screen, "VI-A", "English");
        assertTrue(screen.findViewById(R.id.button11).isEnabled());
        type(screen, R.id.htext, "Learn the poem on page 12.");

        click(screen, R.id.button10);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The screen names its own output file. The test writes a 64×48 cyan JPEG there, as a
        // camera would, then returns RESULT_OK with null data, since the picture lives in the
        // file.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.CYAN);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertToast("Uploading Success !", () -> click(screen, R.id.button11));
        // After a successful upload the upload button is disabled.
        assertFalse(screen.findViewById(R.id.button11).isEnabled());

        // Choosing the same class and subject again must bring back the saved text and re-enable
        // upload.
        choose(screen, "VI-A", "English");
        assertEquals("Learn the poem on page 12.", ((EditText) screen.findViewById(R.id.htext)).getText().toString());
        assertTrue(screen.findViewById(R.id.button11).isEnabled());
        ImageView photo = (ImageView) screen.findViewById(R.id.Imageprev);
        // The wait lasts until Picasso's own drawable has replaced any earlier one, which means
        // the loaded photo is in place.
        waitFor(() -> photo.getDrawable() != null && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // Each tap toggles the preview's width between MATCH_PARENT and 180.
        click(screen, R.id.Imageprev);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photo.getLayoutParams().width);
        click(screen, R.id.Imageprev);
        assertEquals(180, photo.getLayoutParams().width);
    }

    @Test
    public void approvedHomeworkIsLockedAndNoClassesIsSaid() {
        // T201 from controlPanel1 has approved Science homework. The approval text shows, and both
        // the photo and upload buttons stay disabled.
        homewrok screen = open(controlPanel1.class, "T201");
        choose(screen, "VI-A", "Science");
        assertEquals("Read chapter 5 and draw the water cycle.", ((EditText) screen.findViewById(R.id.htext)).getText().toString());
        assertTrue(visible(screen, R.id.atext));
        assertFalse(screen.findViewById(R.id.button11).isEnabled());
        assertFalse(screen.findViewById(R.id.button10).isEnabled());
        // T102 is expected to have no homework classes, so opening the screen gives the no-data
        // toast.
        assertToast("Data Not Available ! \n Please Try Later !", () -> open(controlPanel.class, "T102"));
    }
}

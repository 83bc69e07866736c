package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    private MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(MainActivity.class, launcher);
    }

    static void signIn(Activity screen, String institute, String user, String password) {
        pick(screen, R.id.spinner, institute);
        type(screen, R.id.sect, user);
        type(screen, R.id.password, password);
        click(screen, R.id.button);
    }

    @Test
    public void checksEachFieldBeforeSigningIn() {
        MainActivity screen = launch();
        assertToast("Please Select the Institute", () -> signIn(screen, "Select", "T101", "pass101"));
        assertToast("Please Enter User Name", () -> signIn(screen, "School", "", "pass101"));
        assertToast("Please Enter Password", () -> signIn(screen, "School", "T101", ""));
    }

    @Test
    public void classTeacherSignsInToTheSchoolPanel() {
        MainActivity screen = launch();
        signIn(screen, "School", "T101", "pass101");
        awaitReply();
        controlPanel panel = next(screen, controlPanel.class);
        assertTrue(screen.isFinishing());
        assertTrue(panel.getTitle().toString().endsWith("(VI - A)"));
        assertEquals("GRACE", prefs().getString("SCODE", ""));
        assertEquals("T101", prefs().getString("AUSER", ""));
    }

    @Test
    public void subjectTeacherSignsInToTheCollegePanel() {
        MainActivity screen = launch();
        signIn(screen, "College", "S401", "pass401");
        awaitReply();
        next(screen, controlPanel1.class);
        assertEquals("SNGI", prefs().getString("SCODE", ""));
    }

    @Test
    public void refusedOrUnsentSignInStaysOnTheScreen() {
        MainActivity screen = launch();
        assertToast("Please Check User Name and Password !", () -> signIn(screen, "School", "T101", "wrong"));
        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertToast("Internet Connection Not Available ! \n Can not Login !", () -> signIn(screen, "School", "T101", "pass101"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signInWaitsForEveryPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        MainActivity screen = launch();
        assertFalse(screen.findViewById(R.id.button).isEnabled());
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        assertToast("PERMISSIONS DENIED ! CAN NOT LOGIN", () -> screen.onRequestPermissionsResult(112, asked, new int[]{-1, 0, 0, 0}));
        assertFalse(screen.findViewById(R.id.button).isEnabled());
        assertToast("PERMISSIONS GRANTED ! LOGIN ALLOWED !", () -> screen.onRequestPermissionsResult(112, asked, new int[]{0, 0, 0, 0}));
        assertTrue(screen.findViewById(R.id.button).isEnabled());
    }
}

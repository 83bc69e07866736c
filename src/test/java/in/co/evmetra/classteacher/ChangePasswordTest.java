/*
 * Checks the password change screen opened from controlPanel's b4 button as staff T102 of GRACE.
 * One test changes the password and then signs in on MainActivity, where the old password must
 * fail and the new one must open controlPanel. The other walks the screen's checks in turn: the
 * local field checks first, then the current password, which only the portal's reply can reject.
 */
package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class ChangePasswordTest extends AppTest {

    private changePassword open() {
        return fromPanel(controlPanel.class, "GRACE", "T102", "VII", "B", R.id.b4, changePassword.class);
    }

    private static void change(Activity screen, String current, String password, String confirm) {
        type(screen, R.id.uname, current);
        type(screen, R.id.password, password);
        type(screen, R.id.password1, confirm);
        click(screen, R.id.button);
    }

    @Test
    public void changedPasswordIsTheOneThatSignsIn() {
        changePassword screen = open();
        assertToast("Password Changed Successfully !", () -> change(screen, "pass102", "new102", "new102"));
        // After a successful change the current-password field is emptied.
        assertEquals("", ((android.widget.TextView) screen.findViewById(R.id.uname)).getText().toString());

        MainActivity login = start(MainActivity.class, extras(MainActivity.class));
        assertToast("Please Check User Name and Password !", () -> MainActivityTest.signIn(login, "School", "T102", "pass102"));
        // No toast follows a good sign-in. awaitReply waits for the request, and next asserts that
        // controlPanel was the screen started.
        MainActivityTest.signIn(login, "School", "T102", "new102");
        awaitReply();
        next(login, controlPanel.class);
    }

    @Test
    public void checksTheFieldsAndTheCurrentPassword() {
        changePassword screen = open();
        // The first three messages come from field checks, so the second and third pass "x" to get
        // past the current-password check.
        assertToast("Please Enter Current Password", () -> change(screen, "", "a", "a"));
        assertToast("Please Enter New Password", () -> change(screen, "x", "", ""));
        assertToast("New Password / Confirm Password do not Match", () -> change(screen, "x", "a", "b"));
        assertToast("Current Password Does Not Match !", () -> change(screen, "wrong", "a", "a"));
    }
}

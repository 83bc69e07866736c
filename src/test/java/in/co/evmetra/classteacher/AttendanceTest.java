/*
 * Checks the class teacher's daily attendance screen, opened from controlPanel's b1 button as
 * staff T101. Each test first branches on whether today is a Sunday, since on Sundays the screen
 * disables marking without a request. Otherwise the tests wait for the portal's reply and check
 * the list, the toasts and the state of the mark button.
 */
package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Date;

/**
 * classteacher: today's attendance. On a Sunday the screen asks nothing of the portal, so each
 * test checks whichever branch today takes.
 */
public class AttendanceTest extends AppTest {

    private static final String SUNDAY = "Can Not Mark Attendance for Sunday !";

    private static boolean sunday() {
        // Date.getDay reads the device's local time, and 0 is Sunday.
        return new Date().getDay() == 0;
    }

    /** Opens the screen from controlPanel's b1 into screen[0]. */
    private static void open(String scode, String clas, String sect, classteacher[] screen) {
        // The one-element array lets lambdas passed to assertToast hand the opened screen back to
        // the test.
        screen[0] = fromPanel(controlPanel.class, scode, "T101", clas, sect, R.id.b1, classteacher.class);
    }

    @Test
    public void marksTheTickedStudentsAbsentOnceADay() {
        classteacher[] screen = new classteacher[1];
        open("GRACE", "vi", "a", screen);
        if (sunday()) {
            assertFalse(screen[0].findViewById(R.id.button5).isEnabled());
            return;
        }
        awaitReply();
        ListView list = (ListView) screen[0].findViewById(R.id.stlist);
        // The class is expected to have three students. Ticking the second row, Ravi Kumar, marks
        // him absent.
        assertEquals(3, list.getAdapter().getCount());
        View ravi = list.getAdapter().getView(1, null, list);
        assertEquals("Ravi Kumar", ((TextView) ravi.findViewById(R.id.label)).getText().toString());
        ravi.findViewById(R.id.cbox).performClick();
        assertToast("Attendance Marked Success !", () -> click(screen[0], R.id.button5));

        // Reopening with the class and section in upper case must find the same class's mark, so
        // the screen reports it and keeps the button disabled.
        assertToast("Today's Attendance Already Marked !", () -> open("GRACE", "VI", "A", screen));
        assertFalse(screen[0].findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void noMarkingOnHolidaysSundaysOrForAnEmptyClass() {
        classteacher[] screen = new classteacher[1];
        // On a weekday, SNGI's BCA 1 is expected to be a holiday. The GRACE class VIII C is
        // expected to have no students.
        assertToast(sunday() ? SUNDAY : "Can Not Mark Attendance for Holiday !", () -> open("SNGI", "BCA", "1", screen));
        assertFalse(screen[0].findViewById(R.id.button5).isEnabled());
        assertToast(sunday() ? SUNDAY : "No Data Available !", () -> open("GRACE", "VIII", "C", screen));
    }
}

package in.co.evmetra.classteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * childAtten and the screens it opens for the picked student.
 */
public class StudentDetailsTest extends AppTest {

    private static childAtten open() {
        childAtten screen = fromPanel(controlPanel.class, "GRACE", "T101", "VI", "A", R.id.b3, childAtten.class);
        awaitReply();
        return screen;
    }

    /** Picks the student in childAtten, presses the button and returns the screen it opens. */
    private static <T extends Activity> T show(String student, int button, Class<T> screen) {
        childAtten picker = open();
        pick(picker, R.id.student, student);
        click(picker, button);
        return next(picker, screen);
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The url the web view loaded, after the page is told finished. */
    private static String loaded(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        return url;
    }

    /** Steps the calendar to the day's month and returns the colour that marks the day. */
    private static int colorOf(Activity screen, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.calendar_grid);
        Calendar shown = Calendar.getInstance();
        shown.setTime((Date) grid.getAdapter().getItem(15));
        int months = (day.get(Calendar.YEAR) - shown.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH) - shown.get(Calendar.MONTH);
        for (; months < 0; months++) click(screen, R.id.calendar_prev_button);
        for (; months > 0; months--) click(screen, R.id.calendar_next_button);
        grid = (AdapterView<?>) screen.findViewById(R.id.calendar_grid);
        String key = java.text.DateFormat.getDateInstance().format(day.getTime());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Date date = (Date) grid.getAdapter().getItem(i);
            if (java.text.DateFormat.getDateInstance().format(date).equals(key)) {
                View cell = grid.getAdapter().getView(i, null, grid);
                return cell.getBackground() instanceof ColorDrawable ? ((ColorDrawable) cell.getBackground()).getColor() : 0;
            }
        }
        throw new AssertionError("day not shown");
    }

    @Test
    public void calendarMarksRecordedAbsenceAndHolidays() {
        mycal screen = show("Asha Rao", R.id.showatten, mycal.class);
        awaitReply();
        int absent = screen.getResources().getColor(R.color.absent);
        assertEquals(absent, colorOf(screen, -1));
        assertEquals(0, colorOf(screen, -2));
        assertEquals(screen.getResources().getColor(R.color.holiday), colorOf(screen, -5));
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        colorOf(screen, 0); // back to this month
        click(screen, R.id.calendar_prev_button);
        assertEquals(new java.text.SimpleDateFormat("MMMM yyyy").format(lastMonth.getTime()),
                ((android.widget.TextView) screen.findViewById(R.id.calendar_date_display)).getText().toString());
        AdapterView<?> grid = (AdapterView<?>) screen.findViewById(R.id.calendar_grid);
        Date first = (Date) grid.getAdapter().getItem(0);
        assertToast(java.text.DateFormat.getDateInstance().format(first),
                () -> grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
    }

    @Test
    public void profileListsTheStudentWithPhoto() {
        profile screen = show("Meena Das", R.id.showprofile, profile.class);
        awaitReply();
        ListView list = (ListView) screen.findViewById(R.id.pro_list);
        assertEquals("Regn No.      : G1003", list.getItemAtPosition(0));
        assertEquals("Father Name   : Arun Das", list.getItemAtPosition(2));
        assertEquals("Date of Birth : 21-11-2014", list.getItemAtPosition(7));
        ImageView photo = (ImageView) screen.findViewById(R.id.imageView);
        waitFor(() -> photo.getDrawable() != null);
    }

    @Test
    public void transportShowsTheStudentsVehicleOrNone() {
        String rows = rows(show("Asha Rao", R.id.showtrans, svehicle.class));
        assertTrue(rows, rows.contains("Driver Name            : Ramesh Yadav"));
        assertTrue(rows, rows.contains("Vehicle  : Bus No. 3\nRegistration Number : UP32AB1234"));
        assertEquals("Currently | No Data Available|Please Try Again|\n", rows(show("Ravi Kumar", R.id.showtrans, svehicle.class)));
        // Left before the portal answers, the screen shows the reply on return.
        childAtten picker = open();
        pick(picker, R.id.student, "Asha Rao");
        click(picker, R.id.showtrans);
        rows = rows(leftWhileAsking(() -> next(picker, svehicle.class)));
        assertTrue(rows, rows.contains("Driver Name            : Ramesh Yadav"));
    }

    @Test
    public void achievementsOfThePickedStudent() {
        String rows = rows(show("Asha Rao", R.id.showachi, sachievement.class));
        assertTrue(rows, rows.contains("@ 14-11-2026||First prize in the inter-school quiz|"));
    }

    @Test
    public void complaintsOfThePickedStudent() {
        String rows = rows(show("Asha Rao", R.id.showcomp, scomplaint.class));
        assertTrue(rows, rows.contains("@ 02-12-2026||Science project not submitted|"));
    }

    @Test
    public void classTestResultAndRankPages() throws Exception {
        studentdetailsnew result = show("Asha Rao", R.id.showclasstest, studentdetailsnew.class);
        String url = loaded((WebView) result.findViewById(R.id.webView));
        assertEquals("https://GRACE.portal.example/get_classtestresult.php?regno=G1001", url);
        assertTrue(fetch(url).contains("<td>Unit Test 1</td><td>Mathematics</td><td>24 / 25</td>"));

        studentdetailsnew rank = show("Asha Rao", R.id.showclassrank, studentdetailsnew.class);
        url = loaded((WebView) rank.findViewById(R.id.webView));
        assertTrue(fetch(url).contains("<td>English</td><td>41</td><td>2 of 3</td>"));
        assertEquals(null, shadowOf((WebView) rank.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void feePagesThenTheirPaymentHistory() throws Exception {
        studentdetailsnew fee = show("Asha Rao", R.id.showpayment, studentdetailsnew.class);
        assertTrue(fetch(loaded((WebView) fee.findViewById(R.id.webView))).contains("<td>Balance</td><td>6000</td>"));
        String history = loaded((WebView) fee.findViewById(R.id.webView1));
        assertEquals("https://GRACE.portal.example/app_getpayhistory.php?regno=G1001", history);
        assertTrue(fetch(history).contains("<td>10-07-2026</td><td>R-157</td><td>4000</td>"));

        studentdetailsnew transport = show("Asha Rao", R.id.showtpayment, studentdetailsnew.class);
        assertTrue(fetch(loaded((WebView) transport.findViewById(R.id.webView))).contains("<td>Balance</td><td>3000</td>"));
        assertTrue(fetch(loaded((WebView) transport.findViewById(R.id.webView1))).contains("<td>T-21</td>"));
    }

    @Test
    public void needsAStudentAndAReachablePortal() {
        childAtten screen = open();
        for (int button : new int[]{R.id.showatten, R.id.showprofile, R.id.showtrans, R.id.showachi, R.id.showcomp,
                R.id.showclasstest, R.id.showclassrank, R.id.showpayment, R.id.showtpayment}) {
            assertToast("Please Select The Student", () -> click(screen, button));
        }
        signedIn("NOWHERE", "T101", "", "");
        assertToast("Internet Connection Error ! \n Can not Fetch Data !",
                () -> start(childAtten.class, extras(childAtten.class, "clas", "VI", "sect", "A")));
    }
}

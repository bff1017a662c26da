/*
 * Exercises the bus leader's screens on Robolectric, using the ScreenTest helpers plus a few
 * static helpers defined here. The row helpers build a fresh view from a list adapter and read or
 * toggle its switch, which fires the same listener a real row would; the tests then reload the
 * list to see what the service stored. percentageOn and untilToastAlone drive the main looper
 * until an asynchronous response has changed the screen, and showMore starts ShowMoreLeader with
 * the date it expects. Most tests create a signed-in leader with a line and agents on it, then
 * check toasts, list rows, percentages and the screen each button opens.
 */
package com.callatro.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The leader's home, agents, attendance, activation and charts. */
public class LeaderTest extends ScreenTest {

    /** The switch of a new view of the row. */
    static CompoundButton switchOf(ListAdapter list, int row) {
        // Toggling the returned switch runs the listener the adapter attached to that row, which
        // is how these tests save a change.
        return (CompoundButton) list.getView(row, null, null).findViewById(R.id.switch1);
    }

    /**
     * Builds a new row on each call, so pass the adapter currently set on the list after a reload,
     * not an earlier one.
     */
    static boolean checked(ListAdapter list, int row) {
        return switchOf(list, row).isChecked();
    }

    static String percentageOn(CalendarLeader screen, int year, int month, int day) {
        click(screen, R.id.selectDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // month is 1-based here while the picker counts from 0, so December (12) is passed to the
        // picker as 11.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String before = text(screen, R.id.TextAttendPercent);
        // Waits until the text differs from what it was before. A caller must pick a day whose
        // percentage differs from the one already shown, or this never returns.
        until(() -> !text(screen, R.id.TextAttendPercent).equals(before));
        return text(screen, R.id.TextAttendPercent);
    }

    /** Runs the main looper one task at a time, until a task shows a toast. */
    static void untilToastAlone() throws InterruptedException {
        // Clearing the recorded toast first means that only a toast shown after this call ends the
        // loop.
        ShadowToast.reset();
        while (ShadowToast.getTextOfLatestToast() == null) {
            // Sleeping 10 ms when the looper is idle lets background HTTP work post its result.
            // Stopping right after the task that shows the toast leaves later tasks queued for the
            // caller.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    static ShowMoreLeader showMore(String date) {
        Intent intent = new Intent().putExtra("selectedDate", date);
        // setup takes the activity through create, start and resume, with the selectedDate extra
        // that the screen reads.
        return Robolectric.buildActivity(ShowMoreLeader.class, intent).setup().get();
    }

    @Test
    public void leaderHomeGreetsAndOpensItsScreens() throws Exception {
        signedInLeader();
        BusLeader home = start(BusLeader.class);
        assertEquals("Welcome leo", text(home, R.id.textView24));
        // buttons and screens are parallel arrays: the button at index i must open the screen at
        // index i.
        int[] buttons = {R.id.btnAddLineLeader, R.id.btnNotificationLeader, R.id.btnCalendar, R.id.btnCharts,
                R.id.bnActivation, R.id.btnSettingLeader};
        Class<?>[] screens = {AddNewLineLeader.class, BusLeaderNotifications.class, CalendarLeader.class, Charts.class,
                ActivationLeader.class, Settings.class};
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            assertNext(home, screens[i]);
        }
    }

    @Test
    public void leaderNotificationsGoBackHome() {
        // This screen needs no sign-in.
        BusLeaderNotifications screen = start(BusLeaderNotifications.class);
        click(screen, R.id.btnArrowBack);
        assertNext(screen, BusLeader.class);
    }

    @Test
    public void agentIsAddedToTheLeadersLine() throws Exception {
        signedInLeader();
        AddNewLineLeader screen = start(AddNewLineLeader.class);
        // Submitting before the spinner holds the leader's single line would send no line, so the
        // test waits for it.
        until(() -> ((Spinner) screen.findViewById(R.id.lineSpinner)).getCount() == 1);
        // A name with Arabic letters checks that the text survives the round trip to the service
        // and back into the activation list.
        type(screen, R.id.userNameAddNew, "Ann أحمد");
        type(screen, R.id.Create_New_Acc_HitsId, "300");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("Agent added to line Successfully", dialog());
        ListAdapter agents = list(start(ActivationLeader.class), R.id.ActivationList, null);
        assertEquals(1, agents.getCount());
        assertEquals("Ann أحمد", text(agents.getView(0, null, null), R.id.activationLeaderUser));
        click(screen, R.id.btnArrowBack);
        assertNext(screen, BusLeader.class);
    }

    @Test
    public void agentNeedsNameAndAFreeHitsId() throws Exception {
        // One agent with HITS id 300 already exists on the leader's line.
        agent("Ann", 300, signedInLeader());
        AddNewLineLeader screen = start(AddNewLineLeader.class);
        type(screen, R.id.Create_New_Acc_HitsId, "301");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("Agent Name is required.", toast());
        type(screen, R.id.userNameAddNew, "Bob");
        type(screen, R.id.Create_New_Acc_HitsId, "");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("hitsId is required.", toast());
        // A letter O in place of a zero fails the number check.
        type(screen, R.id.Create_New_Acc_HitsId, "3O1");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("hitsId must be a number.", toast());
        // Both 100 and the existing agent's 300 are reported as taken.
        type(screen, R.id.Create_New_Acc_HitsId, "100");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("The HITS Id is already exist.", toast());
        type(screen, R.id.Create_New_Acc_HitsId, "300");
        click(screen, R.id.btnAddLineSubmit);
        assertEquals("The HITS Id is already exist.", toast());
    }

    @Test
    public void calendarShowsTheDaysPercentageAndOpensIt() throws Exception {
        int line = signedInLeader();
        // mark takes agent ids as a comma-separated string plus a date; here one of the two agents
        // attends.
        mark(agent("Ann", 300, line) + "", "12/14/2026");
        agent("Bob", 301, line);
        CalendarLeader screen = start(CalendarLeader.class);
        assertEquals("Calendar of Line 1", text(screen, R.id.textView19));
        // One of two agents gives 50, and the text keeps its leading space.
        assertEquals(" 50% of employees attended", percentageOn(screen, 2026, 12, 14));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnShow).getVisibility());
        click(screen, R.id.btnShow);
        // Show more passes the picked date on unchanged as the selectedDate extra.
        assertEquals("12/14/2026", assertNext(screen, ShowMoreLeader.class).getStringExtra("selectedDate"));
    }

    @Test
    public void percentageCountsOnlyActiveAgents() throws Exception {
        int line = signedInLeader();
        int ann = agent("Ann", 300, line);
        int bob = agent("Bob", 301, line);
        int cid = agent("Cid", 302, line);
        mark(ann + "," + bob, "12/14/2026");
        CalendarLeader screen = start(CalendarLeader.class);
        // Two of three agents is 66.67 and shows as 66, so the value is cut rather than rounded.
        assertEquals(" 66% of employees attended", percentageOn(screen, 2026, 12, 14));
        // Deactivating the third agent directly through the service leaves two of two marked, so
        // the same day now reads 100.
        post("Activation/SaveNewActivation", "{isActive:false,IsSelectAll:false,lineAgentId:" + cid + ",loginUserId:" + helper.getUserId() + "}");
        assertEquals(" 100% of employees attended", percentageOn(screen, 2026, 12, 14));
        // A day without marks reads 0.
        assertEquals(" 0% of employees attended", percentageOn(screen, 2026, 12, 15));
    }

    @Test
    public void aSwitchMarksOneAgentsAttendance() throws Exception {
        int line = signedInLeader();
        agent("Ann", 300, line);
        agent("Bob", 301, line);
        ShowMoreLeader screen = showMore("12/14/2026");
        ListAdapter agents = list(screen, R.id.ActivationList, null);
        assertEquals(2, agents.getCount());
        assertEquals("Ann", text(agents.getView(0, null, null), R.id.showmoreUser));
        // Turning one switch on saves that agent's attendance and shows a toast.
        switchOf(agents, 0).setChecked(true);
        assertEquals("Saved Successfully.", toast());
        agents = list(screen, R.id.ActivationList, agents);
        // After the reload, only the first agent is marked.
        assertTrue(checked(agents, 0));
        assertTrue(!checked(agents, 1));
        click(screen, R.id.btnArrowBack);
        // The back arrow returns to the calendar.
        assertNext(screen, CalendarLeader.class);
    }

    @Test
    public void rowsStayWhileTwoSavesReloadTheListAndShowOnce() throws Exception {
        int line = signedInLeader();
        agent("Ann", 300, line);
        agent("Bob", 301, line);
        ShowMoreLeader screen = showMore("12/14/2026");
        ListAdapter agents = list(screen, R.id.ActivationList, null);
        // Both switches are toggled before either save returns, so two requests are in flight
        // together.
        switchOf(agents, 0).setChecked(true);
        switchOf(agents, 1).setChecked(true);
        Thread.sleep(500);
        untilToastAlone();
        // After the first save's toast, the list still has both rows while the second save is
        // pending.
        assertEquals(2, agents.getCount());
        // The second toast marks the other save finishing. After a pause, the reloaded list must
        // still have two rows, both checked.
        untilToastAlone();
        Thread.sleep(500);
        agents = list(screen, R.id.ActivationList, agents);
        assertEquals(2, agents.getCount());
        assertTrue(checked(agents, 0) && checked(agents, 1));
    }

    @Test
    public void selectAllMarksEveryAgentAndMarksThemAgain() throws Exception {
        int line = signedInLeader();
        agent("Ann", 300, line);
        agent("Bob", 301, line);
        ShowMoreLeader screen = showMore("12/14/2026");
        ListAdapter agents = list(screen, R.id.ActivationList, null);
        ((CheckBox) screen.findViewById(R.id.chkSelectAllahowMore)).setChecked(true);
        click(screen, R.id.btnAttending);
        agents = list(screen, R.id.ActivationList, agents);
        assertTrue(checked(agents, 0) && checked(agents, 1));
        click(screen, R.id.btnNotAttending);
        agents = list(screen, R.id.ActivationList, agents);
        assertTrue(!checked(agents, 0) && !checked(agents, 1));
    }

    @Test
    public void aSwitchTurnsOneAgentOff() throws Exception {
        int line = signedInLeader();
        agent("Ann", 300, line);
        agent("Bob", 301, line);
        ActivationLeader screen = start(ActivationLeader.class);
        ListAdapter agents = list(screen, R.id.ActivationList, null);
        assertEquals("Ann", text(agents.getView(0, null, null), R.id.activationLeaderUser));
        // Agents start out active.
        assertTrue(checked(agents, 0));
        switchOf(agents, 0).setChecked(false);
        assertEquals("Saved Successfully.", toast());
        // A newly started screen shows what the service stored, not what the old rows display.
        agents = list(start(ActivationLeader.class), R.id.ActivationList, null);
        assertTrue(!checked(agents, 0) && checked(agents, 1));
        click(screen, R.id.btnArrowBack);
        assertNext(screen, BusLeader.class);
    }

    @Test
    public void bulkActivationCoversTheLineOrTheSearch() throws Exception {
        int line = signedInLeader();
        agent("Ann", 300, line);
        agent("Bob", 301, line);
        ActivationLeader screen = start(ActivationLeader.class);
        ListAdapter agents = list(screen, R.id.ActivationList, null);
        ((CheckBox) screen.findViewById(R.id.chkActivation)).setChecked(true);
        click(screen, R.id.btnDeactive);
        agents = list(screen, R.id.ActivationList, agents);
        assertTrue(!checked(agents, 0) && !checked(agents, 1));
        ((SearchView) screen.findViewById(R.id.SearchActivation)).setQuery("BO", false);
        agents = list(screen, R.id.ActivationList, agents);
        assertEquals(1, agents.getCount());
        // Reactivating during a search affects only the matching rows. The list then reloads to
        // both agents, with just the second one active.
        click(screen, R.id.btnReactive);
        until(() -> ((ListView) screen.findViewById(R.id.ActivationList)).getAdapter().getCount() == 2);
        agents = ((ListView) screen.findViewById(R.id.ActivationList)).getAdapter();
        assertTrue(!checked(agents, 0) && checked(agents, 1));
    }

    @Test
    public void chartsShowEachDateAndMailTheReport() throws Exception {
        int line = signedInLeader();
        int ann = agent("Ann", 300, line);
        int bob = agent("Bob", 301, line);
        mark(ann + "", "12/14/2026");
        // The first agent attends on both days and the second on one only, which gives 50 and 100.
        mark(ann + "," + bob, "12/1/2026");
        Charts screen = start(Charts.class);
        assertEquals("Charts of Line 1", text(screen, R.id.textView19));
        ListAdapter chart = list(screen, R.id.ChartList, null);
        assertEquals(2, chart.getCount());
        View first = chart.getView(0, null, null);
        View second = chart.getView(1, null, null);
        // Rows come in the order the service returns them, and here the day both agents attended
        // is listed first.
        assertEquals("12/1/2026 100%", text(first, R.id.chartDate) + " " + text(first, R.id.chartPercentage));
        assertEquals("12/14/2026 50%", text(second, R.id.chartDate) + " " + text(second, R.id.chartPercentage));
        // The bar's progress equals the percentage.
        assertEquals(50, ((ProgressBar) second.findViewById(R.id.chartBar)).getProgress());
        click(screen, R.id.btnReport);
        assertNext(screen, ChartReportSuccess.class);
        // The report is mailed to the leader's address and lists each date with its percentage.
        assertTrue(mails.toString().contains("To: leo@example.com") && mails.toString().contains("12/14/2026: 50%"));
        ChartReportSuccess done = start(ChartReportSuccess.class);
        click(done, R.id.btnReportBack);
        // The success screen's back button returns to Charts.
        assertNext(done, Charts.class);
        click(screen, R.id.btnArrowBack);
        assertNext(screen, BusLeader.class);
    }

    @Test
    public void aLineWithoutRecordsHasAnEmptyChart() throws Exception {
        agent("Ann", 300, signedInLeader());
        // Without attendance records, the chart has no rows.
        assertEquals(0, list(start(Charts.class), R.id.ChartList, null).getCount());
    }
}

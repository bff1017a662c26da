/*
 * Base class for the Robolectric screen tests. Before each test it starts a CtaService on the port
 * of the application's service URL, with one admin account, and sends that service's mail into an
 * in-memory buffer; after the test it stops the service. The static helpers drive activities: they
 * start screens, type, click and read text. They also poll the main looper until an asynchronous
 * result appears, such as a toast, a dialog, a started screen or a new list adapter. The instance
 * helpers post JSON straight to the service to lay out lines, leader accounts, agents and
 * attendance before a screen is driven, and mailedPassword reads back what the service printed as
 * mail.
 */
package com.callatro.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callatro.cta.service.CtaService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the service stand-in fresh for each test and drives the app's screens against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * Receives all the mail text the service prints; JUnit builds a new test object for each test,
     * so each test starts with an empty buffer.
     */
    final ByteArrayOutputStream mails = new ByteArrayOutputStream();
    Helper helper;
    CtaService service;

    @Before
    public void startService() throws IOException {
        // The cast needs the manifest to name Helper as the application class; otherwise every
        // test fails here with a ClassCastException.
        helper = (Helper) RuntimeEnvironment.getApplication();
        // Only the port of the service URL is used, and the service listens on localhost, so the
        // URL must name an explicit port: getPort gives -1 otherwise, which the socket address
        // rejects.
        service = new CtaService(URI.create(helper.getServiceURL()).getPort(), "admin", "secret",
                "admin@example.com", new PrintStream(mails, true));
    }

    @After
    public void stopService() {
        // Stopping frees the port, which the next test's startService binds again.
        service.stop();
    }

    /** Runs the main looper, for five seconds at most, until done holds. */
    static void until(BooleanSupplier done) {
        // 250 rounds of a 20 ms sleep make the five seconds. Each round first runs the main
        // thread's pending tasks, and the sleep lets the app's background requests progress. On
        // timeout it simply returns, so callers check the condition again themselves.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T extends Activity> T start(Class<T> screen) {
        // setup takes the activity through create, start and resume, so its views and any loading
        // it starts there already exist when this returns.
        return Robolectric.buildActivity(screen).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Object screenOrRow, int id) {
        // Works for an activity or for any view, such as a list row; the view found must be a
        // TextView, or the cast throws.
        View view = screenOrRow instanceof Activity ? ((Activity) screenOrRow).findViewById(id) : ((View) screenOrRow).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Clicks the view, after forgetting the screens started before. */
    static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    static void click(View view) {
        // getNextStartedActivity removes each intent it returns, so this empty loop pops them
        // until none is left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        // performClick runs the listener on this thread; whatever the listener posts or requests
        // runs later, inside until.
        view.performClick();
    }

    /** The next toast, waited for; it is then forgotten. */
    static String toast() {
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        // Clearing the toast makes the next toast() wait for a new one instead of returning this
        // text again. It also keeps a stale toast from ending the wait in signIn.
        ShadowToast.reset();
        return toast;
    }

    /** The message of the dialog shown last, waited for. */
    static String dialog() {
        // The latest dialog is never cleared, so a second call returns the same dialog at once
        // unless a newer one was shown.
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Asserts that the screen started the given one next, waiting for it. */
    static Intent assertNext(Activity from, Class<?> screen) {
        // peek waits without consuming the intent; get then removes it, so the next assertNext
        // looks at the screen started after this one.
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The list's adapter once it differs from old (null: once there is one). */
    static ListAdapter list(Activity screen, int id, ListAdapter old) {
        ListView list = (ListView) screen.findViewById(id);
        // Only a different adapter object ends the wait, so an adapter whose data changes in place
        // leaves the wait running until it times out.
        until(() -> list.getAdapter() != null && list.getAdapter() != old);
        // Checked again because until returns silently on timeout.
        assertTrue("list not loaded", list.getAdapter() != old);
        return list.getAdapter();
    }

    /** Signs in on Home as a person does, and returns Home. */
    static Home signIn(String user, String password) {
        Home home = start(Home.class);
        type(home, R.id.LoginUsername, user);
        type(home, R.id.LoginPass, password);
        click(home, R.id.btnLogin);
        // Waits for either a started screen or a toast but consumes neither, so the caller goes on
        // with assertNext or toast(). A toast left unread from an earlier step would end this wait
        // at once.
        until(() -> shadowOf(home).peekNextStartedActivity() != null || ShadowToast.getTextOfLatestToast() != null);
        return home;
    }

    /** Calls the stand-in directly, to lay out a test's data. */
    Object call(String method, String call, String json) throws Exception {
        // call is appended to the service URL as it stands, so it carries its own query string, as
        // in the GET helpers below.
        HttpURLConnection connection = (HttpURLConnection) new URL(helper.getServiceURL() + call).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            // The helpers below build the JSON with single quotes and bare keys, which org.json's
            // lenient parser accepts.
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException from getInputStream for an error status such as
        // 400 or 404, so a failed call fails the test here. nextValue gives a JSONObject, a
        // JSONArray or a plain value, whichever the body holds.
        return new JSONTokener(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).nextValue();
    }

    Object post(String call, String json) throws Exception {
        return call("POST", call, json);
    }

    int addLine(String name) throws Exception {
        // The name goes into the JSON unescaped, so it must not contain a single quote.
        post("Transportation/AddLine", "{lineName:'" + name + "'}");
        JSONArray lines = (JSONArray) call("GET", "Line/GetAllLines", null);
        // Takes the last listed line as the one just added, so it counts on lines being listed in
        // the order they were added. If the add is refused, for example for a name already in use,
        // it returns whichever line is listed last.
        return lines.getJSONObject(lines.length() - 1).getInt("LineId");
    }

    /** An account request for the line; the leader still waits for approval. */
    void requestAccount(String name, String email, int hitsId, int line) throws Exception {
        // The password is always pw1; hitsId and line go in as bare JSON numbers.
        post("Transportation/CreateAccount", "{userName:'" + name + "',password:'pw1',email:'" + email
                + "',hitsId:" + hitsId + ",lineId:" + line + "}");
    }

    /** "Line 1" with the approved leader leo (password pw1, HITS id 100); returns the line's id. */
    int leader() throws Exception {
        int line = addLine("Line 1");
        requestAccount("leo", "leo@example.com", 100, line);
        // Approval finds the account by its HITS id, here the 100 just requested.
        post("Transportation/Approve", "{hitsId:100,isApproved:true}");
        return line;
    }

    /** leader(), signed in on Home. */
    int signedInLeader() throws Exception {
        int line = leader();
        // Fails the test unless signing in leads to the BusLeader screen.
        assertNext(signIn("leo", "pw1"), BusLeader.class);
        return line;
    }

    /** Adds an active agent to the line; returns its id. */
    int agent(String name, int hitsId, int line) throws Exception {
        // UserId is sent as 1 for every agent.
        post("Agent/AssignUserToLine", "{AgentName:'" + name + "',HitsId:" + hitsId + ",LineId:" + line + ",UserId:1}");
        // Takes the first agent the name search lists for the line, so agent names on one line
        // should not be parts of one another.
        return ((JSONArray) call("GET", "Activation/GetUserActivations?UserNameSearch=" + name + "&lineId=" + line, null))
                .getJSONObject(0).getInt("LineAgentId");
    }

    void mark(String agentIds, String date) throws Exception {
        // attendedAgentId 0 makes the comma-joined agentIds count instead of a single id. The date
        // is sent as given and must be month/day/year without padding.
        post("Attendance/SaveAttendance", "{attendedAgentId:0,allSelectedUsersString:'" + agentIds
                + "',userId:1,date:'" + date + "',isAttended:true}");
    }

    /** The password of the last mail that gave one. */
    String mailedPassword() {
        // Scans the whole mail buffer and keeps the last match, so after several password mails
        // the newest password wins; the password ends at the first whitespace.
        Matcher password = Pattern.compile("temporary password is: (\\S+)").matcher(mails.toString());
        String last = null;
        while (password.find()) {
            last = password.group(1);
        }
        assertNotNull("no password mailed", last);
        return last;
    }
}

/*
 * Drives the admin's screens through helpers inherited from ScreenTest. Each test prepares data,
 * signs in, starts a screen, types and clicks, then checks the toast, dialog, list contents or the
 * activity opened next. Several tests keep using a screen after checking where a click went, so
 * one screen is exercised through a sequence of actions.
 */
package com.callatro.cta;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.Switch;

import org.junit.Test;

/** The admin's home, settings, password, account approvals and lines. */
public class AdminTest extends ScreenTest {

    @Test
    public void adminHomeGreetsAndOpensItsScreens() {
        signIn("admin", "secret");
        AdminLogin home = start(AdminLogin.class);
        assertEquals("Welcome admin", text(home, R.id.textView10));
        click(home, R.id.btnSettingAdmin);
        // Each click is followed at once by a check of the screen it opened, so every button's
        // target is verified in turn.
        assertNext(home, Settings.class);
        click(home, R.id.btnNotificationAdmin);
        assertNext(home, NotificationsAdmin.class);
        click(home, R.id.btnTrans_Admin);
        assertNext(home, TransportationLineAdmin.class);
    }

    @Test
    public void settingsOpensChangePasswordAndGoesBackToTheRightHome() throws Exception {
        signIn("admin", "secret");
        Settings settings = start(Settings.class);
        click(settings, R.id.btnChangePassword);
        assertNext(settings, ChangePassword.class);
        click(settings, R.id.btnArrowBack);
        assertNext(settings, AdminLogin.class);
        // Switching to a leader session changes where the back arrow of a newly started Settings
        // goes.
        signedInLeader();
        Settings leaderSettings = start(Settings.class);
        click(leaderSettings, R.id.btnArrowBack);
        assertNext(leaderSettings, BusLeader.class);
    }

    @Test
    public void changePasswordSavesTheNewOne() {
        signIn("admin", "secret");
        ChangePassword screen = start(ChangePassword.class);
        type(screen, R.id.OldPass, "secret");
        type(screen, R.id.NewPass, "secret2");
        type(screen, R.id.ConfirmNewPass, "secret2");
        click(screen, R.id.btnSubmitChangePaqss);
        assertEquals("Saved Successfully", toast());
        // Signing in with the new password and reaching AdminLogin shows that the change was
        // stored.
        assertNext(signIn("admin", "secret2"), AdminLogin.class);
        click(screen, R.id.btnCreateAccount);
        assertNext(screen, Settings.class);
    }

    @Test
    public void changePasswordAnswersShowTheirToasts() {
        signIn("admin", "secret");
        ChangePassword screen = start(ChangePassword.class);
        type(screen, R.id.NewPass, "secret2");
        type(screen, R.id.ConfirmNewPass, "secret3");
        click(screen, R.id.btnSubmitChangePaqss);
        // The old password is empty here, so the required-fields message wins even though the new
        // and confirm fields differ.
        assertEquals("Old Password, New Password and Confirm New Password are Required.", toast());
        type(screen, R.id.OldPass, "secret");
        click(screen, R.id.btnSubmitChangePaqss);
        // With all three fields filled, the mismatch between the new and confirm values is
        // reported next.
        assertEquals("Password dose not match.", toast());
        type(screen, R.id.OldPass, "wrong");
        type(screen, R.id.ConfirmNewPass, "secret2");
        click(screen, R.id.btnSubmitChangePaqss);
        // Matching new fields with a wrong old password are rejected by the check against the
        // stored password.
        assertEquals("The old password does not match", toast());
        type(screen, R.id.OldPass, "secret");
        type(screen, R.id.NewPass, "secret");
        type(screen, R.id.ConfirmNewPass, "secret");
        click(screen, R.id.btnSubmitChangePaqss);
        // Reusing the current password as the new one has its own message.
        assertEquals("New password cannot be as the old password", toast());
    }

    @Test
    public void approvingARequestLetsTheLeaderSignIn() throws Exception {
        int line = addLine("Line 1");
        requestAccount("nina", "nina@example.com", 200, line);
        agent("Ann", 300, line);
        signIn("admin", "secret");
        NotificationsAdmin screen = start(NotificationsAdmin.class);
        ListAdapter notices = list(screen, R.id.NotificationAdminList, null);
        // The list holds the pending account request first and the agent-added notice second.
        assertEquals(2, notices.getCount());
        View request = notices.getView(0, null, null);
        assertEquals("nina", text(request, R.id.textUserName));
        assertEquals("200", text(request, R.id.textUserId));
        View added = notices.getView(1, null, null);
        assertEquals("New agent has been added", text(added, R.id.textInfo));
        // Informational notices hide the approval switch.
        assertEquals(View.GONE, added.findViewById(R.id.switch2).getVisibility());
        ((Switch) request.findViewById(R.id.switch2)).setChecked(true);
        // Approving the request removes it, leaving only the agent notice.
        assertEquals(1, list(screen, R.id.NotificationAdminList, notices).getCount());
        click(screen, R.id.btnArrowBack);
        assertNext(screen, AdminLogin.class);
        assertNext(signIn("nina", "pw1"), BusLeader.class);
    }

    @Test
    public void approvingAnAccountWithABadEmailChangesNothing() throws Exception {
        requestAccount("nina", "nina-at-home", 200, addLine("Line 1"));
        signIn("admin", "secret");
        NotificationsAdmin screen = start(NotificationsAdmin.class);
        View request = list(screen, R.id.NotificationAdminList, null).getView(0, null, null);
        ((Switch) request.findViewById(R.id.switch2)).setChecked(true);
        // Approval of an email the service rejects is refused. The account stays unconfirmed, so
        // signing in fails.
        assertEquals("This user has invalid email", toast());
        signIn("nina", "pw1");
        assertEquals("This account did not confirm yet", toast());
    }

    @Test
    public void linesAreAddedAndATappedLineOpensItsCharts() {
        signIn("admin", "secret");
        TransportationLineAdmin screen = start(TransportationLineAdmin.class);
        ListAdapter lines = list(screen, R.id.ActivationList, null);
        // The screen starts with no lines, so this test relies on starting from an empty set of
        // lines.
        assertEquals(0, lines.getCount());
        type(screen, R.id.LineName, "Line A");
        click(screen, R.id.btnAddLine);
        assertEquals("Line added Successfully", dialog());
        lines = list(screen, R.id.ActivationList, lines);
        assertEquals(1, lines.getCount());
        click(lines.getView(0, null, null));
        assertNext(screen, Charts.class);
        // Tapping a line also stores its name in Helper before Charts opens.
        assertEquals("Line A", helper.getLineName());
    }

    @Test
    public void lineNamesAreRequiredAndUnique() throws Exception {
        addLine("Line A");
        // This screen is used without signing in first.
        TransportationLineAdmin screen = start(TransportationLineAdmin.class);
        click(screen, R.id.btnAddLine);
        // An empty name is caught locally with a toast, while a duplicate name comes back from the
        // service as a dialog.
        assertEquals("Line name is required.", toast());
        type(screen, R.id.LineName, "Line A");
        click(screen, R.id.btnAddLine);
        assertEquals("Line already exist", dialog());
    }
}

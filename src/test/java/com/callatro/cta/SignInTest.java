/*
 * JUnit tests of signing in and account recovery, each run against a fresh service that holds only
 * the admin account. A test lays out any lines and leader accounts by direct service calls, then
 * drives Home, ForgotPassword, ResetPassword or CreateNewAccount as a person would. It then checks
 * the toast shown, the screen started next and what Helper records. Temporary passwords are read
 * back from the captured mail.
 */
package com.callatro.cta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Signing in, remember me, forgotten and temporary passwords, new accounts. */
public class SignInTest extends ScreenTest {

    @Test
    public void adminSignsInFromTheLauncherToAdminHome() {
        // The launcher intent must point at Home, so this also checks which activity the manifest
        // marks as the launcher.
        Intent launcher = helper.getPackageManager().getLaunchIntentForPackage(helper.getPackageName());
        assertEquals(Home.class.getName(), launcher.getComponent().getClassName());
        // Built from the launcher intent rather than with start, as when the app is opened from
        // the home screen.
        Home home = Robolectric.buildActivity(Home.class, launcher).setup().get();
        type(home, R.id.LoginUsername, "admin");
        type(home, R.id.LoginPass, "secret");
        click(home, R.id.btnLogin);
        assertNext(home, AdminLogin.class);
        // After an admin signs in, the application object reports admin.
        assertTrue(helper.isAdmin());
    }

    @Test
    public void signInAnswersShowTheirToasts() throws Exception {
        // A name made of one space must count as missing, so the screen is expected to trim the
        // name before its check.
        signIn(" ", "secret");
        assertEquals("User name and Password are Required.", toast());
        // An unknown name and a wrong password for a known name give different toasts.
        signIn("nobody", "secret");
        assertEquals("Incorrect User Name or Password", toast());
        signIn("admin", "wrong");
        assertEquals("Password is Incorrect", toast());
        leader();
        // Sending the approval again with isApproved false deactivates the account that leader()
        // has just approved.
        post("Transportation/Approve", "{hitsId:100,isApproved:false}");
        signIn("leo", "pw1");
        assertEquals("This account has been deactivated", toast());
    }

    @Test
    public void rememberMeKeepsOrClearsTheSignIn() {
        Home home = start(Home.class);
        ((CheckBox) home.findViewById(R.id.chkLoginRememberMe)).setChecked(true);
        type(home, R.id.LoginUsername, "admin");
        type(home, R.id.LoginPass, "secret");
        // With remember me checked, signing in stores the name and password, which the new Home
        // built next shows again.
        click(home, R.id.btnLogin);
        // A second Home instance gets the fields back, so they outlive the activity that took
        // them.
        Home again = start(Home.class);
        assertEquals("admin", text(again, R.id.LoginUsername));
        assertEquals("secret", text(again, R.id.LoginPass));
        ((CheckBox) again.findViewById(R.id.chkLoginRememberMe)).setChecked(false);
        // The new Home below is built right after this click with no wait, so the saved sign-in
        // must be cleared by the click itself.
        click(again, R.id.btnLogin);
        assertEquals("", text(start(Home.class), R.id.LoginUsername));
    }

    @Test
    public void forgotPasswordMailsATemporaryPasswordThatLeadsToReset() {
        ForgotPassword screen = start(ForgotPassword.class);
        type(screen, R.id.ForgotUsername, "admin");
        click(screen, R.id.btnForgotSubmit);
        // After the request the screen goes back to Home; the toast is checked after that.
        assertNext(screen, Home.class);
        assertEquals("A temporary password has been sent to your email", toast());
        // Signing in with the mailed temporary password must lead to ResetPassword, not to the
        // admin's screen.
        assertNext(signIn("admin", mailedPassword()), ResetPassword.class);
    }

    @Test
    public void forgotPasswordNeedsAKnownName() {
        ForgotPassword screen = start(ForgotPassword.class);
        click(screen, R.id.btnForgotSubmit);
        assertEquals("User name is Required.", toast());
        type(screen, R.id.ForgotUsername, "nobody");
        click(screen, R.id.btnForgotSubmit);
        assertEquals("Incorrect User Name", toast());
    }

    @Test
    public void resetTemporaryPasswordLeadsToTheLeadersLine() throws Exception {
        int line = leader();
        // Requests the temporary password by a direct GET, without the ForgotPassword screen; the
        // result only matters through the mail it produces.
        call("GET", "Transportation/ForgotPassword?userName=leo", null);
        String temporary = mailedPassword();
        Intent reset = assertNext(signIn("leo", temporary), ResetPassword.class);
        // ResetPassword is built from the intent Home sent, so it gets whatever extras Home put in
        // it.
        ResetPassword screen = Robolectric.buildActivity(ResetPassword.class, reset).setup().get();
        type(screen, R.id.ReserPass_NewPass, "pw2");
        type(screen, R.id.ReserPass_ConfirmNewPass, "pw2");
        click(screen, R.id.btnResetPass_submit);
        assertNext(screen, BusLeader.class);
        // The new password leads to the leader's screen, and Helper holds the id of the leader's
        // line.
        assertEquals(line, helper.getLineId());
        // The leader's calendar title shows the name of that line.
        assertEquals("Calendar of Line 1", text(start(CalendarLeader.class), R.id.textView19));
        // The temporary password no longer works once the new one is set.
        signIn("leo", temporary);
        assertEquals("Password is Incorrect", toast());
    }

    @Test
    public void resetPasswordNeedsBothEqual() {
        // Started on its own, with no intent from Home.
        ResetPassword screen = start(ResetPassword.class);
        type(screen, R.id.ReserPass_NewPass, "pw2");
        // Only the new password is typed, so the confirmation is missing.
        click(screen, R.id.btnResetPass_submit);
        assertEquals("The password and its confirmation are required.", toast());
        // Both fields filled but different give the mismatch toast.
        type(screen, R.id.ReserPass_ConfirmNewPass, "pw3");
        click(screen, R.id.btnResetPass_submit);
        assertEquals("The password and its confirmation do not match.", toast());
    }

    @Test
    public void newAccountWaitsForApproval() throws Exception {
        // Exactly one line exists, so the spinner must come to hold exactly that line.
        addLine("Line 1");
        CreateNewAccount screen = start(CreateNewAccount.class);
        Spinner lines = (Spinner) screen.findViewById(R.id.lineSpinner);
        // The spinner fills only after the list of lines arrives; waiting for its one entry keeps
        // the submit from running with no line to choose.
        until(() -> lines.getCount() == 1);
        type(screen, R.id.Create_New_Acc_UserName, "nina");
        type(screen, R.id.Create_New_Acc_Pass, "pw1");
        type(screen, R.id.Create_New_Acc_Email, "nina@example.com");
        type(screen, R.id.Create_New_Acc_HitsId, "200");
        click(screen, R.id.btnCreateNewAccSubmit);
        // Submitting leads to the success screen, but the account is still pending.
        assertNext(screen, SuccessCreateNewAccount.class);
        signIn("nina", "pw1");
        // Signing in to a pending account shows this toast instead of opening a screen.
        assertEquals("This account did not confirm yet", toast());
        // The success screen's button leads back to Home.
        SuccessCreateNewAccount done = start(SuccessCreateNewAccount.class);
        click(done, R.id.btnSuccesscreate);
        assertNext(done, Home.class);
    }

    @Test
    public void newAccountNeedsEveryFieldAndFreeNameAndHitsId() throws Exception {
        // An account with this name and HITS id 200 exists before the form is used.
        requestAccount("nina", "nina@example.com", 200, addLine("Line 1"));
        CreateNewAccount screen = start(CreateNewAccount.class);
        until(() -> ((Spinner) screen.findViewById(R.id.lineSpinner)).getCount() == 1);
        type(screen, R.id.Create_New_Acc_UserName, "nina");
        type(screen, R.id.Create_New_Acc_Pass, "pw1");
        // The email is still empty and the name is taken, so getting the email toast shows that
        // the email check comes before the name check.
        type(screen, R.id.Create_New_Acc_HitsId, "201");
        click(screen, R.id.btnCreateNewAccSubmit);
        assertEquals("Email is required.", toast());
        type(screen, R.id.Create_New_Acc_Email, "nina@example.com");
        // With the email filled in, the taken name is reported.
        click(screen, R.id.btnCreateNewAccSubmit);
        assertEquals("The User Name is already exist.", toast());
        type(screen, R.id.Create_New_Acc_UserName, "nora");
        // A free name with the taken HITS id 200 is reported last.
        type(screen, R.id.Create_New_Acc_HitsId, "200");
        click(screen, R.id.btnCreateNewAccSubmit);
        assertEquals("The HITS Id is already exist.", toast());
    }
}

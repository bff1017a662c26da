/*
 * The login screen. On open it fills the username and password fields from the "userdetails"
 * preferences if a username was saved. Its buttons open ForgotPassword, CreateNewAccount, or start
 * a login. A login checks that both fields are filled, saves or blanks the stored credentials
 * according to the checkbox, and sends them as a GET to the service. The "result" string in the
 * JSON reply decides what goes into the shared Helper application object (user id, line id and
 * name, admin flag) and which screen opens next. Back closes the whole task.
 */
package com.callatro.cta;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends AppCompatActivity {
    Button btnLogin;
    Button btnForgot;
    Button btnCreateAccount;
    /**
     * Assigned in the login click handler, not in onCreate, so invokeWS depends on a login click
     * having run first to build its URL and store results.
     */
    Helper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        //Remember me
        CheckBox rememberMe = (CheckBox) findViewById(R.id.chkLoginRememberMe);
        EditText userName = (EditText) findViewById(R.id.LoginUsername);
        EditText password = (EditText) findViewById(R.id.LoginPass);

        SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
        // Unchecking "remember me" stores empty strings rather than removing keys, so this empty
        // check is what treats that case as nothing saved and leaves the fields blank.
        if (!userDetails.getString("username", "").equals("")) {
            userName.setText(userDetails.getString("username", ""));
            password.setText(userDetails.getString("password", ""));
            rememberMe.setChecked(true);
        }

        btnForgot = (Button) findViewById(R.id.btnForgot);
        btnForgot.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this, ForgotPassword.class);
                startActivity(i);
            }
        });

        btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
        btnCreateAccount.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Home.this, CreateNewAccount.class);
                startActivity(i);
            }
        });

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The application context is the Helper instance, so values set on it here are
                // visible to every other screen.
                helper = (Helper)getApplicationContext();
                EditText userName = (EditText) findViewById(R.id.LoginUsername);
                EditText password = (EditText) findViewById(R.id.LoginPass);
                // Both values are trimmed, so whitespace-only input counts as empty, e.g. "  "
                // becomes "" and shows the toast instead of calling the service.
                String userNameString = userName.getText().toString().trim();
                String passwordString = password.getText().toString().trim();
                if (!(userNameString.equals("")) && !(passwordString.equals(""))){ //Check if the used did not entered anything then show toast if not continue to invoke WS
                    //Remember me
                    CheckBox rememberMe = (CheckBox) findViewById(R.id.chkLoginRememberMe);
                    SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
                    SharedPreferences.Editor edit = userDetails.edit();
                    if(rememberMe.isChecked()){

                        // clear() wipes every key in "userdetails" before the new pair is written,
                        // and commit() writes synchronously. This happens before the request, so
                        // the choice is saved whether or not the login succeeds.
                        edit.clear();
                        edit.putString("username", userNameString);
                        edit.putString("password", passwordString);
                        edit.commit();
                    } else {
                        edit.clear();
                        edit.putString("username", "");
                        edit.putString("password", "");
                        edit.commit();
                    }

                    RequestParams params = new RequestParams();
                    params.put("userName", userNameString);
                    params.put("password", passwordString);
                    // The function name ends in "?" and is appended to the service URL from
                    // Helper; RequestParams supplies the userName and password query values.
                    invokeWS(params,"Transportation/GetUser?");
                }
                else{
                    Toast.makeText(Home.this, "User name and Password are Required.",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Sends an asynchronous GET to the service URL plus functionName and maps the reply onto
     * Helper and the next screen; the caller returns before any callback runs.
     */
    public void invokeWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(helper.getServiceURL()+functionName,params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBytes) {
                // response stays null only if UTF-8 decoding throws, which leads to the "Service
                // is not working" toast below.
                String response = null;
                try {
                    response = new String(responseBytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);

                        EditText userName = (EditText) findViewById(R.id.LoginUsername);
                        // The stored user name is the field's trimmed text read when the reply
                        // arrives, not the string captured when the request was sent.
                        String userNameString = userName.getText().toString().trim();
                        helper.setUserName(userNameString);

                        // Each branch calls getString("result") again. A result that matches none
                        // of the branches does nothing, and the user stays on this screen.
                        if (responseJson.getString("result").equals("IsAdmin")){
                            // userId is read with getString and parsed, so the service may send it
                            // as a JSON number or a numeric string.
                            helper.setUserId(Integer.parseInt(responseJson.getString("userId")));
                            helper.setAdmin(true);
                            Intent adminLogin = new Intent(Home.this, AdminLogin.class);
                            startActivity(adminLogin);
                        }
                        else if (responseJson.getString("result").equals("TeamLeaderIsNotTemp")){
                            helper.setUserId(Integer.parseInt(responseJson.getString("userId")));
                            // Team leaders also need lineId and lineName; a missing key throws
                            // JSONException, which lands in the catch below.
                            helper.setLineId(Integer.parseInt(responseJson.getString("lineId")));
                            helper.setLineName(responseJson.getString("lineName"));
                            helper.setAdmin(false);
                            Intent busLeader = new Intent(Home.this, BusLeader.class);
                            startActivity(busLeader);
                        }
                        else if (responseJson.getString("result").equals("IsAdminTemp")){
                            helper.setUserId(Integer.parseInt(responseJson.getString("userId")));
                            helper.setAdmin(true);
                            // Temporary-password accounts go to ResetPassword with the untrimmed
                            // field text as the "UserName" extra, which that screen sends as
                            // "username".
                            Intent resetPassword = new Intent(Home.this, ResetPassword.class)
                                    .putExtra("UserName",userName.getText().toString());
                            startActivity(resetPassword);
                        }
                        else if (responseJson.getString("result").equals("TeamLeaderIsTemp")){
                            helper.setUserId(Integer.parseInt(responseJson.getString("userId")));
                            helper.setLineId(Integer.parseInt(responseJson.getString("lineId")));
                            helper.setLineName(responseJson.getString("lineName"));
                            helper.setAdmin(false);
                            Intent resetPassword = new Intent(Home.this, ResetPassword.class)
                                    .putExtra("UserName",userName.getText().toString());
                            startActivity(resetPassword);
                        }
                        else if (responseJson.getString("result").equals("TeamLeaderIsNotApproved")){
                            // Rejected logins only show a toast, but Helper's user name has
                            // already been set above.
                            Toast.makeText(Home.this, "This account did not confirm yet", Toast.LENGTH_SHORT).show();
                        }
                        else if (responseJson.getString("result").equals("IsDeactivated")){
                            Toast.makeText(Home.this, "This account has been deactivated", Toast.LENGTH_SHORT).show();
                        }
                        else if (responseJson.getString("result").equals("No User")){
                            Toast.makeText(Home.this, "Incorrect User Name or Password",Toast.LENGTH_SHORT).show();
                        }
                        else if (responseJson.getString("result").equals("Notuser")){
                            Toast.makeText(Home.this, "Password is Incorrect",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{

                        Toast.makeText(Home.this, "Service is not working",Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Catches a body that is not a JSON object or a reply missing one of the keys
                    // read above; the parser's message is shown.
                    Toast.makeText(Home.this, e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                // Runs for network errors and non-2xx statuses; the throwable's message is shown
                // as the toast.
                Toast.makeText(Home.this, error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // finishAffinity needs API 16. Below that, super.onBackPressed is never called, so Back
        // does nothing on this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            finishAffinity();
        }
    }
}

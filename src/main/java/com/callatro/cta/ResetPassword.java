/*
 * Lets a user with a temporary password choose a new one. The username comes from the "UserName"
 * intent extra that the login screen supplies. The submit button requires both fields to be
 * non-empty and exactly equal, then sends a GET to Transportation/ChangePassword with username,
 * newPassword and newConfirmedPassword. A reply result of "IsAdmin" opens AdminLogin, and
 * "IsNotAdmin" opens BusLeader.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity {
    Helper helper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // The cast Helper supplies the service URL used by the request method.
        helper = (Helper)getApplicationContext();
        Button btnResetPass_submit = (Button) findViewById(R.id.btnResetPass_submit);
        btnResetPass_submit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                TextView reserPass_NewPass = (TextView)findViewById(R.id.ReserPass_NewPass);
                TextView reserPass_ConfirmNewPass = (TextView)findViewById(R.id.ReserPass_ConfirmNewPass);
                // Unlike login, these values are not trimmed, so a single space counts as a filled
                // field.
                if (reserPass_NewPass.getText().toString().equals("") || reserPass_ConfirmNewPass.getText().toString().equals("")){
                    Toast.makeText(ResetPassword.this, "The password and its confirmation are required.",Toast.LENGTH_LONG).show();
                }
                else{
                    RequestParams params = new RequestParams();
                    String newPass = reserPass_NewPass.getText().toString();
                    String confirmPass = reserPass_ConfirmNewPass.getText().toString();
                    // Exact, case-sensitive comparison: "abc" and "abc " do not match and show the
                    // mismatch toast.
                    if (newPass.equals(confirmPass)) {

                        // Both password values are sent, even though they are equal at this point.
                        params.put("username", getIntent().getStringExtra("UserName"));
                        params.put("newPassword", reserPass_NewPass.getText().toString());
                        params.put("newConfirmedPassword", reserPass_ConfirmNewPass.getText().toString());

                        invokeForgotPasswordWS(params, "Transportation/ChangePassword?");
                    }
                    else{
                        Toast.makeText(ResetPassword.this, "The password and its confirmation do not match.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    /**
     * Sends the change-password GET built in onCreate and opens the next screen according to the
     * reply's "result".
     */
    public void invokeForgotPasswordWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(helper.getServiceURL()+functionName,params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBytes) {
                String response = null;
                try {
                    response = new String(responseBytes,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);
                        // A result other than "IsAdmin" or "IsNotAdmin" does nothing, and the user
                        // stays on this screen.
                        if (responseJson.getString("result").equals("IsAdmin")){
                            Intent x = new Intent(ResetPassword.this, AdminLogin.class);
                            startActivity(x);
                        }
                        else if (responseJson.getString("result").equals("IsNotAdmin")){
                            Intent x = new Intent(ResetPassword.this, BusLeader.class);
                            startActivity(x);
                        }
                    }
                    else{
                        // Reached only when UTF-8 decoding of the body failed and left response
                        // null.
                        Toast.makeText(ResetPassword.this, "Service is not working",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Catches a body that is not a JSON object or one without a "result" key; the
                    // parser's message is shown.
                    Toast.makeText(ResetPassword.this, e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                // Network errors and non-2xx statuses show the throwable's message.
                Toast.makeText(ResetPassword.this, error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }
}

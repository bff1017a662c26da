/*
 * Sends a user name to the service's forgot-password call and reacts to the result it returns. The
 * submit button rejects a blank name locally; otherwise invokeWS issues a GET with userName as a
 * query parameter. A "Sent" answer shows a toast and opens Home, while "No User" keeps the user
 * here with an error toast.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the service to give the account a new temporary password and mail it. Signing in with it
 * leads to ResetPassword.
 */
public class ForgotPassword extends AppCompatActivity {
    Button btnForgotSubmit;
    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        helper = (Helper) getApplicationContext();

        btnForgotSubmit = (Button) findViewById(R.id.btnForgotSubmit);
        btnForgotSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText userName = (EditText) findViewById(R.id.ForgotUsername);
                String userNameString = userName.getText().toString().trim();
                // The name is trimmed first, so spaces alone count as blank and no request is
                // made.
                if (!userNameString.equals("")) {
                    RequestParams params = new RequestParams();
                    params.put("userName", userNameString);
                    invokeWS(params, "Transportation/ForgotPassword?");
                } else {
                    Toast.makeText(ForgotPassword.this, "User name is Required.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The call name ends in "?", and the user name travels as a query parameter rather than in a
     * body.
     */
    public void invokeWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(helper.getServiceURL() + functionName, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBytes) {
                String response = null;
                try {
                    // The body is decoded as UTF-8 and parsed as a JSON object holding a result
                    // string.
                    response = new String(responseBytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if (response != null) {
                        JSONObject responseJson = new JSONObject(response);
                        if (responseJson.getString("result").equals("Sent")) {
                            Toast.makeText(ForgotPassword.this, "A temporary password has been sent to your email", Toast.LENGTH_SHORT).show();
                            // Toasts are not tied to an activity, so the confirmation stays
                            // visible while Home opens.
                            Intent home = new Intent(ForgotPassword.this, Home.class);
                            startActivity(home);
                        } else if (responseJson.getString("result").equals("No User")) {
                            // The match is exact, so "No User" must be spelled with that space and
                            // capitalisation.
                            Toast.makeText(ForgotPassword.this, "Incorrect User Name", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ForgotPassword.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or one without a result key, shows the parser's
                    // message.
                    Toast.makeText(ForgotPassword.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                // Network and HTTP failures show the throwable's message.
                Toast.makeText(ForgotPassword.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}

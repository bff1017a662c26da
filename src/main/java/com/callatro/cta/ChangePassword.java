/*
 * Password change screen: the submit button checks that the old, new and confirmation fields are
 * all filled in and that new and confirmation agree, and only then calls invokeWS. invokeWS reads
 * the fields again, posts the user id with the old and new passwords as JSON to the service, and
 * turns the service's result code into a toast. A second button goes back to Settings.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {

    /**
     * Set only inside invokeWS, so it stays null until the first valid submission.
     */
    Helper helper;
    Button btnSubmitChangePaqss;
    Button btnCreateAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        btnSubmitChangePaqss = (Button) findViewById(R.id.btnSubmitChangePaqss);
        btnSubmitChangePaqss.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText oldPass = (EditText) findViewById(R.id.OldPass);
                EditText newPass = (EditText) findViewById(R.id.NewPass);
                EditText confirmNewPass = (EditText) findViewById(R.id.ConfirmNewPass);
                // Values are trimmed, so a field holding only spaces counts as empty, and a
                // confirmation of xyz plus a trailing space still matches a new password of xyz.
                String oldPassString = oldPass.getText().toString().trim();
                String newPassString = newPass.getText().toString().trim();
                String confirmNewPassString = confirmNewPass.getText().toString().trim();

                if (oldPassString.equals("") || newPassString.equals("") || confirmNewPassString.equals("")) {
                  Toast.makeText(ChangePassword.this, "Old Password, New Password and Confirm New Password are Required.", Toast.LENGTH_SHORT).show();
                } else {
                    // The comparison is case-sensitive; Abc and abc do not match.
                    if (newPassString.equals(confirmNewPassString)) {
                        invokeWS("Transportation/ChangePasswordFromSettings?");
                    } else {
                        Toast.makeText(ChangePassword.this, "Password dose not match.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Returns to Settings without sending anything.
        btnCreateAccount = (Button) findViewById(R.id.btnCreateAccount);
        btnCreateAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(ChangePassword.this, Settings.class);
                startActivity(i);
            }
        });
    }

    /**
     * The field values are re-read from the views rather than passed in, so whatever the fields
     * hold when this runs is sent. The confirmation is not part of the request because the caller
     * has already checked that it matches.
     */
    public void invokeWS(String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();
        helper = (Helper) getApplicationContext();
        EditText oldPass = (EditText) findViewById(R.id.OldPass);
        EditText newPass = (EditText) findViewById(R.id.NewPass);
        EditText confirmNewPass = (EditText) findViewById(R.id.ConfirmNewPass);
        String oldPassString = oldPass.getText().toString().trim();
        String newPassString = newPass.getText().toString().trim();
        String confirmNewPassString = confirmNewPass.getText().toString().trim();
        JSONObject jasonObj = new JSONObject();

        try {
            jasonObj.put("userId", helper.getUserId());
            jasonObj.put("oldPassword", oldPassString);
            jasonObj.put("newPassword", newPassString);

            // This StringEntity constructor declares UnsupportedEncodingException, which is why
            // that exception is caught at the end alongside JSONException from the put calls.
            StringEntity entity = new StringEntity(jasonObj.toString(), "application/json", "UTF-8");
            Context context = getApplicationContext();
            client.post(context, helper.getServiceURL() + functionName, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String data = null; //contain the response.

                    try {
                        data = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (data != null) {
                            JSONObject responseJson = new JSONObject(data);
                            // Result codes are matched exactly: Changed, NotMatched,
                            // OLdPassNewPass and Error each map to a toast, and any other value
                            // shows nothing. A missing result field throws JSONException, and its
                            // message is shown instead.
                            if (responseJson.getString("result").equals("Changed")) {
                                Toast.makeText(ChangePassword.this, "Saved Successfully", Toast.LENGTH_SHORT).show();
                            } else if (responseJson.getString("result").equals("NotMatched")) {
                                Toast.makeText(ChangePassword.this, "The old password does not match", Toast.LENGTH_SHORT).show();
                            } else if (responseJson.getString("result").equals("OLdPassNewPass")) {
                                Toast.makeText(ChangePassword.this, "New password cannot be as the old password", Toast.LENGTH_SHORT).show();
                            } else if (responseJson.getString("result").equals("Error")) {
                                Toast.makeText(ChangePassword.this, "The user does not found", Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(ChangePassword.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Toast.makeText(ChangePassword.this, e.getMessage(), Toast.LENGTH_SHORT).show();//showing error message text
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Transport failures, including non-2xx responses, surface only as the
                    // throwable's message.
                    Toast.makeText(ChangePassword.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (JSONException e1) {
            Toast.makeText(ChangePassword.this, e1.getMessage(), Toast.LENGTH_SHORT).show();//showing error message text
        } catch (UnsupportedEncodingException e1) {
            Toast.makeText(ChangePassword.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}

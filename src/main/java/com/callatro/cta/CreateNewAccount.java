/*
 * Collects a new leader's details and asks the service to create the account on a chosen line.
 * onCreate starts loading every line, and the response fills lineSpinner with line names while
 * recording each position's LineId in spinnerMap. That map is the only link between the line the
 * user picks and the id that is sent. Submit validates the trimmed fields, turns hitsId and the
 * mapped line id into ints, and passes a JSON object to invokeCreateAccountWS, whose result code
 * chooses between opening SuccessCreateNewAccount and showing a toast.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leader's request for an account on a line. The new account cannot sign in until an admin
 * approves it in NotificationsAdmin.
 */
public class CreateNewAccount extends AppCompatActivity {

    Button btnCreateNewAccSubmit;
    Helper helper;
    /**
     * Keys are spinner positions. Values are line ids as strings.
     */
    HashMap<Integer, String> spinnerMap = new HashMap<Integer, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_new_account);
        this.helper = ((Helper) getApplicationContext());
        RequestParams params = new RequestParams();
        // Listing all lines needs no query parameters, and the request runs while the rest of the
        // screen is wired.
        invokeGetLinesWS(params, "Line/GetAllLines");

        btnCreateNewAccSubmit = (Button) findViewById(R.id.btnCreateNewAccSubmit);
        btnCreateNewAccSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText userNameControl = (EditText) findViewById(R.id.Create_New_Acc_UserName);
                EditText passwordControl = (EditText) findViewById(R.id.Create_New_Acc_Pass);
                EditText emailControl = (EditText) findViewById(R.id.Create_New_Acc_Email);
                EditText hitsIdControl = (EditText) findViewById(R.id.Create_New_Acc_HitsId);
                Spinner spinner = (Spinner) findViewById(R.id.lineSpinner);
                // Trimming means input made only of spaces counts as empty.
                String userName = userNameControl.getText().toString().trim();
                String password = passwordControl.getText().toString().trim();
                String email = emailControl.getText().toString().trim();
                String hitsId = hitsIdControl.getText().toString().trim();
                // With no lines loaded, the spinner reports position -1
                // (AdapterView.INVALID_POSITION). That position has no map entry, so lineId is
                // null.
                String lineId = spinnerMap.get(spinner.getSelectedItemPosition());
                // The checks run in this order, and only the first missing value is reported.
                // Nothing is sent until all of them pass.
                if (userName.equals("")) {
                    Toast.makeText(getApplicationContext(), "User Name is required.", Toast.LENGTH_LONG).show();
                } else if (password.equals("")) {
                    Toast.makeText(getApplicationContext(), "Password is required.", Toast.LENGTH_LONG).show();
                } else if (email.equals("")) {
                    Toast.makeText(getApplicationContext(), "Email is required.", Toast.LENGTH_LONG).show();
                } else if (hitsId.equals("")) {
                    Toast.makeText(getApplicationContext(), "hitsId is required.", Toast.LENGTH_LONG).show();
                } else if (lineId == null) {
                    Toast.makeText(getApplicationContext(), "Line is required.", Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jasonObj = new JSONObject();
                    try {
                        jasonObj.put("userName", userName);
                        jasonObj.put("password", password);
                        jasonObj.put("email", email);
                        // hitsId and lineId are sent as JSON numbers, so "300" and "4" go out as
                        // 300 and 4.
                        jasonObj.put("hitsId", Integer.valueOf(hitsId));
                        jasonObj.put("lineId", Integer.valueOf(lineId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The call name keeps its trailing "?", and the JSON travels as the POST body.
                    invokeCreateAccountWS("Transportation/CreateAccount?", jasonObj);
                }
            }
        });
    }

    /**
     * Loads all lines into the spinner.
     */
    public void invokeGetLinesWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(this.helper.getServiceURL() + functionName, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String str = null;
                try {
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    if (str != null) {
                        JSONArray responseJSON = new JSONArray(str);
                        Spinner spinner = (Spinner) findViewById(R.id.lineSpinner);
                        ArrayList<String> list = new ArrayList<String>();
                        for (int i = 0; i < responseJSON.length(); i++) {
                            // Position i stores the i-th line's LineId, read as an int and kept as
                            // a string, so LineId 4 is stored as "4".
                            CreateNewAccount.this.spinnerMap.put(i, String.valueOf(responseJSON.getJSONObject(i).getInt("LineId")));
                            // Names are added in the same loop, so spinner position i and map key
                            // i always describe the same line.
                            list.add(responseJSON.getJSONObject(i).getString("LineName"));
                        }
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(CreateNewAccount.this, android.R.layout.simple_spinner_item, list);
                        // Uses the platform's simple spinner layouts for the closed item and for
                        // the drop-down rows.
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                    } else {
                        Toast.makeText(CreateNewAccount.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON array, or an item without LineId or LineName,
                    // stops before the adapter is set. The spinner stays empty and the parser's
                    // message is shown.
                    Toast.makeText(CreateNewAccount.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network and HTTP failures show the throwable's message.
                Toast.makeText(CreateNewAccount.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts userName, password, email, hitsId and lineId. The server answers with a result code.
     */
    public void invokeCreateAccountWS(String functionName, JSONObject jasonObj) {
        AsyncHttpClient client = new AsyncHttpClient();
        try {
            // The JSON text is encoded as UTF-8 with an application/json type. An encoding
            // exception is caught at the end of this method and shown as a toast.
            StringEntity entities = new StringEntity(jasonObj.toString(), "application/json", "UTF-8");
            Context context = getApplicationContext();
            client.post(context, this.helper.getServiceURL() + functionName, entities, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String str = null;
                            try {
                                str = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                if (str != null) {
                                    JSONObject responseJSON = new JSONObject(str);
                                    // A missing result key throws and is shown by the catch below.
                                    String result = responseJSON.getString("result");
                                    // "Created" is the only answer that leaves this screen.
                                    if (result.equals("Created")) {
                                        Intent i = new Intent(CreateNewAccount.this, SuccessCreateNewAccount.class);
                                        startActivity(i);
                                    } else if (result.equals("UserExists")) {
                                        Toast.makeText(CreateNewAccount.this, "The User Name is already exist.", Toast.LENGTH_LONG).show();
                                    } else if (result.equals("uniqeInUser")) {
                                        Toast.makeText(CreateNewAccount.this, "The HITS Id is already exist.", Toast.LENGTH_LONG).show();
                                    } else {
                                        // Any other code shows the raw response JSON.
                                        Toast.makeText(CreateNewAccount.this, responseJSON.toString(), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(CreateNewAccount.this, "Service is not working", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(CreateNewAccount.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            Toast.makeText(CreateNewAccount.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}

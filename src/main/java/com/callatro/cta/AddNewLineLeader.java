/*
 * Adds an agent to the helper's current line. onCreate fetches all lines, and the spinner offers
 * only the one whose LineId equals the helper's. The submit button checks the name and HITS ID
 * fields, builds a complexAgent and posts it through invokeCreateAgentWS. The LineId posted comes
 * from the helper. The server's result string decides which dialog or toast is shown.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class AddNewLineLeader extends AppCompatActivity {

    Button btnAddLineSubmit;
    Helper helper;
    ImageButton btnArrowBack;
    /**
     * Maps each offered line's index in the fetched JSON array to its LineId as a string.
     */
    HashMap<Integer, String> spinnerMap = new HashMap<Integer, String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_line_leader);
        this.helper = ((Helper) getApplicationContext());
        RequestParams params = new RequestParams();
        // No query parameters are sent; the whole list of lines is fetched and then filtered on
        // the device.
        invokeGetAgentLineWS(params, "Line/GetAllLines");

        btnAddLineSubmit=(Button)findViewById(R.id.btnAddLineSubmit);
        btnAddLineSubmit.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                EditText userNameControl = (EditText)findViewById(R.id.userNameAddNew);
                EditText hitsIdControl = (EditText)findViewById(R.id.Create_New_Acc_HitsId);
                String userName=userNameControl.getText().toString().trim();
                String hitsId=hitsIdControl.getText().toString().trim();
                // Both fields are trimmed first, so input of only spaces counts as empty. The name
                // is checked before hitsId, so only one message shows at a time.
                if(userName.equals("")){
                    Toast.makeText(getApplicationContext(), "Agent Name is required.", Toast.LENGTH_LONG).show();
                }else if(hitsId.equals("")){
                    Toast.makeText(getApplicationContext(), "hitsId is required.", Toast.LENGTH_LONG).show();
                }else{
                    complexAgent agent=new complexAgent();
                    agent.setAgentName(userName);
                    // hitsId must be a decimal integer within int range; otherwise Integer.valueOf
                    // throws NumberFormatException and nothing is sent.
                    try {
                        // A leading sign is accepted, so "-5" passes and is sent as -5. "12a" or
                        // "99999999999" reach the catch below.
                        agent.setHitsId(Integer.valueOf(hitsId));
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "hitsId must be a number.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Spinner spinner = (Spinner) findViewById(R.id.lineSpinner);
                    String lineName = AddNewLineLeader.this.spinnerMap.get(spinner.getSelectedItemPosition());
                    // The line comes from the helper, so the agent goes to that line whatever the
                    // spinner shows.
                    agent.setLineId(helper.getLineId());
                    invokeCreateAgentWS("Agent/AssignUserToLine?", agent);
                }
            }
        });

        btnArrowBack = (ImageButton)findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent(AddNewLineLeader.this, BusLeader.class);
                startActivity (i);
            }
        });


    }
    /**
     * Fetches all lines and fills the spinner with the names of those whose LineId equals the
     * helper's, recording each one in spinnerMap. If none match, the spinner gets an empty
     * adapter.
     */
    public void invokeGetAgentLineWS(RequestParams params, String functionName)
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();

        client.get(this.helper.getServiceURL() + functionName, params ,new AsyncHttpResponseHandler() {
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
                    if(str!=null)
                    {
                        JSONArray responseJSON = new JSONArray(str);
                        Spinner spinner = (Spinner) findViewById(R.id.lineSpinner);
                        ArrayList<String> list = new ArrayList<String>();
                        for(int i=0;i<responseJSON.length();i++){
                            int lineId  = responseJSON.getJSONObject(i).getInt("LineId");
                            // Only the helper's current line is offered in the spinner
                            if(lineId==helper.getLineId()){
                                AddNewLineLeader.this.spinnerMap.put(i,String.valueOf(lineId));
                                String lineName  = responseJSON.getJSONObject(i).getString("LineName");
                                list.add(lineName);
                            }

                        }
                        // The spinner's adapter is replaced on each successful response, built
                        // from the names kept above.
                        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(AddNewLineLeader.this, android.R.layout.simple_spinner_item,list);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(dataAdapter);
                    }
                    else
                    {
                        Toast.makeText(AddNewLineLeader.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(AddNewLineLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Toast.makeText(AddNewLineLeader.this, error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Posts the agent as JSON together with the logged-in user's ID. It maps the result string to
     * feedback: "Changed" opens a dialog, "uniqeInUser" and "uniqeInLineAgent" show the same
     * already-exists toast, "Error" shows a save-error toast, and anything else shows the raw
     * reply.
     */
    public void invokeCreateAgentWS(String functionName, complexAgent agent)
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jasonObj = new JSONObject();
        try {
            jasonObj.put("AgentName",agent.getAgentName());
            // HitsId goes out as a JSON number, already checked as an int by the caller.
            jasonObj.put("HitsId",agent.getHitsId());
            jasonObj.put("LineId",agent.getLineId());
            jasonObj.put("UserId",helper.getUserId());

            // The body is encoded as UTF-8, so agent names with characters outside Latin-1 reach
            // the service intact.
            StringEntity entities = new StringEntity(jasonObj.toString(), "application/json", "UTF-8");
            Context context=getApplicationContext();
            client.post(context, this.helper.getServiceURL() + functionName,entities,"application/json",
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
                                if(str!=null)
                                {
                                    JSONObject responseJSON = new JSONObject(str);
                                    String result = responseJSON.getString("result");
                                    // Only this exact string counts as success; the strings are
                                    // compared case-sensitively.
                                    if(result.equals("Changed")){
                                        // Success is shown in a dialog with an OK button rather
                                        // than a toast. The form fields are not cleared, so
                                        // pressing submit again sends the same agent.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(AddNewLineLeader.this).create();

                                        alertDialog.setTitle("CTA");
                                        alertDialog.setMessage("Agent added to line Successfully");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        alertDialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();

                                    }else if(result.equals("uniqeInUser")){
                                        Toast.makeText(AddNewLineLeader.this, "The HITS Id is already exist.", Toast.LENGTH_LONG).show();
                                    }else if(result.equals("uniqeInLineAgent")){
                                        Toast.makeText(AddNewLineLeader.this, "The HITS Id is already exist.", Toast.LENGTH_LONG).show();
                                    }
                                    else if(result.equals("Error")){
                                        Toast.makeText(AddNewLineLeader.this, "There is an error occure during saving agent.", Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // An unknown result shows the whole JSON reply as text.
                                        Toast.makeText(AddNewLineLeader.this, responseJSON.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(AddNewLineLeader.this, "Service is not working",Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(AddNewLineLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Toast.makeText(AddNewLineLeader.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } catch (JSONException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}

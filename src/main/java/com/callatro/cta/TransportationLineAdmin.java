/*
 * Lists transport lines from a web service and lets an admin add new ones. onCreate loads all
 * lines through RebindLineListView. The add button posts the trimmed name to
 * Transportation/AddLine. A true result reloads the list, clears the field and shows a dialog,
 * while false reports that the line exists. Tapping a row stores its id and name in the shared
 * Helper and opens Charts; ShowMoreLeader later reads helper.getLineId() for its GetAgents
 * request.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportationLineAdmin extends AppCompatActivity {
    /**
     * Replaced by each successful load and read by CustomAdapter on every redraw.
     */
    List<Line> lines = new ArrayList<Line>();
    Helper helper;
    Button btnAddLine;
    ImageButton btnArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transportation_line_admin);

        helper = ((Helper) getApplicationContext());
        // The load is asynchronous; the list is empty until the reply is parsed.
        RebindLineListView();

        btnAddLine = (Button) findViewById(R.id.btnAddLine);
        btnAddLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText lineNameControl = (EditText) findViewById(R.id.LineName);
                // The name is trimmed before the check, so a name of only spaces is rejected as
                // empty.
                String lineName = lineNameControl.getText().toString().trim();
                if (lineName.equals(""))
                {
                    Toast.makeText(getApplicationContext(), "Line name is required.", Toast.LENGTH_LONG).show();
                } else {
                    JSONObject jasonObj = new JSONObject();
                    StringEntity entity = null;
                    try {
                        jasonObj.put("lineName", lineName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // The mime type and charset are set on the entity, so names with non-ASCII
                        // characters go out as UTF-8.
                        entity = new StringEntity(jasonObj.toString(), "application/json", "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The name travels in the JSON body, not in a query string.
                    invokeCreateNewLineWS("Transportation/AddLine?", entity);
                }
            }
        });

        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), AdminLogin.class);
                startActivity(i);
            }
        });
    }
    public void invokeCreateNewLineWS(String functionName, StringEntity params){
        AsyncHttpClient client = new AsyncHttpClient();
        Context context = getApplicationContext();
        client.post(context, helper.getServiceURL() + functionName, params ,"application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String data = null;
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if(data != null)
                    {
                        JSONObject responseJson = new JSONObject(data);
                        // getBoolean also accepts the strings "true" and "false". Any other value,
                        // or a missing key, throws and is toasted below.
                        if(responseJson.getBoolean("result") == true)
                        {
                            // The reload is sent before the dialog shows, and the new list arrives
                            // later.
                            RebindLineListView();

                            EditText lineNameControl = (EditText) findViewById(R.id.LineName);
                            // The field is cleared only on success, so a rejected duplicate stays
                            // in place to edit.
                            lineNameControl.setText("");

                            AlertDialog alertDialog = new AlertDialog.Builder(TransportationLineAdmin.this).create();
                            alertDialog.setTitle("CTA");
                            alertDialog.setMessage("Line added Successfully");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                        }
                        else if(responseJson.getBoolean("result") == false)
                        {
                            AlertDialog alertDialog = new AlertDialog.Builder(TransportationLineAdmin.this).create();
                            alertDialog.setTitle("CTA");
                            alertDialog.setMessage("Line already exist");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                        else
                        {
                            Toast.makeText(TransportationLineAdmin.this, responseJson.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        // Reached only when decoding the body failed.
                        Toast.makeText(TransportationLineAdmin.this, "Service is not working", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(TransportationLineAdmin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                Toast.makeText(TransportationLineAdmin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void invokeGetAllLinesWS(RequestParams params, String function) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(helper.getServiceURL() + function, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                String data = null;
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // When decoding fails, no message is shown on this path.
                if(data != null)
                {
                    try {
                        JSONArray arrayData = new JSONArray(data);
                        // a new list, so a reload does not duplicate the lines loaded before
                        List<Line> loaded = new ArrayList<Line>();
                        for (int i=0;i < arrayData.length(); i++){
                            Line line = new Line();
                            // Each element needs a string LineName and an integer LineId, or the
                            // whole load is abandoned.
                            line.setName(arrayData.getJSONObject(i).getString("LineName"));
                            line.setValue(arrayData.getJSONObject(i).getInt("LineId"));
                            loaded.add(line);

                        }
                        lines = loaded;

                        // The list and the adapter are replaced only after the whole array is
                        // read; a parse error partway leaves both as they were.
                        ListView listView = (ListView) findViewById(R.id.ActivationList);
                        CustomAdapter customAdapter = new CustomAdapter();
                        listView.setAdapter(customAdapter);

                    } catch (JSONException e) {
                        Toast.makeText(TransportationLineAdmin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                Toast.makeText(TransportationLineAdmin.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void RebindLineListView()
    {
        RequestParams params = new RequestParams();
        // GetAllLines is called with no parameters, so every line is returned.
        invokeGetAllLinesWS(params, "Line/GetAllLines?");
    }
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // A row is inflated on every call and the recycled view is ignored, so each row gets
            // its own click listener.
            view = getLayoutInflater().inflate(R.layout.transportationlineadminlist, null);
            TextView lineName = (TextView) view.findViewById(R.id.Line_Name);
            TextView lineId = (TextView) view.findViewById(R.id.LineId);

            lineName.setText(lines.get(i).getName());
            // The id is kept as text in the row because the click handler reads it back from
            // there.
            lineId.setText(lines.get(i).getValue().toString());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Id and name are read back from the row's text views rather than from lines.
                    // For example, the text "12" is parsed to line id 12.
                    TextView lineName = (TextView) v.findViewById(R.id.Line_Name);
                    TextView lineId = (TextView) v.findViewById(R.id.LineId);

                    // Helper is shared by the whole app, so screens opened later see this line as
                    // the current one.
                    helper.setLineId(Integer.parseInt(lineId.getText().toString()));
                    helper.setLineName(lineName.getText().toString());

                    Intent i = new Intent(getBaseContext(), Charts.class);
                    startActivity(i);
                }
            });
            return view;
        }
    }
    /**
     * One entry from GetAllLines. Value is a boxed Integer, and the parse loop always sets it
     * before getView calls toString on it.
     */
    class Line {
        String Name;
        Integer Value;

        public String getName() {
            return Name;
        }

        public void setName(String name) {
            this.Name = name;
        }

        public Integer getValue() {
            return Value;
        }

        public void setValue(Integer value) {
            this.Value = value;
        }
    }
}

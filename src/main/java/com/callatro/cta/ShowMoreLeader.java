/*
 * Shows the agents of one line for a date passed in the launching intent, and saves each agent's
 * attendance to a web service. onCreate reads "selectedDate", asks Attendance/GetAgents for the
 * line id held by the application-wide Helper, and shows the date as a label. When the response
 * arrives, agentNames is replaced and a new CustomAdapter draws one row with a switch per agent.
 * Toggling a switch posts one agent's attendance to SaveAttendance. Pressing Attending or Not
 * attending while the select-all box is ticked posts all loaded agents at once. A successful save
 * fetches the list again, so the rows follow the server's state.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowMoreLeader extends AppCompatActivity {
    /**
     * The application object cast to Helper, set in onCreate before any request. It supplies the
     * service URL, line id and user id for every call here.
     */
    Helper helper;
    /**
     * Rows currently shown. Each successful fetch replaces the whole list rather than adding to
     * it. It is empty until the first response arrives, so a bulk button pressed earlier sends an
     * empty id string.
     */
    List<complexAgentNames> agentNames = new ArrayList<complexAgentNames>();
    ImageButton btnArrowBack;
    Button btnNotAttending;
    Button btnAttending;
    /**
     * Gate for the two bulk buttons: while it is unticked their clicks do nothing.
     */
    CheckBox chkSelectAllahowMore;
    TextView textView19;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_more_leader);

        chkSelectAllahowMore = (CheckBox) findViewById(R.id.chkSelectAllahowMore);

        // Sent unchanged to the service, and read again from the intent on every save. It must be
        // in the MM/dd/yyyy form parsed below for the label to be built.
        String selectedDate = getIntent().getStringExtra("selectedDate");

        // The cast throws ClassCastException unless the app's declared application class is
        // Helper.
        helper = ((Helper) getApplicationContext());
        RequestParams params = new RequestParams();
        params.put("lineId", helper.getLineId());
        params.put("date", selectedDate);
        // The request is asynchronous; onCreate carries on and the list stays empty until
        // onSuccess runs.
        invokeGetAgentsWS(params, "Attendance/GetAgents?");

        textView19 = (TextView) findViewById(R.id.textView19);
        Date d = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over
            // into the next month or year instead of failing.
            d = new SimpleDateFormat("MM/dd/yyyy").parse(selectedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Shown as "EEE MMM dd, yyyy" in every time zone.
        textView19.setText(new SimpleDateFormat("EEE MMM dd, yyyy").format(d));

        btnNotAttending = (Button) findViewById(R.id.btnNotAttending);
        btnNotAttending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bulk saves cover every loaded agent, not a chosen subset, and are allowed only
                // while the select-all box is ticked.
                if (chkSelectAllahowMore.isChecked()) {
                    List<String> IDs = new ArrayList<>();
                    // Example: loaded agents with ids 4, 7 and 9 are joined below into "4,7,9".
                    for (int i = 0;i < agentNames.size();i++) {
                        IDs.add(String.valueOf(agentNames.get(i).getLineAgentId()));
                    }

                    JSONObject jasonObj = new JSONObject();
                    StringEntity entity = null;
                    try {
                        // The bulk form sends 0 as the single agent id and carries the ids in
                        // allSelectedUsersString; the row switch does the reverse.
                        jasonObj.put("attendedAgentId", 0);
                        jasonObj.put("allSelectedUsersString", TextUtils.join(",", IDs));
                        jasonObj.put("userId", helper.getUserId());
                        jasonObj.put("date", getIntent().getStringExtra("selectedDate"));
                        // The only difference from the Attending handler below is this false.
                        jasonObj.put("isAttended", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        entity = new StringEntity(jasonObj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The reply is handled in invokeAttendedWS, which refetches the list after a
                    // save.
                    invokeAttendedWS("Attendance/SaveAttendance", entity);
                }
            }
        });

        btnAttending = (Button) findViewById(R.id.btnAttending);
        btnAttending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chkSelectAllahowMore.isChecked()) {
                    List<String> IDs = new ArrayList<>();
                    for (int i = 0;i < agentNames.size();i++) {
                        IDs.add(String.valueOf(agentNames.get(i).getLineAgentId()));
                    }

                    JSONObject jasonObj = new JSONObject();
                    StringEntity entity = null;
                    try {
                        jasonObj.put("attendedAgentId", 0);
                        jasonObj.put("allSelectedUsersString", TextUtils.join(",", IDs));
                        jasonObj.put("userId", helper.getUserId());
                        jasonObj.put("date", getIntent().getStringExtra("selectedDate"));
                        jasonObj.put("isAttended", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        entity = new StringEntity(jasonObj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    invokeAttendedWS("Attendance/SaveAttendance", entity);
                }
            }
        });

        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts CalendarLeader as a new activity rather than finishing this one, so this
                // screen stays on the back stack.
                Intent i = new Intent(getBaseContext(), CalendarLeader.class);
                startActivity(i);
            }
        });

        ListView listView = (ListView) findViewById(R.id.ActivationList);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing scrolling parent from taking the gesture, so the list
                // scrolls itself; returning false still lets the ListView handle the touch.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Fetches the agents for the line and date in params into a new list, which replaces
     * agentNames, then attaches a new adapter.
     */
    public void invokeGetAgentsWS(RequestParams params, String functionName){
        AsyncHttpClient client = new AsyncHttpClient();
        // The handler is created on the main thread, so its callbacks run there and may touch
        // views directly.
        client.get(helper.getServiceURL() + functionName, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                String data = null;
                try {
                    // UTF-8 is a charset every Java platform supports.
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if(data != null)
                    {
                        // The body must be a JSON array; an object or an empty body throws, and
                        // the message is toasted.
                        JSONArray responseJson = new JSONArray(data);
                        List<complexAgentNames> loaded = new ArrayList<complexAgentNames>();
                        complexAgentNames lineAgent;
                        for (int i=0;i < responseJson.length(); i++){
                            lineAgent = new complexAgentNames();
                            // Each element must carry AgentId, AgentName, LineName and IsAttended.
                            // A missing key throws, and the message is toasted; the list and the
                            // adapter stay as they were.
                            lineAgent.setLineAgentId(responseJson.getJSONObject(i).getInt("AgentId"));
                            lineAgent.setAgentName(responseJson.getJSONObject(i).getString("AgentName"));
                            lineAgent.setLineName(responseJson.getJSONObject(i).getString("LineName"));
                            lineAgent.setIsAttended(responseJson.getJSONObject(i).getBoolean("IsAttended"));
                            loaded.add(lineAgent);
                        }
                        // Adapters read this field directly, not a copy. A fresh adapter is still
                        // set so the ListView redraws every row from the new list.
                        agentNames = loaded;

                        ListView listView = (ListView)findViewById(R.id.ActivationList);
                        CustomAdapter customAdapter = new CustomAdapter();
                        listView.setAdapter(customAdapter);
                    }
                    else{
                        // Reached only when decoding the body failed.
                        Toast.makeText(ShowMoreLeader.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(ShowMoreLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                Toast.makeText(ShowMoreLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Draws rows from agentNames. getItem and getItemId return null and 0, so only the row views
     * carry per-agent behaviour.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return agentNames.size();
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
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A row is inflated on every call and the recycled view is ignored. Each call
            // therefore builds a fresh switch with its own listener.
            view = getLayoutInflater().inflate(R.layout.shomoreleaderlist, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageView20);
            TextView textView_LeaderUser = (TextView) view.findViewById(R.id.showmoreUser);
            TextView textView_LeaderLine = (TextView) view.findViewById(R.id.showmoreLine);
            Switch switchButton = (Switch) view.findViewById(R.id.switch1);

            imageView.setImageResource(R.drawable.user);
            textView_LeaderUser.setText(agentNames.get(i).getAgentName());
            textView_LeaderLine.setText(agentNames.get(i).getLineName());
            // The state is set before the listener is attached below, so drawing a row never
            // triggers a save.
            switchButton.setChecked(agentNames.get(i).getIsAttended());

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    JSONObject jasonObj = new JSONObject();
                    StringEntity entity = null;
                    try {
                        // The agent is looked up by position when the switch changes, in whatever
                        // list the field holds at that moment.
                        jasonObj.put("attendedAgentId", agentNames.get(i).getLineAgentId());
                        jasonObj.put("allSelectedUsersString", "");
                        jasonObj.put("userId", helper.getUserId());
                        jasonObj.put("date", getIntent().getStringExtra("selectedDate"));
                        jasonObj.put("isAttended", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        entity = new StringEntity(jasonObj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    invokeAttendedWS("Attendance/SaveAttendance", entity);
                }
            });

            return view;
        }
    }
    /**
     * Fetches the list again; the rows shown stay until the new list arrives.
     */
    public void RebindAgentsListView() {
        RequestParams params = new RequestParams();
        params.put("lineId", helper.getLineId());
        // The date is read from the intent again, as in onCreate, so refetches use the same day.
        params.put("date", getIntent().getStringExtra("selectedDate"));
        invokeGetAgentsWS(params, "Attendance/GetAgents?");
    }
    /**
     * Posts the JSON body to the service URL plus functionName and reacts to the "result" string
     * in the reply.
     */
    public void invokeAttendedWS(String functionName, StringEntity params){
        AsyncHttpClient client = new AsyncHttpClient();
        Context context = getApplicationContext();
        // The body goes out with content type application/json, given here and not in the entity.
        client.post(context, helper.getServiceURL() + functionName, params, "application/json", new AsyncHttpResponseHandler() {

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
                        // The result is compared to exact strings. Any other text shows nothing,
                        // and a missing "result" key only prints a stack trace.
                        if(responseJson.getString("result").equals("Saved Successfully"))
                        {
                            Toast.makeText(ShowMoreLeader.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
                            RebindAgentsListView();
                        }
                        else if(responseJson.getString("result").equals("Created Successfully"))
                        {
                            Toast.makeText(ShowMoreLeader.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
                            RebindAgentsListView();
                        }
                        else if(responseJson.getString("result").equals("Please choose vaild data to save"))
                        {
                            Toast.makeText(ShowMoreLeader.this, "Please choose valid data to save.", Toast.LENGTH_SHORT).show();
                        }
                        else if(responseJson.getString("result").equals("Please login first"))
                        {
                            Toast.makeText(ShowMoreLeader.this, "Please login first.", Toast.LENGTH_SHORT).show();
                        }
                        else if(responseJson.getString("result").equals("Error"))
                        {
                            Toast.makeText(ShowMoreLeader.this, "Error in Service.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                Toast.makeText(ShowMoreLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One row from GetAgents. Note that getLineAgentId and setLineAgentId read and write the
     * AgentId field.
     */
    class complexAgentNames {
        private int AgentId;
        private String AgentName;
        private String LineName;
        private boolean IsAttended;

        public int getLineAgentId() {
            return AgentId;
        }

        public void setLineAgentId(int lineAgentId) {
            AgentId = lineAgentId;
        }

        public String getAgentName() {
            return AgentName;
        }

        public void setAgentName(String agentName) {
            AgentName = agentName;
        }

        public String getLineName() {
            return LineName;
        }

        public void setLineName(String lineName) {
            LineName = lineName;
        }

        public boolean getIsAttended() {
            return IsAttended;
        }

        public void setIsAttended(boolean isAttended) {
            IsAttended = isAttended;
        }
    }
}

/*
 * Lists the agents of the helper's current line, each with an on/off switch, and lets a leader
 * change their activation one at a time or in bulk. onCreate loads the list through
 * invokeGetAgentsLineWS, and every change of the search text calls it again; the newest accepted
 * response replaces agentLineNames, which CustomAdapter reads at draw time. A row's switch posts
 * that one agent's state through invokeSaveActivationWS. Once chkActivation is ticked, the two
 * buttons post either a request with IsSelectAll set, when the search box is empty, or the IDs of
 * the agents now listed. A bulk save that succeeds reloads the list with an empty search.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Helper application object supplies the service URL, line ID and user ID, and each request
 * reads them when it is built, not once at start.
 */
public class ActivationLeader extends AppCompatActivity {
    String lineName;
    /**
     * Rows shown in the list. A list response replaces the whole field at once, while a switch
     * toggle changes only the isActive flag of one element in place. The adapter and the bulk
     * buttons read whatever list the field holds at that moment.
     */
    List<complexAgentLine> agentLineNames = new ArrayList<complexAgentLine>();
    /** Counts the list requests sent, so that only the answer to the newest one is shown. */
    int agentsRequests;
    SearchView searchView;
    Helper helper;
    /**
     * Gates both bulk buttons: if it is unticked, they send nothing. A successful save on the
     * filtered path unticks it again.
     */
    CheckBox chkActivation;
    Button btnDeactive;
    Button btnReactive;
    ImageButton btnArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_leader);
        chkActivation = (CheckBox)findViewById(R.id.chkActivation);
        // The cast needs Helper to be the application class. If it is not, the cast throws
        // ClassCastException and the screen cannot start.
        this.helper = ((Helper) getApplicationContext());
        lineName = helper.getLineName();
        // The first load sends an empty UserNameSearch with the current line ID. This is the same
        // request a cleared search box sends, so the starting list and the cleared-search list
        // match.
        RequestParams params = new RequestParams();
        params.put("UserNameSearch", "");
        params.put("lineId", helper.getLineId());
        this.invokeGetAgentsLineWS(params, "Activation/GetUserActivations?");

        searchView =(SearchView) findViewById(R.id.SearchActivation);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. The list
                // already follows the text through onQueryTextChange, so a submit sends nothing
                // extra.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change, including clearing the box, sends a new request. Only the response
                // to the last request sent decides the list.
                RequestParams params = new RequestParams();
                params.put("UserNameSearch", newText);
                params.put("lineId", helper.getLineId());
                invokeGetAgentsLineWS(params, "Activation/GetUserActivations?");

                return false;
            }
        });

        btnDeactive=(Button)findViewById(R.id.btnDeactive);
        btnDeactive.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // With the box unticked the button does nothing and shows no message.
                if(chkActivation.isChecked()){

                    // An empty search box sends IsSelectAll true with lineAgentId 0 to
                    // SaveNewActivation. Otherwise only the agents in agentLineNames are sent to
                    // SaveActivation, that is, the rows the last accepted search returned.
                    if(searchView.getQuery().length()==0){

                        ActivationLeader.this.invokeSaveAllActivationWithoutSearchWS("Activation/SaveNewActivation",false,true,0);

                    }else{

                        List<String> IDs = new ArrayList<String>();

                        // The IDs are joined with commas. For example, agents 12, 7 and 30 give
                        // "12,7,30". If the list is empty the string is empty, and the request is
                        // still posted.
                        for(int i=0;i<agentLineNames.size();i++){
                            IDs.add((String.valueOf(agentLineNames.get(i).getLineAgentId())));
                        }
                        ActivationLeader.this.invokeSaveAllActivationWithSearchWS("Activation/SaveActivation",false,TextUtils.join(",",IDs),0);

                    }

                }

            }
        });

        btnReactive=(Button)findViewById(R.id.btnReactive);
        btnReactive.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Works like the deactivate button; the only difference is that isActive is true
                // in both branches.
                if(chkActivation.isChecked()){

                    if(searchView.getQuery().length()==0){

                        ActivationLeader.this.invokeSaveAllActivationWithoutSearchWS("Activation/SaveNewActivation",true,true,0);


                    }else{
                        List<String> IDs = new ArrayList<String>();

                        for(int i=0;i<agentLineNames.size();i++){
                            IDs.add((String.valueOf(agentLineNames.get(i).getLineAgentId())));
                        }
                        ActivationLeader.this.invokeSaveAllActivationWithSearchWS("Activation/SaveActivation",true,TextUtils.join(",",IDs),0);

                    }

                }

            }
        });

        btnArrowBack = (ImageButton)findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Starts BusLeader without finishing this activity, so this screen stays on the
                // back stack underneath it.
                Intent i = new Intent(ActivationLeader.this, BusLeader.class);
                startActivity (i);
            }
        });

        ListView listView = (ListView) findViewById(R.id.ActivationList);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the ListView still handle the touch itself, so its own
                // scrolling and row touches keep working while the parent is kept from stealing
                // the gesture.
                return false;
            }
        });

    }



    /**
     * Sends a GET to the helper's service URL followed by functionName, with params added as a
     * query string by the client. If this call is still the newest when its answer arrives, it
     * rebuilds agentLineNames and sets a fresh CustomAdapter on the list. It is called from
     * onCreate, from the search listener and after each successful bulk save.
     */
    public void invokeGetAgentsLineWS(RequestParams params, String functionName)
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        // The number is taken before sending, so it ties the response to this call. For example,
        // the first load is 1, typing "a" sends 2 and "ab" sends 3. If the answer to 2 arrives
        // after the one for 3, onSuccess sees 2 != 3 and drops it. The counter is read and written
        // only on the main thread, where these calls and the response callbacks run.
        final int request = ++agentsRequests;

        client.get(this.helper.getServiceURL() + functionName, params ,new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (request != agentsRequests) {
                    return;
                }
                String str = null;
                try {
                    // Decodes the body as UTF-8. The service reply must be a JSON array for the
                    // parse below to succeed.
                    str = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    if(str!=null)
                    {
                        // Each element needs LineAgentId, AgentName, LineName and IsActive. A
                        // missing key throws JSONException, and the list and the adapter are then
                        // not replaced.
                        JSONArray responseJSON = new JSONArray(str);
                        // A new list object rather than clearing the old one; the adapter reads
                        // the field, not a copy, so the field takes the list once it is whole.
                        List<complexAgentLine> loaded = new ArrayList<complexAgentLine>();
                        for(int i=0;i<responseJSON.length();i++){
                            complexAgentLine agentLine = new complexAgentLine();
                            // org.json's getInt also accepts a numeric string, and getBoolean the
                            // strings "true" and "false". Any other type throws JSONException,
                            // just as a missing key does.
                            agentLine.setLineAgentId(responseJSON.getJSONObject(i).getInt("LineAgentId"));
                            agentLine.setAgentName(responseJSON.getJSONObject(i).getString("AgentName"));
                            agentLine.setLineName(responseJSON.getJSONObject(i).getString("LineName"));
                            agentLine.setActive(responseJSON.getJSONObject(i).getBoolean("IsActive"));

                            loaded.add(agentLine);
                        }
                        // The swap happens only after every element has parsed, so a failure
                        // partway through leaves the old list in place.
                        agentLineNames = loaded;

                        // A new adapter is set rather than notifying the old one. Because it is an
                        // inner class, it reads agentLineNames, which now holds the new list.
                        CustomAdapter customAdapter= new CustomAdapter();
                        ListView listView = (ListView)findViewById(R.id.ActivationList);
                        listView.setAdapter(customAdapter);
                    }
                    else
                    {

                        Toast.makeText(ActivationLeader.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A parse error shows its message as a toast and leaves the previous list and
                    // adapter on screen.
                    Toast.makeText(ActivationLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }
            // The newest-request check is done only in onSuccess, so an error is shown for every
            // request, even one a later search has already superseded.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                Toast.makeText(ActivationLeader.this, error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Posts one agent's new state as JSON and reports the outcome with a toast. Unlike the bulk
     * methods it does not reload the list; the switch listener updates that row's element itself.
     */
    public void invokeSaveActivationWS(String functionName, boolean isActive, boolean isSelectAll, int lineAgentId )
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jasonObj = new JSONObject();
        try{
            // The keys are sent exactly as spelled here, with mixed case (isActive, IsSelectAll,
            // lineAgentId, loginUserId), so the service must accept these names.
            jasonObj.put("isActive",isActive);
            jasonObj.put("IsSelectAll",isSelectAll);
            jasonObj.put("lineAgentId",lineAgentId);
            jasonObj.put("loginUserId",helper.getUserId());
            // The entity is built with its default charset; the content type is passed to post
            // separately as application/json.
            StringEntity entities = new StringEntity(jasonObj.toString());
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
                                    // Success is recognised only by this exact string. Any other
                                    // result value is shown as the whole raw JSON reply in a long
                                    // toast.
                                    if(result.equals("Saved Successfully")){
                                        Toast.makeText(ActivationLeader.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        // A reply without a "result" key throws JSONException
                                        // instead and shows that message.
                                        Toast.makeText(ActivationLeader.this, responseJSON.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(ActivationLeader.this, "Service is not working", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ActivationLeader.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Toast.makeText(ActivationLeader.this, error.getMessage(), Toast.LENGTH_LONG).show();


                        }
                    });
        }catch (JSONException e)
        {
            // Reached if building the body fails; in that case nothing is posted.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch (UnsupportedEncodingException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Posts a line-wide change with IsSelectAll and the given lineAgentId. On success it reloads
     * the list with an empty search, so the switches show the saved states. It leaves the search
     * box and checkbox as they are; the caller only uses it when the box is already empty.
     */
    public void invokeSaveAllActivationWithoutSearchWS(String functionName, boolean isActive, boolean isSelectAll, int lineAgentId )
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jasonObj = new JSONObject();
        try{
            jasonObj.put("isActive",isActive);
            jasonObj.put("IsSelectAll",isSelectAll);
            jasonObj.put("lineAgentId",lineAgentId);
            jasonObj.put("loginUserId",helper.getUserId());
            StringEntity entities = new StringEntity(jasonObj.toString());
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
                                    if(result.equals("Saved Successfully")){
                                        Toast.makeText(ActivationLeader.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
                                        RequestParams params = new RequestParams();
                                        params.put("UserNameSearch", "");
                                        params.put("lineId", helper.getLineId());
                                        // The reload goes through invokeGetAgentsLineWS, which
                                        // takes a new request number, so any search response still
                                        // pending is dropped when it arrives.
                                        invokeGetAgentsLineWS(params, "Activation/GetUserActivations?");
                                    }
                                    else{
                                        Toast.makeText(ActivationLeader.this, responseJSON.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(ActivationLeader.this, "Service is not working", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ActivationLeader.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Toast.makeText(ActivationLeader.this, error.getMessage(), Toast.LENGTH_LONG).show();


                        }
                    });
        }catch (JSONException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch (UnsupportedEncodingException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Posts the comma-separated lineAgentIds in allSelectedUsersString instead of IsSelectAll. On
     * success it clears the search box and unticks chkActivation before reloading, so the screen
     * returns to its starting state.
     */
    public void invokeSaveAllActivationWithSearchWS(String functionName, boolean isActive, String allSelectedUsersString, int lineAgentId )
    {
        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();
        JSONObject jasonObj = new JSONObject();
        try{
            jasonObj.put("isActive",isActive);
            // The IDs travel as one JSON string, not an array; for example "12,7,30".
            jasonObj.put("allSelectedUsersString",allSelectedUsersString);
            jasonObj.put("lineAgentId",lineAgentId);
            jasonObj.put("loginUserId",helper.getUserId());
            StringEntity entities = new StringEntity(jasonObj.toString());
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
                                    if(result.equals("Saved Successfully")){
                                        Toast.makeText(ActivationLeader.this, "Saved Successfully.", Toast.LENGTH_SHORT).show();
                                        RequestParams params = new RequestParams();
                                        params.put("UserNameSearch", "");
                                        params.put("lineId", helper.getLineId());
                                        // setQuery with submit false still fires onQueryTextChange
                                        // when the text changes, and that sends its own
                                        // empty-search request. The reload below takes a higher
                                        // request number, so its answer is the one shown.
                                        searchView.setQuery("", false);
                                        // Unticking means the next bulk action needs the box
                                        // ticked again.
                                        chkActivation.setChecked(false);
                                        invokeGetAgentsLineWS(params, "Activation/GetUserActivations?");
                                    }
                                    else{
                                        Toast.makeText(ActivationLeader.this, responseJSON.toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(ActivationLeader.this, "Service is not working", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ActivationLeader.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Toast.makeText(ActivationLeader.this, error.getMessage(), Toast.LENGTH_LONG).show();


                        }
                    });
        }catch (JSONException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        catch (UnsupportedEncodingException e)
        {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }
    /**
     * Reads agentLineNames directly through the outer instance, so every call sees the list the
     * field holds at that time.
     */
    public class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount(){
            return agentLineNames.size();
        }

        @Override
        public Object getItem(int i){
            return agentLineNames.get(i);
        }

        @Override
        public long getItemId(int i){
            // Item IDs are lineAgentIds, not positions.
            return agentLineNames.get(i).getLineAgentId();
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup){
            // Each call inflates a new row, so the row's Switch and its listener belong to that
            // row alone.
            view= getLayoutInflater().inflate(R.layout.activationleaderlist, null);
            ImageView imgView = (ImageView)view.findViewById(R.id.imgUser);
            TextView textView_LeaderUser = (TextView) view.findViewById(R.id.activationLeaderUser);
            TextView textView_LeaderLine = (TextView) view.findViewById(R.id.activationLeaderLine);
            Switch switch_switch1 = (Switch) view.findViewById(R.id.switch1);
            imgView.setImageResource(R.drawable.user);
            textView_LeaderUser.setText(agentLineNames.get(i).getAgentName());
            textView_LeaderLine.setText(agentLineNames.get(i).getLineName());
            // The state is set before the listener is attached, so drawing a row does not post a
            // save.
            switch_switch1.setChecked(agentLineNames.get(i).isActive());
            switch_switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The captured position i picks the agent. The local flag is updated right
                    // after the post, whatever the server later answers, so the switch keeps its
                    // new state when the row is redrawn.
                    invokeSaveActivationWS("Activation/SaveNewActivation",b,false,agentLineNames.get(i).getLineAgentId());
                   agentLineNames.get(i).setActive(b);


                }
            });

            return view;

        }


    }
}

/*
 * Shows notifications fetched by a GET to Notifications/GetNotifications, one row per entry with
 * user name, HitsId, line name and a 1-based position. Rows whose IsUser is true carry a switch.
 * Toggling it posts {hitsId, isApproved} as JSON to Transportation/Approve, and an "Approved"
 * reply triggers a full refetch that rebuilds the list. The notifications field is shared: the
 * fetch callback replaces it and the adapter reads it by index. The back arrow opens AdminLogin or
 * BusLeader according to Helper's admin flag.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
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

public class NotificationsAdmin extends AppCompatActivity {
    Helper helper;
    ImageButton btnArrowBack;
    /**
     * Replaced as a whole by each successful fetch and never changed in place, so the adapter
     * always sees a complete list.
     */
    List<Notification> notifications = new ArrayList<Notification>();
    /**
     * One row's data; IsUser decides whether the row has an approval switch or shows the "New
     * agent has been added" text.
     */
    class Notification{
        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getLineName() {
            return lineName;
        }

        public void setLineName(String lineName) {
            this.lineName = lineName;
        }

        public Integer getHitsId() {
            return HitsId;
        }

        public void setHitsId(Integer HitsId) {
            this.HitsId = HitsId;
        }

        public boolean isUser() {
            return IsUser;
        }

        public void setUser(boolean user) {
            IsUser = user;
        }

        String userName;
        String lineName;
        Integer HitsId;
        boolean IsUser;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_admin);
        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        // Must be set before RebindNotificationsListView, whose request URL comes from helper.
        helper = (Helper) getApplicationContext();

        RebindNotificationsListView();

        btnArrowBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                    // Starts the chosen screen without calling finish, so this activity stays on
                    // the back stack.
                    if(helper.isAdmin()){
                        Intent x = new Intent(NotificationsAdmin.this, AdminLogin.class);
                        startActivity(x);
                    }
                    else {
                        Intent x = new Intent(NotificationsAdmin.this, BusLeader.class);
                        startActivity(x);
                    }
            }
        });
    }

    /**
     * Sends an empty parameter set; the same call serves for the first load and for every reload
     * after an approval.
     */
    public void RebindNotificationsListView() {
        RequestParams params = new RequestParams();
        invokeGetNotificationsWS(params, "Notifications/GetNotifications?");
    }
    public void invokeGetNotificationsWS(RequestParams params, String functionName) {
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
                if (response != null) {
                    try {
                        JSONArray arrayData = new JSONArray(response);
                        // Rows are parsed into a fresh list, and the field is assigned only after
                        // the loop completes. If a JSONException occurs partway through, the
                        // previous list and adapter stay as they were.
                        List<Notification> loaded = new ArrayList<Notification>();
                        for (int index=0; index<arrayData.length(); index++)
                        {
                            Notification notification = new Notification();
                            notification.setLineName(arrayData.getJSONObject(index).getString("LineName"));
                            notification.setHitsId(Integer.parseInt(arrayData.getJSONObject(index).getString("HitsId")));
                            notification.setUserName(arrayData.getJSONObject(index).getString("UserName"));
                            // Boolean.parseBoolean yields true only for "true" in any case; any
                            // other text, e.g. "1", makes the row an agent row without a switch.
                            notification.setUser(Boolean.parseBoolean(arrayData.getJSONObject(index).getString("IsUser")));
                            loaded.add(notification);
                        }
                        notifications = loaded;
                        ListView listView = (ListView) findViewById(R.id.NotificationAdminList);
                        // A new adapter is set on every fetch instead of notifying the old one, so
                        // the ListView rebuilds every row from the replaced list.
                        CustomAdapter customAdapter = new CustomAdapter();
                        listView.setAdapter(customAdapter);

                    } catch (JSONException e) {
                        Toast.makeText(NotificationsAdmin.this, e.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                Toast.makeText(NotificationsAdmin.this, error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Posts the entity with content type application/json to the service URL plus functionName,
     * using the application context for the request.
     */
    public void invokeApprovalWS(String functionName, StringEntity entity) {
        AsyncHttpClient client = new AsyncHttpClient();
        Context context = getApplicationContext();
        client.post(context, helper.getServiceURL()+functionName,entity,"application/json",new AsyncHttpResponseHandler() {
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
                if (response != null) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // Only "Approved" reloads the list. "InvalidEmail" and "Error" show a
                        // toast, the latter with the reply's "Error" field; any other result is
                        // ignored and the switch keeps its new position.
                        if (responseJson.getString("result").equals("Approved")){
                            RebindNotificationsListView();
                        }
                        else if (responseJson.getString("result").equals("InvalidEmail")){
                            Toast.makeText(NotificationsAdmin.this, "This user has invalid email", Toast.LENGTH_SHORT).show();
                        }
                        else if (responseJson.getString("result").equals("Error")){
                            Toast.makeText(NotificationsAdmin.this, responseJson.getString("Error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(NotificationsAdmin.this, e.getMessage(),Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBytes, Throwable error) {
                Toast.makeText(NotificationsAdmin.this, error.getMessage(),Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Reads the outer notifications field on every call, so it follows whichever list the last
     * fetch assigned.
     */
    class CustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications.size();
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
            View view1;
            // A new row view is inflated for every position and the recycled view argument is
            // never used, so a listener is never carried over from another row.
            if(notifications.get(i).isUser()) {
                view1 = getLayoutInflater().inflate(R.layout.notificationsadminlist, null);
            }
            else
            {
                // Agent rows use the same layout, but the info text is replaced and the switch is
                // hidden, so only user rows can trigger an approval.
                view1 = getLayoutInflater().inflate(R.layout.notificationsadminlist, null);
                TextView textInfo = (TextView) view1.findViewById(R.id.textInfo);
                textInfo.setText("New agent has been added");
                Switch switchButton = (Switch) view1.findViewById(R.id.switch2);
                switchButton.setVisibility(View.GONE);
            }
            //GetVALUES
            TextView userName = (TextView) view1.findViewById(R.id.textUserName);
            TextView HitsId = (TextView) view1.findViewById(R.id.textUserId);
            TextView lineName = (TextView) view1.findViewById(R.id.textLineName);
            TextView number = (TextView) view1.findViewById(R.id.textNo);
            //Parse it to display it
            userName.setText(notifications.get(i).getUserName());
            HitsId.setText(notifications.get(i).getHitsId().toString());
            lineName.setText(notifications.get(i).getLineName());
            // Position is 0-based, so the displayed number adds one, e.g. the first row shows "1".
            number.setText(String.valueOf(i+1));

            Switch switchButton = (Switch) view1.findViewById(R.id.switch2);
            // The listener fires for both directions, sending isApproved true when switched on and
            // false when switched off.
            switchButton.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    JSONObject jasonObj = new JSONObject();
                    StringEntity entity = null;
                    try {
                        // The HitsId is read back from the row's textUserId text, so the request
                        // carries the displayed string, e.g. "42". This cast requires the switch's
                        // direct parent in the row layout to be a ConstraintLayout.
                        ConstraintLayout viewParent = (ConstraintLayout) buttonView.getParent();
                        TextView HitsId = (TextView) viewParent.findViewById(R.id.textUserId);
                        String number = HitsId.getText().toString();
                        jasonObj.put("hitsId", number);
                        jasonObj.put("isApproved", isChecked);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        entity= new StringEntity(jasonObj.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    invokeApprovalWS("Transportation/Approve?",entity);
                }
            });
            return view1;
        }

    }
}

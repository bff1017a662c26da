/*
 * Shows the chosen line's attendance per date and lets the user request the same chart by mail.
 * onCreate reads the line and user from the Helper application object, starts the chart GET, then
 * wires the report and back buttons. The GET's response is parsed into ChartPoint objects that
 * replace the points list, and a new CustomAdapter that reads that list by position is set on
 * ChartList. The report button builds a JSON body and hands it to invokeSendReportWS, whose answer
 * either opens ChartReportSuccess or shows a toast. Both requests are asynchronous, so the buttons
 * work before the chart has arrived.
 */
package com.callatro.cta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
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
 * Attendance chart of the helper's current line: one row per date that has attendance records,
 * with its percentage and a bar. The report button asks the service to mail it to the user.
 */
public class Charts extends AppCompatActivity {
    /**
     * Starts empty and is only ever replaced as a whole by a successful chart response, never
     * appended to.
     */
    List<ChartPoint> points = new ArrayList<ChartPoint>();
    Helper helper;
    TextView textView19;
    Button btnReport;
    ImageButton btnArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        // Line id, line name, user id and the admin flag all come from this shared object, so an
        // earlier screen must set them before this one starts.
        helper = (Helper) getApplicationContext();
        textView19 = (TextView) findViewById(R.id.textView19);
        textView19.setText("Charts of " + helper.getLineName());

        RequestParams params = new RequestParams();
        params.put("lineId", helper.getLineId());
        // Sent at once, before the buttons are wired; the response arrives later on its handler.
        invokeGetChartWS(params, "Attendance/GetChart?");

        btnReport = (Button) findViewById(R.id.btnReport);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ids are read from Helper at click time, so lineId 3 and userId 7 give the
                // body {"lineId":3,"userId":7}.
                JSONObject jasonObj = new JSONObject();
                StringEntity entity = null;
                try {
                    jasonObj.put("lineId", helper.getLineId());
                    jasonObj.put("userId", helper.getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // The entity carries the JSON text encoded as UTF-8 with an application/json
                    // content type.
                    entity = new StringEntity(jasonObj.toString(), "application/json", "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                invokeSendReportWS("Attendance/SendReport?", entity);
            }
        });

        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes to the home of whoever is signed in: AdminLogin for an admin,
                // BusLeader for anyone else. A new activity is started and this one is not
                // finished.
                if (helper.isAdmin()) {
                    Intent x = new Intent(Charts.this, AdminLogin.class);
                    startActivity(x);
                } else {
                    Intent x = new Intent(Charts.this, BusLeader.class);
                    startActivity(x);
                }
            }
        });
    }

    /**
     * Fetches the line's dates with their percentages and rebuilds the chart. Each item needs Date
     * and Percentage.
     */
    public void invokeGetChartWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The address is the service base, which ends in "/", plus the call name; params adds
        // lineId as a query parameter.
        client.get(helper.getServiceURL() + functionName, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = null;
                try {
                    // The body is decoded as UTF-8 before being read as a JSON array of objects
                    // with Date and Percentage.
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    try {
                        JSONArray arrayData = new JSONArray(data);
                        // Points are gathered in a separate list and swapped in only after every
                        // item has parsed, so a malformed item leaves the previous data untouched
                        // and only shows a toast.
                        List<ChartPoint> loaded = new ArrayList<ChartPoint>();
                        for (int i = 0; i < arrayData.length(); i++) {
                            ChartPoint point = new ChartPoint();
                            point.setDate(arrayData.getJSONObject(i).getString("Date"));
                            // getInt truncates a fractional value, so a Percentage of 66.7 becomes
                            // 66. A missing key throws and ends in the toast below.
                            point.setPercentage(arrayData.getJSONObject(i).getInt("Percentage"));
                            loaded.add(point);
                        }
                        points = loaded;

                        ListView listView = (ListView) findViewById(R.id.ChartList);
                        // A new adapter is set on each load, and it reads points by position, so
                        // the rows always match the list just assigned.
                        CustomAdapter customAdapter = new CustomAdapter();
                        listView.setAdapter(customAdapter);

                    } catch (JSONException e) {
                        // Parse failures show the parser's message, and no rows are added.
                        Toast.makeText(Charts.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Charts.this, "Service is not working", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network and HTTP errors show the throwable's message as a short toast.
                Toast.makeText(Charts.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts {lineId, userId}; the service mails the report to the signed-in user.
     */
    public void invokeSendReportWS(String functionName, StringEntity params) {
        AsyncHttpClient client = new AsyncHttpClient();
        Context context = getApplicationContext();
        // The entity is the POST body, sent with an application/json content type.
        client.post(context, helper.getServiceURL() + functionName, params, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = null;
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    if (data != null) {
                        JSONObject responseJson = new JSONObject(data);
                        // Only an exact, case-sensitive "Sent" opens ChartReportSuccess.
                        if (responseJson.getString("result").equals("Sent")) {
                            Intent x = new Intent(Charts.this, ChartReportSuccess.class);
                            startActivity(x);
                        } else if (responseJson.getString("result").equals("InvalidEmail")) {
                            Toast.makeText(Charts.this, "This user has invalid email", Toast.LENGTH_SHORT).show();
                        } else {
                            // Any other result shows the whole response JSON, such as
                            // {"result":"Error"}, in a long toast.
                            Toast.makeText(Charts.this, responseJson.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Charts.this, "Service is not working", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object, or one without a result key, ends here.
                    Toast.makeText(Charts.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(Charts.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One row per date: the date, a bar at its percentage and the percentage.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero points gives an empty list, as for a line without attendance records.
            return points.size();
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
            // A fresh row is inflated on every call, so the incoming view is never reused and each
            // row reflects points as they are at this moment.
            view = getLayoutInflater().inflate(R.layout.chartslist, null);
            TextView date = (TextView) view.findViewById(R.id.chartDate);
            ProgressBar bar = (ProgressBar) view.findViewById(R.id.chartBar);
            TextView percentage = (TextView) view.findViewById(R.id.chartPercentage);

            date.setText(points.get(i).getDate());
            // Bar progress equals the percentage, for example 50 for a date on which half the
            // agents attended.
            bar.setProgress(points.get(i).getPercentage());
            // The number is shown with a percent sign, so 50 becomes "50%".
            percentage.setText(points.get(i).getPercentage() + "%");
            return view;
        }
    }

    /**
     * One date of the chart with its attendance percentage.
     */
    class ChartPoint {
        /**
         * Named like the service's JSON keys and filled through the setters during parsing.
         */
        String Date;
        int Percentage;

        public String getDate() {
            return Date;
        }

        public void setDate(String date) {
            this.Date = date;
        }

        public int getPercentage() {
            return Percentage;
        }

        public void setPercentage(int percentage) {
            this.Percentage = percentage;
        }
    }
}

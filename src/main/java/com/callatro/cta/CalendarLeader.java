/*
 * Lets a bus leader pick a date for the current line and see what share of employees attended that
 * day. Tapping the date text opens a date picker. The chosen date is written back into that text,
 * the show button and percentage label are made visible, and invokeGetPercentageWS asks the web
 * service for the percentage and writes it into the label. The show button then hands the same
 * date text to ShowMoreLeader. Line id, line name and service URL all come from the shared Helper.
 */
package com.callatro.cta;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarLeader extends AppCompatActivity {

    ImageButton btnArrowBack;
    TextView TextAttendPercent;
    private static final String Tag =  "CalendarLeader";
    private TextView mDisplayDate;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    Button btnShow;
    TextView textView19;
    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_leader);


        helper = (Helper) getApplicationContext();
        TextAttendPercent = (TextView)findViewById(R.id.TextAttendPercent);
        // This text view is both the tap target that opens the picker and the one place the chosen
        // date is kept; the request and the show button both read it back from here.
        mDisplayDate = (TextView)findViewById(R.id.selectDate);
        textView19 = (TextView)findViewById(R.id.textView19);
        textView19.setText("Calendar of " + helper.getLineName());


        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent x = new Intent(CalendarLeader.this, BusLeader.class);
                startActivity(x);
            }
        });

        //to pass the selected date to ShowMoreLeader page
        btnShow = (Button) findViewById(R.id.btnShow);
        btnShow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The date passes as the visible text under the key selectedDate, in
                // month/day/year form once a date has been picked.
                Intent x = new Intent(CalendarLeader.this, ShowMoreLeader.class)
                        .putExtra("selectedDate", mDisplayDate.getText().toString());
                startActivity(x);
            }
        });

        // mDateSetListener is assigned only further down, but the picker is built when the text is
        // tapped, which can happen only after onCreate returns, so the listener is in place by
        // then.
        mDisplayDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dialog = new DatePickerDialog(
                        CalendarLeader.this,
                        android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                        mDateSetListener,
                        year, month, day);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.show();
            }
        });
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                // DatePicker months run from 0, so January arrives as 0 and is shifted to 1;
                // picking index 11 yields 12.
                month = month + 1;
                Log.d(Tag, "onDateSet:mm/dd/yyyy" +month+ "/" + day + "/" + year);

                String date = month + "/" + day + "/" +year;
                mDisplayDate.setText(date);

                try {

                    btnShow.setVisibility(View.VISIBLE);
                    TextAttendPercent.setVisibility(View.VISIBLE);
                    RequestParams params = new RequestParams();
                    // The request carries the line id from Helper and the date string just
                    // written; for example, month 3 and day 7 give 3/7/ followed by the year.
                    params.put("lineId", helper.getLineId());
                    params.put("selectedDate", mDisplayDate.getText().toString());

                    invokeGetPercentageWS(params, "Attendance/GetPercentage?");

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        };

    }

    /**
     * Sends a GET to the Helper's service URL followed by functionName, with params as query
     * parameters. On success the body is decoded as UTF-8 and parsed as JSON, and its result field
     * is shown inside a percentage sentence. An undecodable body, a body that is not JSON or lacks
     * result, or a transport failure each end in a toast instead.
     */
    public void invokeGetPercentageWS(RequestParams params, String functionName) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(helper.getServiceURL() + functionName, params, new AsyncHttpResponseHandler() {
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

                        TextAttendPercent.setText(" " + responseJson.getString("result") + "% of employees attended");

                    } else
                        Toast.makeText(CalendarLeader.this, "Service is not working", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    Toast.makeText(CalendarLeader.this, e.getMessage(), Toast.LENGTH_SHORT).show();//showing error message text
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(CalendarLeader.this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Bus leader home screen: it inflates its layout, connects six image buttons to the screens for
 * adding a line, notifications, the calendar, charts, activation and settings, and greets the user
 * with the name stored in the shared Helper. Each listener simply starts its target activity, so
 * pressing a button stacks that screen above this one. The notification and calendar screens come
 * back here through buttons that start this activity again.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class BusLeader extends AppCompatActivity {

    ImageButton btnAddLineLeader;
    ImageButton btnNotificationLeader;
    ImageButton btnCalendar;
    ImageButton btnCharts;
    ImageButton bnActivation;
    ImageButton btnSettingLeader;
    TextView textView24;
    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflation comes first because every findViewById below depends on it; a missing id would
        // leave a null button and crash on setOnClickListener.
        setContentView(R.layout.activity_bus_leader);

        //btnAddLineLeader Button
        btnAddLineLeader = (ImageButton) findViewById(R.id.btnAddLineLeader);
        btnAddLineLeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BusLeader.this, AddNewLineLeader.class);
                startActivity(i);
            }
        });

        //btnNotificationLeader Button
        btnNotificationLeader = (ImageButton) findViewById(R.id.btnNotificationLeader);
        btnNotificationLeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BusLeader.this, BusLeaderNotifications.class);
                startActivity(i);
            }
        });

        //btnCalendar Button
        btnCalendar = (ImageButton) findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BusLeader.this, CalendarLeader.class);
                startActivity(i);
            }
        });

        //btnCharts Button
        btnCharts = (ImageButton) findViewById(R.id.btnCharts);
        btnCharts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BusLeader.this, Charts.class);
                startActivity(i);
            }
        });

        //bnActivation Button
        bnActivation = (ImageButton) findViewById(R.id.bnActivation);
        bnActivation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BusLeader.this, ActivationLeader.class);
                startActivity(i);
            }
        });

        //btnSettingLeader Button
        btnSettingLeader = (ImageButton) findViewById(R.id.btnSettingLeader);
        btnSettingLeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Settings is the same screen the admin home opens, so it serves both roles.
                Intent i = new Intent(BusLeader.this, Settings.class);
                startActivity(i);
            }
        });
        // Helper is the application object, so the greeting reads whatever user name it currently
        // holds.
        helper = (Helper) getApplicationContext();
        textView24 = (TextView)findViewById(R.id.textView24);
        textView24.setText("Welcome " + helper.getUserName());



    }
}

/*
 * Shows the bus leader's notifications layout with a single back button that starts the BusLeader
 * home screen anew instead of finishing this activity, so the previous screens stay on the back
 * stack.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class BusLeaderNotifications extends AppCompatActivity {

    ImageButton btnArrowBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_leader_notifications);

        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent x = new Intent(BusLeaderNotifications.this, BusLeader.class);
                startActivity(x);
            }
        });
    }
}

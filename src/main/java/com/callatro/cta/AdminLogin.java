/*
 * Admin home screen: after inflating its layout it wires three image buttons that each launch
 * another screen (settings, admin notifications, transportation lines) and greets the user by the
 * name held in the application-wide Helper. No state is kept beyond view references, and each
 * button just starts a new activity on top of this one.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AdminLogin extends AppCompatActivity {


    ImageButton btnSettingAdmin;
    ImageButton btnNotificationAdmin;
    ImageButton btnTrans_Admin;
    TextView textView10;

    Helper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, otherwise the lookups return null
        // and the setOnClickListener calls that follow throw.
        setContentView(R.layout.activity_admin_login);

        btnSettingAdmin = (ImageButton) findViewById(R.id.btnSettingAdmin);
        btnSettingAdmin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(AdminLogin.this, Settings.class);
                startActivity(i);
            }
        });

        //notifications image button
        btnNotificationAdmin = (ImageButton) findViewById(R.id.btnNotificationAdmin);
        btnNotificationAdmin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(AdminLogin.this, NotificationsAdmin.class);
                startActivity(i);
            }
        });

        //Button for transportation lines
        btnTrans_Admin = (ImageButton) findViewById(R.id.btnTrans_Admin);
        btnTrans_Admin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(AdminLogin.this, TransportationLineAdmin.class);
                startActivity(i);
            }
        });


        // The application context is the Helper instance that the other screens also cast to, so
        // the name shown here is whatever was stored there earlier in the session.
        helper = (Helper) getApplicationContext();
        textView10 = (TextView)findViewById(R.id.textView10);
        textView10.setText("Welcome "+ helper.getUserName());

    }

}

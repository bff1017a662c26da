/*
 * Routes from the settings page to ChangePassword or back to a home screen, starting each as a new
 * activity without finishing this one.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Settings screen, opened from both home screens. Its button opens ChangePassword, and the back
 * arrow returns to the home screen of the signed-in user.
 */
public class Settings extends AppCompatActivity {

    Helper helper;
    Button btnChangePassword;
    ImageButton btnArrowBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only the admin flag is read from the application object, and only when the back arrow is
        // tapped, so it reflects whoever is signed in at that moment.
        helper = (Helper) getApplicationContext();

        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Settings.this, ChangePassword.class);
                startActivity(i);
            }
        });

        btnArrowBack = (ImageButton) findViewById(R.id.btnArrowBack);
        btnArrowBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Admins go to AdminLogin, and everyone else goes to BusLeader.
                if (helper.isAdmin()) {
                    Intent x = new Intent(Settings.this, AdminLogin.class);
                    startActivity(x);
                } else {
                    Intent x = new Intent(Settings.this, BusLeader.class);
                    startActivity(x);
                }
            }
        });
    }
}

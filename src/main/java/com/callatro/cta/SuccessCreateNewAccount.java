/*
 * A confirmation screen whose one button opens Home as a new activity, leaving this screen on the
 * back stack beneath it.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class SuccessCreateNewAccount extends AppCompatActivity {
    Button btnSuccesscreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_create_new_account);

        btnSuccesscreate = (Button) findViewById(R.id.btnSuccesscreate);
        btnSuccesscreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getBaseContext(), Home.class);
                startActivity(i);
            }
        });
    }
}

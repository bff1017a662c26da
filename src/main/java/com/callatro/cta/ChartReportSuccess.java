/*
 * Confirmation screen with one button that returns to the Charts screen, looking up the shared
 * Helper when pressed.
 */
package com.callatro.cta;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class ChartReportSuccess extends AppCompatActivity {

    Button btnReportBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart_report_success);

        btnReportBack = (Button)findViewById(R.id.btnReportBack);
        btnReportBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The Helper is fetched at click time, so isAdmin reflects the role stored when
                // the button is pressed rather than when the screen opened.
                Helper helper = (Helper) getApplicationContext();
                if (helper.isAdmin() == true) {
                    Intent x = new Intent(ChartReportSuccess.this, Charts.class);
                    startActivity(x);
                } else {
                    Intent x = new Intent(ChartReportSuccess.this, Charts.class);
                    startActivity(x);
                }
            }
        });
    }
}

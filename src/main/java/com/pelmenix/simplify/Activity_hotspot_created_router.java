/*
 * Shows the router hotspot's name and password from the launching intent and opens MainActivity2
 * when the start button is tapped. The SSID is split at '_' as in Activity_hotspot_created.
 */
package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.pelmenix.cloud.profile.Hotspot;
import com.mellaren.R;

import java.io.Serializable;

public class Activity_hotspot_created_router extends AppCompatActivity implements Serializable {

    private TextView ssidTextView;
    private String ssid;
    private String password;
    private TextView passwordTextView;
    private MaterialButton letsStartButton;
    private TextView ssidPostfix;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot_created_router);
        getSupportActionBar().hide();
        ssidTextView = findViewById(R.id.ssid);
        passwordTextView = findViewById(R.id.password);
        letsStartButton = findViewById(R.id.btn_session_started_letsstart);
        ssidPostfix = findViewById(R.id.ssid_postfix);
        Hotspot hotspot = (Hotspot) getIntent().getSerializableExtra("Hotspot");
        ssid = getIntent().getExtras().getString("ssid");
        password = getIntent().getExtras().getString("password");
        // The SSID must contain a '_'. Example: "Home_7" puts "Home" in the main label and "7" in
        // the postfix.
        String[] split = ssid.split("_");
        ssidTextView.setText(split[0]);
        ssidPostfix.setText(split[1]);
        passwordTextView.setText(password);
        letsStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished here, so going back from MainActivity2 returns to
                // this screen.
                Intent intent = new Intent(Activity_hotspot_created_router.this, MainActivity2.class);
                startActivity(intent);
            }
        });
    }
}

package com.pelmenix.simplify;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mellaren.R;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;

/**
 * Shows the signed-in user's profile: name and email.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        UserAccount user = CloudSession.getInstance(this).getCurrentUser();
        if (user != null) {
            ((TextView) findViewById(R.id.profile_name)).setText(user.getFirstName() + " " + user.getLastName());
            ((TextView) findViewById(R.id.profile_email)).setText(user.getEmail());
        }
    }
}

package com.pelmenix.simplify.simplify_register;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmenix.simplify.MainActivity2;
import com.pelmenix.simplify.fragment.SellInternetActivity;

/**
 * Last step of the wallet set-up: a buyer ("usr_type" true) goes on to the main screen, a seller
 * to the sell-internet screen.
 */
public class profileBuyerRegister extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean buyer = getIntent().getBooleanExtra("usr_type", true);
        startActivity(new Intent(this, buyer ? MainActivity2.class : SellInternetActivity.class));
        finish();
    }
}

/*
 * Collects a phone number for a second sign-in step and forwards it with the caller's credentials
 * to OTPActivity. Which extras are read and passed on depends on "type": "phone" carries none,
 * "wechat" carries the internal id and password, and any other type adds email, names and imei.
 * The spinner listener and the save handler share selectedCountry; the save handler builds the
 * full number from its code and the typed digits and checks it before starting the next screen.
 */
package com.pelmenix.simplify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmenix.simplify.fragment.CountryAdapter;
import com.pelmenix.simplify.fragment.Country;
import com.mellaren.R;

public class TwoFactorActivity extends AppCompatActivity  {

    /**
     * Starts as the adapter's item 0, so a save before any selection event still has a country.
     * The spinner listener replaces it.
     */
    private Country selectedCountry;

    private ImageButton backButton;
    private Spinner countrySpinner;
    private CountryAdapter countryAdapter;
    private EditText phoneNumberField;
    private Button saveButton;
    String loginType;
    String internalId;
    String password;
    String email;
    String firstName;
    String lastName;
    String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate. Without extras, all the credential fields stay
        // null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loginType = extras.getString("type");
            if (!loginType.equals("phone")) {
                internalId = extras.getString("internalid");
                password = extras.getString("password");
                if (!loginType.equals("wechat")) {
                    email = extras.getString("email");
                    firstName = extras.getString("firstname");
                    lastName = extras.getString("lastname");
                    imei = extras.getString("imei");
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor);

        backButton = (ImageButton) findViewById(R.id.btn_back_phone_sign_in);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        countrySpinner = (Spinner)findViewById(R.id.spinner);
        phoneNumberField = (EditText)findViewById(R.id.editText_phoneNumber);
        saveButton = (Button)findViewById(R.id.save_button);

        countryAdapter = new CountryAdapter(getApplicationContext(), R.layout.row, getApplicationContext());
        selectedCountry = countryAdapter.getItem(0);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setPopupBackgroundDrawable(getDrawable(R.color.black));
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Callbacks that come with no row view are ignored, so selectedCountry keeps its
                // previous value in that case.
                if (view != null){
                    selectedCountry = countryAdapter.getItem(position);
                    TextView txtCurrency = (TextView)view.findViewById(R.id.currency);
                    // The row's R.id.currency view is set to the country code, not to a currency.
                    txtCurrency.setText(countryAdapter.getItem(position).getCountryCode());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Sets the initial spinner position to index 128. selectedCountry follows only when the
        // listener fires with a row view.
        countrySpinner.setSelection(128);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The typed text is appended as is, so only single spaces between digits survive the
            // check below; any other character fails it.
            String phoneNumber = selectedCountry.getCountryCode() + phoneNumberField.getText().toString();
            // Requires a leading "+" and 7 to 15 digits, each optionally followed by a space.
            // Example: "+44" + "7700900123" has 12 digits and passes.
            if (phoneNumber.matches("^\\+(?:[0-9] ?){6,14}[0-9]$")){
                Intent intent = new Intent(TwoFactorActivity.this, OTPActivity.class);
                // "PhoneNumber" drops the "+" while "countrycode" keeps it. Example: "+44" and
                // "7700900123" give "447700900123", and "mobile" is "7700900123".
                intent.putExtra("PhoneNumber", selectedCountry.getCountryCode().replace("+", "") + phoneNumberField.getText().toString());
                intent.putExtra("mobile", phoneNumberField.getText().toString());
                intent.putExtra("countrycode", selectedCountry.getCountryCode());
                intent.putExtra("type", loginType);
                if (!loginType.equals("phone")) {
                    intent.putExtra("internalid", internalId);
                    intent.putExtra("password", password);
                    if (!loginType.equals("wechat")) {
                        intent.putExtra("email", email);
                        intent.putExtra("firstname", firstName);
                        intent.putExtra("lastname", lastName);
                        intent.putExtra("imei", imei);
                    }
                }

                startActivity(intent);
            } else {
                // The toast shows the rejected combined string.
                Toast.makeText(TwoFactorActivity.this, selectedCountry.getCountryCode() + phoneNumberField.getText().toString() +" is Invalid",  Toast.LENGTH_LONG).show();
            }

            }
        });
    }
}

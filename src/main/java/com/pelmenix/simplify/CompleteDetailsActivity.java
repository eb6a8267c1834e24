/*
 * Collects a user's name and email to complete an account whose id, password, type, mobile number
 * and country code arrive as intent extras, then registers it with the cloud backend. The save
 * button checks connectivity, submitProfile validates the fields and fills the shared profile
 * object, and SaveProfileTask sends it off the main thread behind a full-screen popup. On success
 * the task calls goToNextScreen, which picks the intro or main screen from a first-start
 * preference; on failure it shows an error popup. The saveTask field stops a second task from
 * starting while one is pending or its error is still showing.
 */
package com.pelmenix.simplify;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.ContactsClient;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.DeviceInfo;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.simplify.fragment.CountryAdapter;
import com.pelmenix.simplify.fragment.Country;
import com.mellaren.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CompleteDetailsActivity extends AppCompatActivity {

	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText mobileInput;
	private EditText emailInput;

	private Button saveButton;

	private Spinner countrySpinner;

	/**
	 * Single account object reused across submits; the extras seed it in onCreate, and
	 * submitProfile overwrites the editable fields before each task.
	 */
	private UserAccount profile;
	/**
	 * Starts as the adapter's first row and follows spinner selections; its country code is
	 * written into the profile on submit.
	 */
	private Country selectedCountry;
	private CountryAdapter countryAdapter;

	private ImageView avatarView;

	/**
	 * Non-null from the moment a task starts; only the error popup's button clears it, so after a
	 * failure a new submit is blocked until that button is tapped.
	 */
	private SaveProfileTask saveTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_details);
		Objects.requireNonNull(getSupportActionBar()).hide();
		firstNameInput = findViewById(R.id.profile_input_firstname);
		lastNameInput = findViewById(R.id.profile_input_lastname);
		emailInput = findViewById(R.id.profile_input_email);
		mobileInput = findViewById(R.id.profile_input_mobile_number);

		countrySpinner = findViewById(R.id.spinner);
		saveButton = findViewById(R.id.save_button);

		profile = new UserAccount();
		countryAdapter = new CountryAdapter(this, R.layout.row, getApplicationContext());
		selectedCountry = (Country) countryAdapter.getItem(0);
		countrySpinner.setAdapter(countryAdapter);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Only these five values come from the caller; the name and email fields below show
			// whatever the new account object already holds, with null shown as empty text.
			profile.setInternalId(extras.getString("internalid"));
			profile.setPassword(extras.getString("password"));
			profile.setType(extras.getString("type"));
			profile.setMobile(extras.getString("mobile"));
			profile.setCountryCode(extras.getString("countrycode"));

		}
		else {
			System.out.println("extras is null");
		}

		// Country and mobile number are fixed by the extras, so the user cannot edit them on this
		// screen.
		countrySpinner.setEnabled(false);
		mobileInput.setEnabled(false);

		countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A null row view is skipped, leaving selectedCountry unchanged.
				if (view != null) {
					selectedCountry = (Country) countryAdapter.getItem(position);
					TextView tv = view.findViewById(R.id.currency);

					tv.setText(((Country) countryAdapter.getItem(position)).getCountryCode());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a connected mobile or Wi-Fi network nothing is validated or sent; only a
				// toast appears.
				if (isNetworkAvailable().booleanValue() == true) { //Send the request
					submitProfile();
				}
				else {
					Toast.makeText(CompleteDetailsActivity.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();

				}

			}
		});

		if (profile != null) {

			firstNameInput.setText(profile.getFirstName() != null ? profile.getFirstName() : "");
			lastNameInput.setText(profile.getLastName() != null ? profile.getLastName() : "");
			emailInput.setText(profile.getEmail() != null ? profile.getEmail() : "");
			mobileInput.setText(profile.getMobile() != null ? profile.getMobile() : "");

			// Preselects the spinner row that matches the country code from the extras.
			countrySpinner.setSelection(countryAdapter.getPositionForCode(profile.getCountryCode()));

			avatarView = (CircleImageView) findViewById(R.id.circleView);

			SharedPreferences getPrefs = getSharedPreferences("low", Context.MODE_PRIVATE);

			// The avatar is read as a Base64 string from the private "low" preferences; when the
			// key is absent the generic profile drawable is shown instead.
			String encodedimage = getPrefs.getString("encodeimage", null);

			Bitmap bitmap = null;

			if (encodedimage != null) {

				byte[] encodeByte = Base64.decode(encodedimage, Base64.DEFAULT);

				bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
			}
			else {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_generic_2);
			}

			avatarView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Back presses do nothing, so the user cannot leave this screen with the back button.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Runs the account update, login, profile fetch and contact sync off the main thread;
	 * onPreExecute and onPostExecute run on the main thread around it and share the popup fields
	 * set up first.
	 */
	private class SaveProfileTask extends AsyncTask<UserAccount, Void, String> {
		LayoutInflater inflater;
		View popupView;
		PopupWindow popup;
		MaterialCardView card;

		@Override
		protected void onPostExecute(String result) {
			// Dismisses the waiting popup created in onPreExecute before either outcome is shown.
			popup.dismiss();

			// Only the exact string OK counts as success; any other text, including the error
			// messages from doInBackground, leads to the generic backend error popup rather than
			// that text.
			if (result.equals("OK")) {
				goToNextScreen();
				countryAdapter.clear();
				CompleteDetailsActivity.this.finish();
			}
			else {
				// error

				LayoutInflater inflater = (LayoutInflater) CompleteDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.pop_up_error2, null);

				// Creation of popup
				TextView error_message = (TextView) popupView.findViewById(R.id.error_message);
				final Button disconnectButton = (Button) popupView.findViewById(R.id.btn_disconnectnow);

				error_message.setText(getString(R.string.backend_error));

				final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				if (Build.VERSION.SDK_INT >= 21) {
					popupWindow.setElevation(5.0f);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Fade enterTransition = new Fade(Fade.IN);
					popupWindow.setEnterTransition(enterTransition);
					Fade exitTransition = new Fade(Fade.OUT);
					popupWindow.setExitTransition(exitTransition);
				}

				popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

				disconnectButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						popupWindow.dismiss();
						// Clearing the task lets the next save press start a new one.
						saveTask = null;

					}
				});

			}
		}

		@Override
		protected void onPreExecute() {

			inflater = (LayoutInflater) CompleteDetailsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupView = inflater.inflate(R.layout.pop_up_text_dialog, null);
			card = (MaterialCardView) popupView.findViewById(R.id.MaterialCardView);

			// With the card hidden, the popup is a plain layer covering the whole screen while the
			// request runs.
			card.setVisibility(View.GONE);

			// Creation of popup
			int width = LayoutParams.MATCH_PARENT;
			int height = LayoutParams.MATCH_PARENT;
			popup = new PopupWindow(popupView, width, height);

			// Elevation needs API 21 and the fade transitions API 23, so older devices show the
			// popup without them.
			if (Build.VERSION.SDK_INT >= 21) {
				popup.setElevation(5.0f);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Fade enterTransition = new Fade(Fade.IN);
				popup.setEnterTransition(enterTransition);
				Fade exitTransition = new Fade(Fade.OUT);
				popup.setExitTransition(exitTransition);
			}

			popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
		}

		@Override
		protected String doInBackground(UserAccount... profiles) {

			UserAccount profile = profiles[0];
			String status = "";

			CloudApi cloudApi = new CloudApi(CompleteDetailsActivity.this);
			ContactsClient contactsClient = new ContactsClient(CompleteDetailsActivity.this);

			try {

				// Step order matters: login only follows a successful update, and the profile and
				// contact fetches use the msisdn and password from the login reply.
				ApiResponse apiResponse = cloudApi.updateAccount(profiles[0]);

				if (apiResponse.isSuccess() == true) {

					ApiResponse loginResponse = cloudApi.login(profiles[0].getInternalId(), profiles[0].getInternalId(), profiles[0].getPassword());

					if (loginResponse.isSuccess() == true) {
						CloudSession.getInstance(CompleteDetailsActivity.this).saveUser(loginResponse.getUser());
						// Status becomes OK as soon as login succeeds, so a failed profile or
						// contact fetch below does not change the result.
						status = "OK";
						// get profile
						ApiResponse profileResponse = cloudApi.fetchProfile(loginResponse.getUser().getMsisdn(), loginResponse.getUser().getPassword());

						if (profileResponse.isSuccess() == true) {

							// The token from the profile reply is stored with the user's internal
							// id, which also becomes the current user id.
							CloudRepository.getInstance(CompleteDetailsActivity.this).saveCredentials(profileResponse.getToken(), loginResponse.getUser().getInternalId());
							CloudRepository.getInstance(CompleteDetailsActivity.this).setCurrentUserId(loginResponse.getUser().getInternalId());

						}
						// Sync contacts

						ApiResponse contactsResponse = contactsClient.fetchContacts(loginResponse.getUser().getMsisdn(), loginResponse.getUser().getPassword());

						if (contactsResponse.isSuccess() == true) {

							List<ContactEntry> contactsList = contactsResponse.getContacts();
							int contactsCount = contactsList.size();

							CloudCache cache = CloudCache.getInstance(CompleteDetailsActivity.this);

							Iterator<ContactEntry> i = contactsList.iterator();

							// Each contact is cached under the logged-in user's internal id; an
							// empty list caches nothing.
							while (i.hasNext()) {
								ContactEntry contact = i.next();
								cache.saveContact(contact, loginResponse.getUser().getInternalId());
							}

						}

					}
					else {
						status = getString(R.string.backend_error);
					}
				}
				else {
					// A rejected update returns the server's error text as the status.
					status = apiResponse.getError();
				}
			}
			catch (IOException e) {
				// An IOException at any step, even after login has set OK, replaces the status
				// with the network error text; anything already saved stays stored.
				status = (String) getString(R.string.network_error);

			}

			return status;
		}
	}

	/**
	 * Reads the four fields and shows the first validation message in a popup; otherwise it copies
	 * them into the profile with the selected country code and device id and starts a
	 * SaveProfileTask unless one is already pending.
	 */
	public void submitProfile() {

		String firstName = firstNameInput.getText().toString();
		String lastName = lastNameInput.getText().toString();
		String mobile = mobileInput.getText().toString();
		String email = emailInput.getText().toString();

		String error = validateInputs(firstName, lastName, mobile, email);
		if (error != null) {
			// show error message
			LayoutInflater inflater = (LayoutInflater)
				this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.pop_up_error2, null);

			// Creation of popup
			TextView error_message = (TextView) popupView.findViewById(R.id.error_message);
			final Button disconnectButton = (Button) popupView.findViewById(R.id.btn_disconnectnow);
			ImageButton closeErrorButton = (ImageButton) popupView.findViewById(R.id.btn_close_error_popup);

			error_message.setText(error);

			final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			if (Build.VERSION.SDK_INT >= 21) {
				popupWindow.setElevation(5.0f);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Fade enterTransition = new Fade(Fade.IN);
				popupWindow.setEnterTransition(enterTransition);
				Fade exitTransition = new Fade(Fade.OUT);
				popupWindow.setExitTransition(exitTransition);
			}

			popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

			// Both the main button and the close icon only dismiss the popup; nothing is
			// submitted.
			disconnectButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					popupWindow.dismiss();

				}
			});

			closeErrorButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}
		else {
			if (profile != null) {
				profile.setEmail(emailInput.getText().toString());
				profile.setFirstName(firstNameInput.getText().toString());
				profile.setLastName(lastNameInput.getText().toString());
				profile.setMobile(mobileInput.getText().toString());
				profile.setCountryCode(selectedCountry.getCountryCode());
				profile.setDeviceId(DeviceInfo.getDeviceId(this));

				// A press while saveTask is still set is dropped without any message.
				if (saveTask == null) {
					saveTask = new SaveProfileTask();
					saveTask.execute(profile);
				}
			}
		}
	}

	/**
	 * Opens the intro screen on the first completed setup and the main screen afterwards, then
	 * finishes this activity.
	 */
	public void goToNextScreen() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		Intent intent = null;
		// A missing firstStart key counts as true; it is set to false before leaving, and apply
		// writes it asynchronously.
		if (settings.getBoolean("firstStart", true)) {
			//the app is being launched for first time
			// record the fact that the app has been started at least once
			Editor editor = settings.edit();
			editor.putBoolean("firstStart", false);
			editor.apply();

			intent = new Intent(CompleteDetailsActivity.this, Intro.class);
		}
		else {
			intent = new Intent(CompleteDetailsActivity.this, MainActivity2.class);
		}

		startActivity(intent);
		CompleteDetailsActivity.this.finish();
	}

	/**
	 * Checks run in a fixed order and return the first failure: first name, last name, email
	 * present, email pattern, mobile. For example, an empty last name and an empty email give only
	 * the last-name message; null means every check passed.
	 */
	private String validateInputs(String firstName, String lastName, String mobile, String email) {
		String msg = null;

		if (firstName.length() == 0) {
			return getString(R.string.profile_error_entername);
		}
		if (lastName.length() == 0) {
			return getString(R.string.profile_error_enterlast);
		}

		if (email.length() == 0) {
			return getString(R.string.profile_error_enteremail);
		}
		// The pattern check only runs for a non-empty email, so an empty one gets the enter-email
		// message, not the invalid-email one.
		if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			return getString(R.string.profile_error_invalidemail);
		}
		if (mobile.length() == 0) {
			return getString(R.string.profile_error_entermobile);
		}

		return msg;
	}

	/**
	 * True when either the mobile or the Wi-Fi network reports CONNECTED; other network types are
	 * not checked.
	 */
	public Boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// devices without a mobile or Wi-Fi radio return no info for that type
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
		(wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
	}

}

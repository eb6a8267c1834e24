/*
 * Drives phone-number verification with Firebase Auth, then signs the user in to the app's own
 * backend. onCreate reads the login details from the launching Intent, requests an SMS code and
 * wires six single-digit boxes. Once every box holds a digit, the joined code becomes a credential
 * passed to signInWithCredential. A successful Firebase sign-in either hands off to
 * CompleteDetailsActivity (phone and wechat logins) or runs SignInTask, which registers, logs in
 * and caches the profile and contacts off the main thread before openNextScreen picks the intro or
 * main screen. The failure counter, verification id and resend timer are shared between the
 * Firebase callbacks and the UI handlers.
 */
package com.pelmenix.simplify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.DeviceInfo;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.mellaren.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OTPActivity extends AppCompatActivity {
    private TextView confirmText;
    private TextView timerText;
    private String phoneNumber;
    private FirebaseAuth auth;
    /**
     * Id of the most recent code sent, set by onCodeSent; verifyCode pairs it with the typed
     * digits, so a new code replaces the id the next entry is checked against.
     */
    private String verificationId;
    /**
     * Login details copied from the launching Intent in onCreate; phone logins derive internalId
     * and password from phoneNumber, and email, firstName and lastName are read only when the type
     * is neither phone nor wechat.
     */
    private String countryCode, loginType, internalId, mobile, email, firstName, lastName, password;
    /**
     * Six boxes, one digit each, assigned in onCreate before setupOtpInputs attaches listeners to
     * them.
     */
    private EditText[] otpFields = new EditText[6];
    /**
     * Single resend countdown, cancelled before a new one starts and when the activity is
     * destroyed.
     */
    private CountDownTimer countDownTimer;
    /**
     * Non-null only while a backend sign-in is running; the task clears it in onPostExecute and
     * onCancelled.
     */
    private SignInTask signInTask = null;
    private ImageButton backButton;
    /**
     * Reaches 3 after three rejected sign-ins, at which point verifyCode ignores input; only
     * onCodeSent sets it back to 0.
     */
    private int failedAttempts = 0; // Track failed attempts

    /**
     * Receives the outcome of each verifyPhoneNumber request made by sendCode.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
            // Automatic verification (the code was detected without typing) signs in directly,
            // without going through verifyCode's attempt check.
            signInWithCredential(phoneAuthCredential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            // The request failed, so no countdown will run; the resend link is re-enabled and
            // turned white right away so the user can ask again.
            Toast.makeText(OTPActivity.this, getString(R.string.backend_error), Toast.LENGTH_LONG).show();
            timerText.setTextColor(Color.WHITE);
            timerText.setText(getString(R.string.didnt_get_code));
            timerText.setEnabled(true);
        }

        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);
            // Store the new id so the next typed code is checked against the latest SMS.
            verificationId = s;
            failedAttempts = 0; // Reset failed attempts if a new code is sent
            // Cancel any countdown still running from an earlier send so two timers never write to
            // timerText at once.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            startResendTimer();
        }
    };

    /**
     * Gives the six boxes auto-advance and backspace-to-previous behaviour, and submits the code
     * once all are filled.
     */
    private void setupOtpInputs() {
        for (int i = 0; i < otpFields.length; i++) {
            // Copy of the loop counter so the anonymous listeners capture a fixed box position.
            int index = i;
            otpFields[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Checked on every box's change, so the code is submitted from whichever box
                    // completes the set, not only the last one; for example, filling box 3 after
                    // boxes 1, 2, 4, 5 and 6 still submits.
                    if (!otpFields[0].getText().toString().isEmpty() &&
                            !otpFields[1].getText().toString().isEmpty() &&
                            !otpFields[2].getText().toString().isEmpty() &&
                            !otpFields[3].getText().toString().isEmpty() &&
                            !otpFields[4].getText().toString().isEmpty() &&
                            !otpFields[5].getText().toString().isEmpty()) {
                        //verify otp
                        otpFields[index].clearFocus();
                        // Join the digits in box order, so boxes holding 1, 2, 3, 4, 5, 6 give
                        // "123456".
                        StringBuffer stringBuffer = new StringBuffer();
                        for (EditText editText : otpFields) {
                            stringBuffer.append(editText.getText().toString());
                        }
                        String code = stringBuffer.toString();
                        verifyCode(code);

                    } else if (!otpFields[index].getText().toString().isEmpty() && index != otpFields.length - 1) {
                        // The box holds a digit but the set is incomplete, so focus moves to the
                        // next box; the last box (index 5) has no next.
                        otpFields[index + 1].requestFocus();
                    }
                }
            });

            otpFields[i].setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Backspace in an empty box clears the previous box and moves there; the
                        // first box has no previous one, so index 0 is excluded. Clearing it fires
                        // that box's watcher, which finds it empty and does not move focus.
                        if (keyCode == KeyEvent.KEYCODE_DEL && otpFields[index].getText().toString().isEmpty() && index != 0) {
                            otpFields[index - 1].setText("");
                            otpFields[index - 1].requestFocus();
                        }
                    }
                    // Returning false lets the normal key handling run as well, so a backspace in
                    // a non-empty box still deletes its digit.
                    return false;
                }
            });
        }
    }

    /**
     * Routes to the walkthrough on the first run and to the main screen afterwards, then closes
     * this activity.
     */
    private void openNextScreen() {
        // Check if this is the first run of the app
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The flag defaults to true when absent, so a fresh install sees the intro once; apply
        // writes it asynchronously, which is enough since it is only read on a later call.
        if (sp.getBoolean("firstStart", true)) {
            // Set the flag to false
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("firstStart", false);
            editor.apply();

            // Start the walkthrough activity

            startActivity(new Intent(this, Intro.class));

        } else {
            // Not the first run, go directly to the main activity

            CloudCache.getInstance(this);

            startActivity(new Intent(this, MainActivity2.class));

        }
        finish();
    }

    /**
     * Signs in to Firebase with the credential and, on success, chooses the next step by login
     * type; on failure it counts the attempt and shows a popup.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        Task<AuthResult> task = auth.signInWithCredential(credential);

        task.addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    // Phone and wechat logins still need profile details, so the collected
                    // identity is forwarded to CompleteDetailsActivity and this activity stays
                    // open behind it.
                    if (loginType.equals("wechat") || loginType.equals("phone")) {

                        Intent intent = new Intent(OTPActivity.this, CompleteDetailsActivity.class);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("countrycode", countryCode);
                        intent.putExtra("type", loginType);
                        intent.putExtra("internalid", internalId);
                        intent.putExtra("password", password);
                        startActivity(intent);
                    } else {

                        // Other login types already carry name and email, so a full account is
                        // built and sent to the backend on a worker thread.
                        UserAccount user = new UserAccount();
                        user.setInternalId(internalId);
                        user.setEmail(email);
                        user.setFirstName(firstName);
                        user.setLastName(lastName);
                        user.setPassword(password);
                        user.setCountryCode(countryCode);
                        user.setMobile(mobile);
                        user.setDeviceId(DeviceInfo.getDeviceId(OTPActivity.this));
                        user.setLoginType(loginType);

                        signInTask = new SignInTask();
                        signInTask.execute(user);



                    }
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Handle failed login
                failedAttempts++; // Increase failed attempts count

                // Counter trace: the first and second rejections (1, 2) show the retry popup; the
                // third (3) shows the final popup, and verifyCode stops accepting codes until a
                // new one is sent.
                if (failedAttempts < 3) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.pop_up_otp_error, null);

                    TextView errorMessage = dialogView.findViewById(R.id.error_message);

                    Button btnResend = dialogView.findViewById(R.id.btn_resend);
                    TextView tvChangeNumber = dialogView.findViewById(R.id.change_number);


                    // Display the appropriate error message
                    if (exception instanceof com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                        // A wrong code asks the user to retype; too many requests and other
                        // failures get their own messages.
                        errorMessage.setText(getString(R.string.retry_code));
                    } else if (exception instanceof FirebaseTooManyRequestsException) {
                        errorMessage.setText("Too Many Attempts! please try again Later.");
                    } else {
                        errorMessage.setText(getString(R.string.network_error));
                    }

                    // -1 is MATCH_PARENT for both sizes, so the popup covers the whole window;
                    // Fade(1) and Fade(2) are the IN and OUT modes, and gravity 17 is CENTER.
                    final PopupWindow popup = new PopupWindow(dialogView, -1, -1);
                    if (Build.VERSION.SDK_INT >= 21) {
                        popup.setElevation(5.0f);
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        Fade fade = new Fade(1);
                        popup.setEnterTransition(fade);
                        Fade fade2 = new Fade(2);
                        popup.setExitTransition(fade2);
                    }
                    popup.showAtLocation(dialogView, 17, 0, 0);

                    // Setup listeners for buttons
                    tvChangeNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Changing the number means going back to the previous screen, so this
                            // activity closes.
                            popup.dismiss();
                            finish();
                        }
                    });

                    btnResend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Only clears the boxes and refocuses the first one for retyping; no
                            // new code is requested and the counter is kept.
                            for (int i = 0; i < otpFields.length; i++) {
                                otpFields[i].setText("");
                            }
                            otpFields[0].requestFocus();

                            popup.dismiss();
                        }
                    });

                } else {
                    LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView2 = inflater2.inflate(R.layout.pop_up_error2, null);


                    TextView errorMessage = dialogView2.findViewById(R.id.error_message);

                    Button btnTryAgain = dialogView2.findViewById(R.id.btn_disconnectnow);


                    errorMessage.setText(getString(R.string.max_attempts_code));

                    final PopupWindow popup = new PopupWindow(dialogView2, -1, -1);
                    if (Build.VERSION.SDK_INT >= 21) {
                        popup.setElevation(5.0f);
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        Fade fade = new Fade(1);
                        popup.setEnterTransition(fade);
                        Fade fade2 = new Fade(2);
                        popup.setExitTransition(fade2);
                    }
                    btnTryAgain.setText("OK");
                    popup.showAtLocation(dialogView2, 17, 0, 0);

                    // Setup listeners for buttons


                    btnTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clears the boxes for a code from a later resend; until onCodeSent
                            // runs, verifyCode ignores entries.
                            for (int i = 0; i < otpFields.length; i++) {
                                otpFields[i].setText("");
                            }
                            otpFields[0].requestFocus();

                            popup.dismiss();
                        }

                    });

                }


            }
        });
    }


    /**
     * Registers the account with the backend, logs in and caches the user, avatar and contacts,
     * then returns a result string the UI thread acts on: "OK" or a message to show.
     */
    private class SignInTask extends AsyncTask<UserAccount, Void, String> {

        /**
         * These fields are set up when the task is constructed, which happens inside the Firebase
         * completion listener on the main thread; the popup is a full-screen cover shown while the
         * work runs.
         */
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pop_up_text_dialog, null); //inflating pop_up_text_dialog.xml layout
        MaterialCardView card = dialogView.findViewById(R.id.MaterialCardView);
        int width = -1; //setting width of the popup
        int height = -1; //setting height of the popup

        final PopupWindow popup = new PopupWindow(dialogView, width, height); //creating object of PopupWindow and passing dialogView, width and height as parameters


        /**
         * Steps run in order and each depends on the previous one: checkUser, register, login; any
         * non-success returns a message and stops. After login, avatar and contact failures do not
         * change the "OK" result. An IOException from any call becomes the network error message.
         */
        @Override
        protected String doInBackground(UserAccount... params) {
            UserAccount user = params[0];
            CloudApi api = new CloudApi(OTPActivity.this);

            com.pelmenix.cloud.ContactsClient contactsClient = new com.pelmenix.cloud.ContactsClient(OTPActivity.this);

            try {
                // A successful check that still reports a server error stops before registering.
                ApiResponse userCheck = api.checkUser(params[0].getInternalId());
                if (userCheck.isSuccess()) {
                    if (userCheck.isServerError()) {
                        return "Something went wrong. please try Again.";
                    } else {
                        ApiResponse response = api.register(params[0]);

                        response.validate();
                        if (response.isSuccess()) {
                            // The internal id is passed as both the first and second login
                            // arguments, along with the stored password.
                            ApiResponse loginResponse = api.login(params[0].getInternalId(), params[0].getInternalId(), params[0].getPassword());
                            if (loginResponse.isSuccess()) {
                                // With an avatar URL, the image is downloaded and decoded; a null
                                // download or undecodable bytes leave the user without an avatar.
                                if (loginResponse.getUser().getAvatarUrl() != null) {
                                    byte[] avatarBytes = api.downloadAvatar(loginResponse.getUser().getCountryCode(), loginResponse.getUser().getPhone(), loginResponse.getUser().getAvatarUrl());
                                    if (avatarBytes != null) {
                                        Bitmap avatarBitmap = BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length);
                                        if (avatarBitmap != null) {
                                            loginResponse.getUser().setAvatar(avatarBitmap);
                                        }
                                    }
                                } else {
                                    // Without an avatar, the "encodeimage" entry in the "low"
                                    // preferences is set to null, so no earlier image remains;
                                    // commit writes synchronously, which is acceptable on this
                                    // worker thread.
                                    SharedPreferences prefs = getSharedPreferences("low", 0);
                                    final SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("encodeimage", null);
                                    editor.commit();
                                }

                                // The session user is saved before contacts are fetched, whether
                                // or not the contact calls succeed.
                                CloudSession.getInstance(OTPActivity.this).saveUser(loginResponse.getUser());
                                // Contacts from the main API go to CloudRepository, which also
                                // records this user as current; a failed response skips both.
                                ApiResponse contactResponse = api.getContacts(loginResponse.getUser().getCountryCode(), loginResponse.getUser().getPhone());
                                if (contactResponse.isSuccess()) {
                                    CloudRepository.getInstance(OTPActivity.this).saveContacts(contactResponse.getContactList(), loginResponse.getUser().getInternalId());
                                    CloudRepository.getInstance(OTPActivity.this).setCurrentUser(loginResponse.getUser().getInternalId());
                                }

                                // A second contact list from ContactsClient is cached entry by
                                // entry under the user's internal id; a failed response caches
                                // nothing.
                                ApiResponse contactsListResponse = contactsClient.fetchContactList(loginResponse.getUser().getCountryCode(), loginResponse.getUser().getPhone());
                                if (contactsListResponse.isSuccess()) {
                                    List<com.pelmenix.cloud.profile.ContactEntry> contactEntries = contactsListResponse.getContacts();
                                    int contactCount = contactEntries.size();
                                    CloudCache cache = CloudCache.getInstance(OTPActivity.this);
                                    Iterator<com.pelmenix.cloud.profile.ContactEntry> contactEntryIterator = contactEntries.iterator();
                                    while (contactEntryIterator.hasNext()) {
                                        cache.saveContact(contactEntryIterator.next(), loginResponse.getUser().getInternalId());
                                    }
                                }
                            } else {
                                return getString(R.string.backend_error);
                            }
                            return "OK";
                        } else {
                            // Registration was refused, so the backend's own message is shown to
                            // the user.
                            return response.getMessage();

                        }
                    }
                } else {
                    return getString(R.string.backend_error);
                }
            } catch (IOException e) {
                return getString(R.string.network_error);

            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread: the cover popup is dismissed and the task reference cleared
            // before acting on the result.
            popup.dismiss();
            signInTask = null;

            // "OK" is the only success value; any other string, including translated error texts,
            // is shown as a toast and the user stays on this screen.
            if (response.equals("OK")) {

                openNextScreen();
                finish();

            } else {
                Toast.makeText(OTPActivity.this, response, Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onCancelled() {
            popup.dismiss();
            signInTask = null;
            super.onCancelled();
        }

        /**
         * Hides the card in the popup layout so only the full-screen cover shows, applies
         * elevation and fade transitions where the platform supports them, and shows it centred.
         */
        @Override
        protected void onPreExecute() {
            //show a notification that the info is sending

            card.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= 21) {
                popup.setElevation(5.0f);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                Fade fade = new Fade(1);
                popup.setEnterTransition(fade);
                Fade fade2 = new Fade(2);
                popup.setExitTransition(fade2);
            }
            popup.showAtLocation(dialogView, 17, 0, 0);

        }
    }


    /**
     * Replaces every character that still has at least four characters after it with '*', keeping
     * the last four: "5551234567" becomes "******4567"; a number of four or fewer characters is
     * unchanged.
     */
    static String maskNumber(String number) {
        return number.replaceAll(".(?=.{4})", "*");
    }

    /**
     * Asks Firebase to send an SMS to the number, which must include the leading '+'; results
     * arrive in verificationCallbacks, and auto-retrieval waits up to 60 seconds.
     */
    private void sendCode(String number) {
        PhoneAuthOptions.Builder options =
                PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(number)
                        .setTimeout(Long.valueOf(60L), TimeUnit.SECONDS)
                        .setActivity((Activity) this)
                        .setCallbacks(verificationCallbacks);

        PhoneAuthProvider.verifyPhoneNumber(options.build());
    }


    /**
     * Turns a typed six-digit code into a credential for the current verificationId and signs in,
     * unless three attempts have already failed.
     */
    public void verifyCode(String code) {
        // [START verify_with_code]
        if (failedAttempts >= 3) {
            return;
        }
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
        // [END verify_with_code]
    }

    /**
     * Reads the extras before super.onCreate, builds the views, sends the first code and sizes the
     * boxes; the resend link stays disabled until the countdown ends or the request fails.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle phonenumberExtra = getIntent().getExtras();
        if (phonenumberExtra != null) {
            phoneNumber = phonenumberExtra.getString("PhoneNumber");
            countryCode = phonenumberExtra.getString("countrycode");
            loginType = phonenumberExtra.getString("type");
            mobile = phonenumberExtra.getString("mobile");
            System.out.println(loginType);
            if ("phone".equals(loginType)) {
                // Phone logins have no separate id or password, so both are derived from the
                // number: "15551234567" gives internal id "15551234567@PhoneLogin-notemail" and
                // that same number as password.
                internalId = phoneNumber + "@PhoneLogin-notemail";
                password = phoneNumber;

            } else {
                internalId = phonenumberExtra.getString("internalid");
                password = phonenumberExtra.getString("password");
                if (!"wechat".equals(loginType)) {
                    email = phonenumberExtra.getString("email");
                    firstName = phonenumberExtra.getString("firstname");
                    lastName = phonenumberExtra.getString("lastname");
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_entry);


        timerText = findViewById(R.id.timer);
        timerText.setTextColor(Color.WHITE); //Setting text color
        // The initial text shows the full 60 seconds until the first tick from startResendTimer
        // replaces it.
        timerText.setText(getString(R.string.resend_code_in) + " " + 60 + " " + getString(R.string.seconds)); //and text of timer is setted
        backButton = findViewById(R.id.btn_back_phone_sign_in);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Disabled until onFinish or onVerificationFailed enables it, so the user cannot request
        // codes back to back.
        timerText.setEnabled(false);


        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Grey marks the link as used; the countdown sets it back to white on its first
                // tick after onCodeSent.
                timerText.setTextColor(Color.GRAY);
                sendCode("+" + phoneNumber);
                timerText.setEnabled(false);
            }
        });

        //Firebase Auth object
        auth = FirebaseAuth.getInstance();

        //sending code
        sendCode("+" + phoneNumber);

        // auth was assigned above before the first sendCode; the text shows the country code
        // followed by the masked mobile number.
        confirmText = findViewById(R.id.ConfirmationTxt);
        confirmText.setText(getString(R.string.send_you_code) + " " + countryCode + maskNumber(mobile) + ".");

        otpFields[0] = findViewById(R.id.Et1);
        otpFields[1] = findViewById(R.id.Et2);
        otpFields[2] = findViewById(R.id.Et3);
        otpFields[3] = findViewById(R.id.Et4);
        otpFields[4] = findViewById(R.id.Et5);
        otpFields[5] = findViewById(R.id.Et6);

        LinearLayout otpLayout = findViewById(R.id.otp_layout);

        // Get the width of the screen
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;


        // Set the width and height of each EditText to be 1/8 of the screen width
        ViewGroup.LayoutParams params1 = otpFields[0].getLayoutParams();
        ViewGroup.LayoutParams params2 = otpFields[1].getLayoutParams();
        ViewGroup.LayoutParams params3 = otpFields[2].getLayoutParams();
        ViewGroup.LayoutParams params4 = otpFields[3].getLayoutParams();
        ViewGroup.LayoutParams params5 = otpFields[4].getLayoutParams();
        ViewGroup.LayoutParams params6 = otpFields[5].getLayoutParams();


        // Each box is a square one eighth of the screen width, so 1080 px gives 135 px and the six
        // boxes take three quarters of the width; the params are changed before the first layout
        // pass.
        params1.width = screenWidth / 8;
        params1.height = screenWidth / 8;

        params2.width = screenWidth / 8;
        params2.height = screenWidth / 8;

        params3.width = screenWidth / 8;
        params3.height = screenWidth / 8;

        params4.width = screenWidth / 8;
        params4.height = screenWidth / 8;

        params5.width = screenWidth / 8;
        params5.height = screenWidth / 8;

        params6.width = screenWidth / 8;
        params6.height = screenWidth / 8;


        // Listeners are attached only after all six boxes are assigned, since each watcher reads
        // every box.
        setupOtpInputs();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown so its callbacks do not touch views after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Counts down 60 seconds in one-second ticks, updating the resend label each tick and
     * re-enabling it at the end.
     */
    void startResendTimer() {
        countDownTimer = new CountDownTimer(60000, 1000) { //creating instance of CountDownTimer and passing 60000 as time to show timer and 1000 as interval.
            public void onTick(long millisUntilFinished) {
                timerText.setTextColor(Color.WHITE); //Setting text color
                // Integer division truncates, so 59400 ms left shows 59.
                timerText.setText(getString(R.string.resend_code_in) + " " + String.valueOf(millisUntilFinished / 1000) + " " + getString(R.string.seconds)); //and text of timer is setted
            }

            public void onFinish() {
                timerText.setText(getString(R.string.didnt_get_code)); //Setting Text of timer
                timerText.setEnabled(true);

            }
        }.start(); //and start method to start the timer
    }
}

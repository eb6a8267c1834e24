/*
 * Runs the sign-in screen, where each button starts one identity flow: Google, Facebook, WeChat,
 * or a phone flow handed to TwoFactorActivity. Google and Facebook results become a UserAccount
 * that LoginTask sends to the cloud backend. LoginTask asks whether the account's internal id is
 * registered. Registered users are logged in, their profile and friends are cached, and
 * openNextScreen moves on; unknown users are sent to TwoFactorActivity to register. The profile
 * image tasks are queued before LoginTask, upload the picture and leave profileImageUrl and
 * profileBitmap for LoginTask to read, and they also cache the picture as Base64 PNG in the "low"
 * preferences.
 */
package com.pelmenix.simplify;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.transition.Fade;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.ContactsClient;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.DeviceInfo;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.mellaren.R;
import com.shaishavgandhi.loginbuttons.FacebookButton;
import com.shaishavgandhi.loginbuttons.GoogleButton;
import com.squareup.picasso.Picasso;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen offering Google, Facebook, WeChat and phone login.
 */
public class SignInActivity extends AppCompatActivity implements
    GoogleApiClient.OnConnectionFailedListener {

  /**
   * Built in onCreate with enableAutoManage, and used both to create the sign-in intent and to
   * sign out after a failed result.
   */
  private GoogleApiClient googleApiClient;
  private LoginManager facebookLoginManager;
  /**
   * Needs every onActivityResult call forwarded to it so the Facebook callback registered in
   * onCreate is invoked.
   */
  private CallbackManager callbackManager;

  // UI references.
  private View loginForm;
  private ImageView imageView;

  private Button changeLangButton;

  private LottieAnimationView logoAnimationView;
  /**
   * Non-null while a login is running; the account handlers start no new login until onPostExecute
   * or onCancelled sets it back to null.
   */
  private LoginTask loginTask = null;
  /**
   * Runtime permissions the screen checks; onCreate sets an empty array, so the loops in
   * checkPermissions and onRequestPermissionsResult find nothing missing.
   */
  private String[] permissions = null;
  /**
   * Ties the Google sign-in intent to its result in onActivityResult.
   */
  private int signInRequestCode = 1;
  /**
   * Written by the image tasks on a background thread only after a successful upload, so it keeps
   * its previous value when an upload fails.
   */
  private String profileImageUrl = null;
  /**
   * Written by the image tasks as soon as a download finishes, whether or not the later upload
   * succeeds.
   */
  private Bitmap profileBitmap = null;

  /**
   * The chosen account comes back through onActivityResult, matched by signInRequestCode.
   */
  private void startGoogleSignIn() {
    Intent googleIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
    startActivityForResult(googleIntent, signInRequestCode);
  }

  /**
   * Returns true when nothing has to be asked for; otherwise it starts either the explanation
   * dialog or the system request and returns false, and the outcome arrives in
   * onRequestPermissionsResult with request code 0.
   */
  private boolean checkPermissions() {
    // If we are below M, we can just return and not ask for permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }

    ArrayList<String> permissionsNeeded = new ArrayList<>();

    // Check all permissions and add to list of needed if we need them.
    for (String permStr : permissions) {
      // Collects every permission not yet granted; granted ones are left out of the request.
      if (androidx.core.content.ContextCompat.checkSelfPermission(this, permStr) != PackageManager.PERMISSION_GRANTED) {
        permissionsNeeded.add(permStr);
      }
    }

    // We have all permissions
    if (permissionsNeeded.size() == 0) {
      return true;
    }

    // Build up a string to show user.
    StringBuffer strBuffer = new StringBuffer();
    boolean showRetry = false;
    for (String permStr : permissionsNeeded) {
      // Should we show rationale on this permission.

      if (!shouldShowRequestPermissionRationale(permStr)) {
        if (permStr.equals(Manifest.permission.READ_CONTACTS)) {
          strBuffer.append(getString(R.string.request_permission) + " " + permStr + " " +
              getString(R.string.request_read_contact) + "\n");
        }
        if (permStr.equals(Manifest.permission.READ_PHONE_STATE)) {
          strBuffer.append(getString(R.string.request_permission) + " " + permStr + " " +
              getString(R.string.request_read_phonestate) + "\n");
        }
        showRetry = true;
      }
    }

    // We need to request some permissions
    String[] permArr = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
    // When at least one missing permission had no rationale flag, the dialog is shown and its OK
    // button requests the whole permArr; otherwise the system prompt is shown directly.
    if (showRetry) {
      showPermissionDialog(strBuffer.toString(), permArr);
    } else {
      requestPermissions(permArr, 0);
    }

    // Permissions are needed, we return false until we get them.
    return false;
  }

  /**
   * Builds the backend account for a Google user. The internal id is the Google id plus a fixed
   * suffix, so id 123 becomes "123@GoogleLogin-notemail", and the password is the Google id
   * itself. LoginTask later sends this same pair to checkUser and login.
   */
  private void handleGoogleAccount(GoogleSignInAccount googleAccount) {

    // A login already in flight makes a second sign-in result a no-op.
    if (loginTask == null) {
      String email = googleAccount.getEmail();
      String fakeEmail = googleAccount.getId() + "@GoogleLogin-notemail";
      String userId = googleAccount.getId();
      googleAccount.getDisplayName();
      String firstName = googleAccount.getGivenName();
      String lastName = googleAccount.getFamilyName();

      // Create user account.
      UserAccount account = new UserAccount();
      account.setInternalId(fakeEmail);
      account.setEmail(email);
      account.setFirstName(firstName);
      account.setLastName(lastName);
      account.setUserId(userId);
      account.setPassword(userId);

      // Get profile image
      if (googleAccount.getPhotoUrl() != null) {
        // Runs ahead of the login task on the serial AsyncTask executor
        new GoogleProfileImageTask(this).execute(googleAccount);
      }else{ // No photo on the account
        // Without a photo, any picture cached earlier under "encodeimage" is cleared, so it does
        // not carry over to this account.
        SharedPreferences sharedPref = getSharedPreferences("low", Context.MODE_PRIVATE);
        String isImageExist = sharedPref.getString("encodeimage", null);
        if (isImageExist != null){ // remove the image
          SharedPreferences.Editor editor = sharedPref.edit();
          // Putting null into SharedPreferences removes the key.
          editor.putString("encodeimage",null);
          editor.commit();
        }
      }

      // This runs on the main thread before the queued image task has run, so it sees only a URL
      // left by an earlier upload; LoginTask reads the field again after the upload.
      if (profileImageUrl != null) {
        account.setProfileImageUrl(profileImageUrl);
      }

      account.setDeviceId(DeviceInfo.getDeviceId(this));
      // The type travels to TwoFactorActivity as the "type" extra when the account turns out to be
      // unregistered.
      account.setType("login");
      // Executed after any image task queued above, so with serial execution the upload finishes
      // before doInBackground starts.
      loginTask = new LoginTask();
      loginTask.execute(account);
    }
  }

  /**
   * On success, hands the account to handleGoogleAccount. On failure with any status code other
   * than 12501, signs the client out and shows the error popup; status 12501 produces no popup.
   */
  private void handleSignInResult(GoogleSignInResult result) {
    if (result.isSuccess()) {
      // Successfully logged in
      GoogleSignInAccount acct = result.getSignInAccount();
      handleGoogleAccount(acct);
    } else {
      // Handle error.
      if (result.getStatus().getStatusCode() != 12501) {
        Auth.GoogleSignInApi.signOut(googleApiClient);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.pop_up_error2, null);
        TextView errorText = (TextView) popupView.findViewById(R.id.error_message);
        Button disconnectNow = (Button) popupView.findViewById(R.id.btn_disconnectnow);
        ImageButton closePopup = (ImageButton) popupView.findViewById(R.id.btn_close_error_popup);
        // The raw status text is shown, unless it contains NETWORK_ERROR, in which case the
        // localized network message replaces it.
        String errorMessage = result.getStatus().toString();
        if (errorMessage.contains("NETWORK_ERROR")) {
          errorMessage = getString(R.string.network_error);
        }
        errorText.setText(errorMessage);
        // Full-screen popup whose two buttons both only dismiss it; elevation needs API 21 and the
        // fade transitions need API 23.
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 21) {
          popup.setElevation(5.0f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Fade fadeIn = new Fade(Fade.IN);
          popup.setEnterTransition(fadeIn);
          Fade fadeOut = new Fade(Fade.OUT);
          popup.setExitTransition(fadeOut);
        }
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        // Dismiss
        disconnectNow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
        closePopup.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
      }
    }
  }

  private void handleFacebookAccount(String email, String userId, String firstname,
      String lastname) {


    if (loginTask == null) {
      String fakeEmail = userId + "@FBLogin-notemail";
      UserAccount account = new UserAccount();

      account.setInternalId(fakeEmail);
      account.setEmail(email);
      account.setFirstName(firstname);
      account.setLastName(lastname);
      if (profileImageUrl != null) {
        account.setProfileImageUrl(profileImageUrl);
      }
      account.setUserId(userId);
      account.setPassword(userId);

      account.setDeviceId(DeviceInfo.getDeviceId(this));
      account.setType("facebook");
      loginTask = new LoginTask();
      loginTask.execute(account);
    }
  }

  /**
   * Required listener for enableAutoManage; connection failures produce no reaction here.
   */
  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {

  }

  /**
   * Every result is passed to the Facebook callback manager first, and only the Google request
   * code is then parsed here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    callbackManager.onActivityResult(requestCode, resultCode, data);

    if (requestCode == signInRequestCode) {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      // A null result leads to a popup asking for Google Play services instead of a sign-in
      // attempt.
      if (result != null) {
        handleSignInResult(result);
      } else {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.pop_up_error2, null);
        TextView errorText = (TextView) popupView.findViewById(R.id.error_message);
        Button disconnectNow = (Button) popupView.findViewById(R.id.btn_disconnectnow);
        ImageButton closePopup = (ImageButton) popupView.findViewById(R.id.btn_close_error_popup);
        String errorMessage = getString(R.string.request_google_play_service);
        errorText.setText(errorMessage);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 21) {
          popup.setElevation(5.0f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Fade fadeIn = new Fade(Fade.IN);
          popup.setEnterTransition(fadeIn);
          Fade fadeOut = new Fade(Fade.OUT);
          popup.setExitTransition(fadeOut);
        }
        // If the activity window cannot host the popup, the BadTokenException is swallowed and no
        // popup appears.
        try {
          popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException e) {

        }
        // Dismiss
        disconnectNow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
        closePopup.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
      }
    }
  }

  /**
   * The Facebook SDK is initialised before the LoginManager and CallbackManager are obtained. Next
   * come the Google client, the button listeners and the Facebook callback, and the permission
   * check runs last.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FacebookSdk.sdkInitialize(getApplicationContext());


    setContentView(R.layout.activity_signin);

    logoAnimationView = (LottieAnimationView) findViewById(R.id.logo_animation_view);
    imageView = (ImageView) findViewById(R.id.imageView);

    new WeakReference<>(this);

    permissions = new String[0];

    GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(
        GoogleSignInOptions.DEFAULT_SIGN_IN);
    // Without requestEmail, getEmail in handleGoogleAccount would have no address to return.
    gsoBuilder.requestEmail();

    GoogleSignInOptions gso = gsoBuilder.build();

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
    // Ties the client's connection to this activity's lifecycle and reports connection failures to
    // onConnectionFailed.
    builder.enableAutoManage(this, this);
    builder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

    googleApiClient = builder.build();

    facebookLoginManager = LoginManager.getInstance();

    callbackManager = CallbackManager.Factory.create();

    // Google Login
    GoogleButton googleLoginBtn = findViewById(R.id.google_login_button);

    changeLangButton = (Button) findViewById(R.id.bChangeLang);
    changeLangButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });



    googleLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startGoogleSignIn();
      }
    });

    //Facebook Login
    FacebookButton fbLoginBtn = findViewById(R.id.fb_login_button);
    fbLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // email and public_profile cover the fields the Graph request asks for in onSuccess.
        facebookLoginManager.logInWithReadPermissions(SignInActivity.this,
            Arrays.asList("email", "public_profile"));
      }
    });

    //Wechat Login
    Button wechatLoginBtn = findViewById(R.id.wechat_login_button);
    wechatLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Uses the WeChat API object held statically by SplashActivity; when the WeChat app is
        // missing, only a toast is shown.
        if (SplashActivity.wxApi.isWXAppInstalled()) {
          SendAuth.Req req = new SendAuth.Req();
          // snsapi_userinfo requests user info, and the state string is echoed back with the
          // WeChat auth response.
          req.scope = "snsapi_userinfo";
          req.state = "wechat_sdk";
          SplashActivity.wxApi.sendReq(req);
        } else {
          Toast.makeText(SignInActivity.this, getString(R.string.wechat_not_installed),
              Toast.LENGTH_LONG).show();
        }
      }
    });

    //Phone Login
    Button phoneLoginBtn = findViewById(R.id.phone_login_button);
    phoneLoginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The phone flow skips LoginTask entirely, and TwoFactorActivity receives only type
        // "phone".
        Intent startIntent = new Intent(SignInActivity.this, TwoFactorActivity.class);
        startIntent.putExtra("type", "phone");
        startActivity(startIntent);
      }
    });

    // Facebook Callback
    facebookLoginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        // After a Facebook login, fetches the user's /me data with the new access token and builds
        // the backend account from it.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
            new GraphRequest.GraphJSONObjectCallback() {
              @Override
              public void onCompleted(JSONObject object, GraphResponse response) {

                // Get facebook data from login
                try {
                  // getString throws JSONException when a field is absent, for example when no
                  // email is returned, so the whole login falls into the catch popup showing the
                  // exception message.
                  String email = object.getString("email");
                  String firstName = object.getString("first_name");
                  String lastName = object.getString("last_name");
                  String id = object.getString("id");
                  JSONObject jObject = object.getJSONObject("picture").getJSONObject("data");
                  String url = jObject.getString("url");
                  // is_silhouette marks Facebook's default placeholder picture, so only a real
                  // picture is downloaded and uploaded.
                  boolean bln = jObject.getBoolean("is_silhouette");
                  if (!bln) {
                    // Queued before handleFacebookAccount queues LoginTask, so with serial
                    // execution the upload has finished when LoginTask reads profileImageUrl.
                    ProfileImageTask profileImageTask = new ProfileImageTask(SignInActivity.this);
                    profileImageTask.execute(id, url);
                  }
                  handleFacebookAccount(email, id, firstName, lastName);
                } catch (JSONException e) {
                  LayoutInflater inflater = (LayoutInflater) getSystemService(
                      Context.LAYOUT_INFLATER_SERVICE);
                  View popupView = inflater.inflate(R.layout.pop_up_error2, null);
                  TextView errorText = (TextView) popupView.findViewById(R.id.error_message);
                  Button disconnectNow = (Button) popupView.findViewById(R.id.btn_disconnectnow);
                  ImageButton closePopup = (ImageButton) popupView
                      .findViewById(R.id.btn_close_error_popup);
                  String errorMessage = e.getMessage();
                  errorText.setText(errorMessage);
                  final PopupWindow popup = new PopupWindow(popupView,
                      ViewGroup.LayoutParams.MATCH_PARENT,
                      ViewGroup.LayoutParams.MATCH_PARENT);
                  if (Build.VERSION.SDK_INT >= 21) {
                    popup.setElevation(5.0f);
                  }
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Fade fadeIn = new Fade(Fade.IN);
                    popup.setEnterTransition(fadeIn);
                    Fade fadeOut = new Fade(Fade.OUT);
                    popup.setExitTransition(fadeOut);
                  }
                  popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                  // Dismiss
                  disconnectNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      popup.dismiss();
                    }
                  });
                  closePopup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      popup.dismiss();
                    }
                  });
                }
              }
            });
        Bundle parameters = new Bundle();
        // picture.type(large) produces the nested picture.data object parsed above.
        parameters.putString("fields", "id,first_name,last_name,email,picture.type(large)");
        request.setParameters(parameters);
        request.executeAsync();
      }

      // A cancelled Facebook login leaves the screen unchanged.
      @Override
      public void onCancel() {

      }

      @Override
      public void onError(FacebookException error) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.pop_up_error2, null);
        TextView errorText = (TextView) popupView.findViewById(R.id.error_message);
        Button disconnectNow = (Button) popupView.findViewById(R.id.btn_disconnectnow);
        ImageButton closePopup = (ImageButton) popupView.findViewById(R.id.btn_close_error_popup);
        String errorMessage = error.getMessage();
        // A CONNECTION_FAILURE message is replaced by the localized network error; other messages
        // are shown as given.
        if (errorMessage.contains("CONNECTION_FAILURE")) {
          errorMessage = getString(R.string.network_error);
        }
        errorText.setText(errorMessage);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= 21) {
          popup.setElevation(5.0f);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Fade fadeIn = new Fade(Fade.IN);
          popup.setEnterTransition(fadeIn);
          Fade fadeOut = new Fade(Fade.OUT);
          popup.setExitTransition(fadeOut);
        }
        popup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        // Dismiss
        disconnectNow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
        closePopup.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            popup.dismiss();
          }
        });
      }
    });

    // showProgress uses loginForm, so it has to be found before any LoginTask can start.
    loginForm = findViewById(R.id.login_form);
    findViewById(R.id.login_error);
    // With the empty permission array, this returns true at once and shows nothing.
    checkPermissions();
  }



  /**
   * Re-checks each permission with checkSelfPermission rather than reading grantResults. If any is
   * still missing, the task is sent to the background and the activity finishes.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissionsRequested, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissionsRequested, grantResults);

    if (requestCode == 0) {
      ArrayList<String> permissionsNeeded = new ArrayList<>();

      // Check all permissions and add to list of needed if we need them.
      for (String permStr : permissions) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, permStr) != PackageManager.PERMISSION_GRANTED) {
          permissionsNeeded.add(permStr);
        }
      }
      if (permissionsNeeded.size() != 0) {
        moveTaskToBack(true);
        finish();
      }
    }
  }

  /**
   * With show true, hides the form and the static image and shows and plays the Lottie animation;
   * with show false, restores the form and image and hides the animation view.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
    // for very easy animations. If available, use these APIs to fade-in
    // the progress spinner.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

      // Visibility is set before the fade and again in onAnimationEnd, so the final state matches
      // show when the animation ends.
      loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
      loginForm.animate().setDuration(shortAnimTime).alpha(
          show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
      });

      imageView.setVisibility(show ? View.GONE : View.VISIBLE);
      logoAnimationView.setVisibility(show ? View.VISIBLE : View.GONE);
      logoAnimationView.playAnimation();
    } else {
      // The ViewPropertyAnimator APIs are not available, so simply show
      // and hide the relevant UI components.
      imageView.setVisibility(show ? View.GONE : View.VISIBLE);
      loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
      logoAnimationView.setVisibility(show ? View.VISIBLE : View.GONE);
      logoAnimationView.playAnimation();
    }
  }


  /**
   * OK requests permList with code 0, answered in onRequestPermissionsResult; Cancel requests
   * nothing, sends the task to the background and finishes.
   */
  private void showPermissionDialog(String msg, final String[] permList) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    builder.setPositiveButton(getString(R.string.btn_ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            requestPermissions(permList, 0);
            dialog.dismiss();
          }
        });
    builder.setNegativeButton(getString(R.string.btn_cancel),
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Just exit if cancel
            moveTaskToBack(true);
            finish();
          }
        });
    builder.create().show();
  }

  /**
   * firstStart defaults to true, so the first call ever stores false and opens Intro, and later
   * calls open MainActivity2; either way this activity finishes.
   */
  public void openNextScreen() {
    Intent nextActivity;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    if (prefs.getBoolean("firstStart", true)) {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("firstStart", false);
      // apply writes to disk asynchronously, but the in-memory value is already false for the next
      // read.
      editor.apply();
      nextActivity = new Intent(SignInActivity.this, Intro.class);
    } else {
      nextActivity = new Intent(SignInActivity.this, MainActivity2.class);
    }
    startActivity(nextActivity);
    finish();
  }

  /**
   * Asynchronous Login Task implementation
   */
  private class LoginTask extends AsyncTask<UserAccount, Void, String> {

    /**
     * Returns "OK" on a completed login, or a user-facing message otherwise. The flow is
     * checkUser, then login for a registered user or a TwoFactorActivity start for a new one. An
     * IOException anywhere in the flow returns the network error string.
     */
    @Override
    protected String doInBackground(UserAccount... users) {

      String retMessage;
      UserAccount registerAccount = users[0];
      CloudApi cloudApi = new CloudApi(SignInActivity.this);
      ContactsClient contactsClient = new ContactsClient(SignInActivity.this);
      try {
        // An unsuccessful checkUser response ends with backend_error, before any login is
        // attempted.
        ApiResponse checkUser = cloudApi.checkUser(users[0].getInternalId());
        if (checkUser.isSuccess()) {
          System.out.println("checkuser");
          if (checkUser.isRegistered()) {

            // The internal id is passed in both of the first two arguments, and the password is
            // the provider id set by the account handlers.
            ApiResponse loginResponse = cloudApi.login(users[0].getInternalId(),
                users[0].getInternalId(), users[0].getPassword());
            if (loginResponse.isSuccess()) {
              // When the backend already stores an image URL, its bytes are downloaded and
              // decoded; null bytes or undecodable data leave the user without a bitmap.
              if (loginResponse.getUser().getProfileImageUrl() != null) {
                // The account already has a profile image: download it
                byte[] imageByte = cloudApi.downloadImage(loginResponse.getUser().getAccountId(),
                    loginResponse.getUser().getSessionToken(),
                    loginResponse.getUser().getProfileImageUrl());
                if (imageByte != null) {
                  Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                  if (bitmap != null) {
                    loginResponse.getUser().setProfileBitmap(bitmap);
                  }
                }
              } else {
                // Otherwise an image uploaded in this sign-in is attached to the backend profile
                // through updateProfile, and the downloaded bitmap is kept only if that update
                // succeeds.
                if (profileImageUrl != null) {
                  loginResponse.getUser().setProfileImageUrl(profileImageUrl);
                  ApiResponse imageBytesResponse = cloudApi.updateProfile(loginResponse.getUser());
                  if (imageBytesResponse.isSuccess()) {
                    loginResponse.getUser().setProfileBitmap(profileBitmap);
                  } else {
                    loginResponse.getErrorMessage();
                  }
                }
              }
              // The user is stored in the session before the profile and friends are fetched;
              // failures in those later calls still end in "OK".
              CloudSession.getInstance(SignInActivity.this).setUser(loginResponse.getUser());
              ApiResponse getProfile = cloudApi.getProfile(loginResponse.getUser().getAccountId(),
                  loginResponse.getUser().getSessionToken());
              if (getProfile.isSuccess()) {
                // The profile is saved and the current user is switched only when getProfile
                // succeeds, both keyed by the internal id.
                CloudRepository.getInstance(SignInActivity.this)
                    .saveProfile(getProfile.getProfileData(), loginResponse.getUser().getInternalId());
                CloudRepository.getInstance(SignInActivity.this)
                    .setCurrentUser(loginResponse.getUser().getInternalId());
              }
              ApiResponse friendResponse = contactsClient.getFriends(
                  loginResponse.getUser().getAccountId(), loginResponse.getUser().getSessionToken());
              if (friendResponse.isSuccess()) {
                List<ContactEntry> friends = friendResponse.getContacts();
                friends.size();
                CloudCache cloudCache = CloudCache.getInstance(SignInActivity.this);
                // Each friend is cached under the logged-in user's internal id.
                for (ContactEntry friend : friends) {
                  cloudCache.saveContact(friend, loginResponse.getUser().getInternalId());
                }
              }
              retMessage = "OK";
            } else {
              System.out.println(loginResponse.getErrorMessage());
              retMessage = SignInActivity.this.getString(R.string.backend_error);

            }
          } else {
            // For an unregistered account, this message is returned, so onPostExecute shows it as
            // a toast and keeps the form, while TwoFactorActivity is started from the background
            // thread.
            retMessage = "Welcome to Simplify"; // first time registration shows this message.
            Intent tfaIntent = new Intent(SignInActivity.this, TwoFactorActivity.class);
            // The account handlers in this class build only "login" and "facebook" types, so for
            // them the email and name extras are always added.
            if (! users[0].getType().equals("wechat")) {
              tfaIntent.putExtra("email", users[0].getEmail());
              tfaIntent.putExtra("firstname", users[0].getFirstName());
              tfaIntent.putExtra("lastname", users[0].getLastName());

            }
            tfaIntent.putExtra("type", users[0].getType());
            tfaIntent.putExtra("internalid", users[0].getInternalId());
            // The password extra is the provider id, matching what login would later be called
            // with.
            tfaIntent.putExtra("password", users[0].getPassword());
            startActivity(tfaIntent);
          }
        } else {
          retMessage = SignInActivity.this.getString(R.string.backend_error);
        }
      } catch (IOException e) {
        System.out.println("e.toString()=" + e.toString());
        retMessage = getString(R.string.network_error);
      }

      return retMessage;
    }

    /**
     * loginTask is cleared first so a new sign-in can start. "OK" opens the next screen, and any
     * other string is shown as a toast.
     */
    @Override
    protected void onPostExecute(final String result) {
      loginTask = null;
      if (result.equals("OK")) {
        showProgress(false);
        openNextScreen();
        finish();
      } else {
        showProgress(false);
        Toast.makeText(SignInActivity.this, result, Toast.LENGTH_LONG).show();
      }

    }

    @Override
    protected void onCancelled() {
      // Clearing the field keeps a cancelled login from blocking later sign-in attempts.
      loginTask = null;
      super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before doInBackground, switching the screen to the loading
      // animation.
      showProgress(true);
    }
  }


  /**
   * Downloads the Google photo, uploads it to the backend, and records the resulting URL for
   * LoginTask; onPostExecute then caches the bitmap as Base64 PNG under "encodeimage".
   */
  private class GoogleProfileImageTask extends AsyncTask<GoogleSignInAccount, Void, Bitmap> {

    Context appContext;

    public GoogleProfileImageTask(SignInActivity activity) {
      // CloudApi is built from the application context, not from the activity.
      appContext = activity.getApplicationContext();
    }

    @Override
    protected Bitmap doInBackground(GoogleSignInAccount... accounts) {
      CloudApi cloudApi = new CloudApi(appContext);
      try {
        // Picasso's blocking get is allowed here because doInBackground runs off the main thread.
        // requireNonNull holds because handleGoogleAccount starts this task only when a photo URL
        // exists.
        Bitmap bm = Picasso.get().load(Objects.requireNonNull(accounts[0].getPhotoUrl()).toString()).get();
        profileBitmap = bm;
        if (bm != null) {
          ApiResponse imageResponse = cloudApi.uploadImage(bm);
          if (imageResponse.isSuccess()) {
            // The URL is replaced only on a successful upload; a failed upload keeps whatever
            // value was there before.
            profileImageUrl = imageResponse.getImageUrl();
          }
        }
        return bm;
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }

    @Override
    protected void onPostExecute(Bitmap profileBitmap) {
      // A failed download returns null here, and the existing cache entry is left untouched.
      if (profileBitmap != null) { // Cache the profile image in the "low" preferences
        SharedPreferences sharedPref = getSharedPreferences("low", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // DEFAULT Base64 inserts line breaks, so the cached string has to be read back with
        // android.util.Base64.
        String encodeImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        editor.putString("encodeimage", encodeImage);
        editor.commit();
      }
    }
  }

  /**
   * Receives (id, url) from the Facebook callback but only uses the URL. Unlike
   * GoogleProfileImageTask, it writes the preference cache on the background thread and clears it
   * when the download fails.
   */
  private class ProfileImageTask extends AsyncTask<String, Void, Void> {

    Context appContext;

    public ProfileImageTask(SignInActivity activity) {
      appContext = activity.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... accounts) {
      CloudApi cloudApi = new CloudApi(appContext);
      Bitmap bm = null;
      try {
        // try-with-resources closes the connection stream, and decodeStream returns null for data
        // it cannot decode.
        try (InputStream in = new URL(accounts[1]).openConnection().getInputStream()) {
          bm = BitmapFactory.decodeStream(in);
        }
        profileBitmap = bm;
        if (bm != null) {
          ApiResponse imageResponse = cloudApi.uploadImage(bm);
          if (imageResponse.isSuccess()) {
            profileImageUrl = imageResponse.getImageUrl();
          }
        }
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Either stores the fresh PNG as Base64 or removes "encodeimage", so a picture from an
      // earlier account does not remain after a failed download.
      if (bm != null) { // Cache the downloaded image in the "low" preferences
        SharedPreferences sharedPref = getSharedPreferences("low", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodeImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        editor.putString("encodeimage", encodeImage);
        editor.commit();
      }else {
        SharedPreferences sharedPref = getSharedPreferences("low", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("encodeimage", null);
        editor.commit();
      }
      return null;
    }
  }
}

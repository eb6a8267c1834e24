/*
 * Completes a WeChat sign-in: onCreate hides the sign-in controls and passes the launching intent
 * to SplashActivity.wxApi, which calls back onResp with the SDK's reply. A successful login reply
 * stores its authorization code in authCode and starts LoginTask. The task's background step calls
 * fetchWeChatAccount to trade that code for accessToken and openId, then fetchUserInfo to read the
 * profile, cache the avatar and build a UserAccount. The task then checks, registers or logs in
 * that account through CloudApi and saves the session, profile and contacts. onPostExecute opens
 * the intro, main or two-factor screen, or shows the error text.
 */
package com.mellaren.wxapi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.ContactsClient;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.DeviceInfo;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.simplify.Intro;
import com.pelmenix.simplify.MainActivity2;
import com.pelmenix.simplify.SplashActivity;
import com.pelmenix.simplify.TwoFactorActivity;
import com.mellaren.R;
import com.shaishavgandhi.loginbuttons.FacebookButton;
import com.shaishavgandhi.loginbuttons.GoogleButton;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives WeChat SDK callbacks through IWXAPIEventHandler and keeps the state of one login
 * attempt, from the code in the reply to the backend login.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * onResp compares BaseResp.getType() with these two values to tell a login (auth) reply from a
     * share reply.
     */
    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    private LottieAnimationView logoAnimationView;
    /**
     * Passed to LoginTask.execute and read back as params[0] on the registration path; nothing
     * shown assigns it.
     */
    private UserAccount pendingAccount;
    private ImageView imageView;
    private View loginForm;
    private GoogleButton googleLoginButton;
    private FacebookButton facebookLoginButton;
    private Button wechatLoginButton;
    /**
     * Code from the SendAuth reply; onResp sets it before starting LoginTask, and
     * fetchWeChatAccount concatenates it into the token URL, so it must be set first.
     */
    private String authCode = "";
    /**
     * Cleared in both onPostExecute and onCancelled once the task is done.
     */
    private LoginTask loginTask = null;
    /**
     * accessToken and openId are filled from the token reply by fetchWeChatAccount and then passed
     * on to fetchUserInfo.
     */
    private String accessToken = "";
    private String openId = "";

    /**
     * When show is true, hides the sign-in form and static image and shows the Lottie animation;
     * when false, does the reverse. On API 13 and up the form's alpha also fades over the system
     * short animation time.
     */
    private void showLoading(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Applies the visibility again once the fade ends, so the form's final state
                    // matches show even after the alpha change.
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            imageView.setVisibility(show ? View.GONE : View.VISIBLE);
            logoAnimationView.setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            imageView.setVisibility(show ? View.GONE : View.VISIBLE);
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            logoAnimationView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // playAnimation runs on both branches and for either value of show.
        logoAnimationView.playAnimation();
    }

    public WXEntryActivity() {
        new Runnable() {
            @Override
            public void run() {
                //发起微信登陆
                fetchWeChatAccount();
            }
        };
    }

    /**
     * Blocking network work, so LoginTask.doInBackground calls it off the main thread. The base
     * URL comes from wechat_api_url in the settings preferences, with the R.string.wechat_api_url
     * resource as the fallback. On HTTP 200 it parses the token reply and returns fetchUserInfo's
     * result. Any other status, or an IO or JSON failure, gives null.
     */
    public UserAccount  fetchWeChatAccount(){
        URL url_wx_token = null;
        try {
            // The base is concatenated directly, so it has to end with "/" for the result to end
            // in ".../sns/oauth2/access_token?...".
            url_wx_token = new URL(getSharedPreferences("settings", MODE_PRIVATE).getString("wechat_api_url", getString(R.string.wechat_api_url)) + "sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID&secret=YOUR_WECHAT_APP_SECRET&code="+authCode+"&grant_type=authorization_code");
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        try{
            urlConnection = (HttpURLConnection)url_wx_token.openConnection();
            // The read timeout is 15 seconds and the connect timeout 10 seconds; a timeout
            // surfaces as an IOException and ends in null.
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            if (urlConnection.getResponseCode() == 200) {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // Lines are joined without separators, which is harmless for JSON because line
                // breaks between tokens carry no meaning.
                String result_temp = "";
                while ((line = reader.readLine()) != null) {
                    result_temp +=line;
                }
                JSONObject jArray = new JSONObject(result_temp);
                // getString throws JSONException if a key is absent, as in a reply that carries
                // only an error code; the catch below then leads to null.
                accessToken = jArray.getString("access_token");
                openId = jArray.getString("openid");
                return  fetchUserInfo(accessToken,openId);
            } else {
                return null;
            }
        } catch (ProtocolException e){
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns, so the reader is closed and the
            // connection released on success and failure alike.
            closeQuietly(reader);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Requests sns/userinfo with the token and openid, caches the avatar, and builds a wechat-type
     * UserAccount from unionid. Returns null on a non-200 status or on an IO or JSON failure.
     */
    public UserAccount fetchUserInfo(String accessTokenTmp, String openId){
        URL url_wx_info = null;
        UserAccount userAccount = null;
        try{
            url_wx_info = new URL(getSharedPreferences("settings", MODE_PRIVATE).getString("wechat_api_url", getString(R.string.wechat_api_url)) + "sns/userinfo?access_token="+accessTokenTmp+"&openid="+openId);
        } catch (MalformedURLException e){
            e.printStackTrace();
        }
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        URLConnection avatarConnection = null;
        InputStream inStream = null;
        try {
            urlConnection = (HttpURLConnection)url_wx_info.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            if( urlConnection.getResponseCode() == 200 ){
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                String result_temp = "";
                SharedPreferences.Editor editor;
                while ((line = reader.readLine()) != null) {
                    result_temp +=line;
                }
                JSONObject jObject = new JSONObject(result_temp);
                // Both keys are required: if either is missing, getString throws and the method
                // returns null without touching the cached avatar.
                String headimgurl = jObject.getString("headimgurl");
                String unionid = jObject.getString("unionid");
                // TextUtils.isEmpty alone already covers both null and "", so any empty avatar URL
                // takes the else branch and clears the cache.
                if (headimgurl != null && headimgurl!= ""  && !TextUtils.isEmpty(headimgurl)) {
                    URL url = new URL(headimgurl);
                    // 下载图片
                    avatarConnection = url.openConnection();
                    inStream = avatarConnection.getInputStream();
                    // 得到图片的二进制数据，以二进制封装得到数据，具有通用性
                    Bitmap bitmap = BitmapFactory.decodeStream(inStream);
                    if (bitmap != null) {
                        editor = getSharedPreferences("low",0).edit();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 has no effect; the bytes
                        // are then Base64-encoded to fit in a string preference.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        String userPicEncode = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        editor.putString("encodeimage",userPicEncode);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the task's background thread.
                        editor.commit();
                    } else {
                        editor = getSharedPreferences("low",0).edit();
                        // Putting null for a key acts as a removal in SharedPreferences, so an
                        // avatar cached by an earlier login does not stay behind.
                        editor.putString("encodeimage",null);
                        editor.commit();
                    }

                } else {
                    editor  = getSharedPreferences("low",0).edit();
                    editor.putString("encodeimage",null);
                    editor.commit();
                }
                if (unionid != null) {
                    // For example, a unionid of "abc" gives the internal id
                    // "abc@WeChatLogin-notemail" and the password "abc".
                    String internalId = unionid + "@WeChatLogin-notemail";
                    userAccount = new UserAccount();
                    userAccount.setInternalId(internalId);
                    userAccount.setPassword(unionid);
                    userAccount.setImei(DeviceInfo.getDeviceId(this));
                    userAccount.setType("wechat");
                    return userAccount;
                }
            } else {
                return null;
            }
        } catch (ProtocolException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(reader);
            closeQuietly(inStream);
            // The avatar connection is typed as URLConnection, so it is disconnected only when it
            // is an HTTP one; a null value fails instanceof and is skipped.
            if (avatarConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) avatarConnection).disconnect();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after one of the caught exceptions above.
        return null;
    }

    /**
     * Does nothing for null, and prints a failure on close instead of throwing, so the caller's
     * finally block can go on to release the other resources.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides every sign-in control and the image, so only the rest of the layout shows until
     * showLoading changes it. It must finish setting up the views before handleIntent, because
     * onResp can call showLoading through LoginTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化登陆
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID" , true);
        setContentView(R.layout.activity_signin);

        // Set up the views
        logoAnimationView = (LottieAnimationView) findViewById(R.id.logo_animation_view);
        imageView = (ImageView) findViewById(R.id.imageView);
        loginForm = (View) findViewById(R.id.login_form);
        googleLoginButton = (GoogleButton) findViewById(R.id.google_login_button);
        facebookLoginButton = (FacebookButton) findViewById(R.id.fb_login_button);
        wechatLoginButton = (Button) findViewById(R.id.wechat_login_button);
        googleLoginButton.setVisibility(View.GONE);
        facebookLoginButton.setVisibility(View.GONE);
        wechatLoginButton.setVisibility(View.GONE);
        loginForm.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
        // Gives the launching intent to the shared API object kept by SplashActivity, which parses
        // the WeChat reply and calls onReq or onResp on this activity.
        SplashActivity.wxApi.handleIntent(getIntent(),this);
    }

    /**
     * Requests sent from WeChat to the app are ignored.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * Branches on errCode first and the reply type second. Share success, cancel and denial each
     * show a toast and finish. Any other error code finishes silently. An ERR_OK reply of any
     * other type does nothing and leaves the activity open.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        //拿到了微信返回的code,立马再去请求access_token
                        authCode = ((SendAuth.Resp) baseResp).code;
                        //取得authCode后，继续向服务器发送登陆请求
                        loginTask = new LoginTask();
                        // The task's onPreExecute shows the loading animation on the main thread
                        // before doInBackground starts.
                        loginTask.execute(pendingAccount);
                        break;
                    case RETURN_MSG_TYPE_SHARE:
                        //分享成功
                        Toast.makeText(WXEntryActivity.this, "微信分享成功" , Toast.LENGTH_LONG).show();
                        finish();
                        break;
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                Toast.makeText(WXEntryActivity.this, RETURN_MSG_TYPE_SHARE == baseResp.getType()?"分享失败":"登录失败", Toast.LENGTH_LONG).show();
                finish();
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //用户拒绝授权
                Toast.makeText(WXEntryActivity.this, RETURN_MSG_TYPE_SHARE == baseResp.getType()?"分享失败":"登录失败", Toast.LENGTH_LONG).show();
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Returns "OK" after a completed login, "New" for a WeChat account the backend does not know
     * yet, or otherwise a display message for onPostExecute to show.
     */
    private class LoginTask extends AsyncTask<UserAccount, Void,String> {

        /**
         * Written in doInBackground and read in onPostExecute on the "New" path; AsyncTask runs
         * these two steps in that order.
         */
        private UserAccount account = null;

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected String doInBackground(UserAccount... params) {
            // Replaced at once by fetchWeChatAccount's result, so the argument matters only where
            // params[0] is read again on the registration path.
            account = params[0];
            //开始请求后台服务器
            account = fetchWeChatAccount();
            // A failed WeChat exchange gives a null account here and ends with the backend error
            // text.
            if (account == null || account.getInternalId() == null){
                return getString(R.string.backend_error);
            }
            CloudApi api = new CloudApi(WXEntryActivity.this);
            ContactsClient contactsClient = new ContactsClient(WXEntryActivity.this);
            try {
                // The account's internal id decides the path: unknown ids go to registration,
                // known ids log in directly.
                ApiResponse response = api.checkAccount(account.getInternalId());
                if (response.isSuccess()) {
                    if(!response.isRegistered()) {
                        //用户不存在
                        if(account.getType() == "wechat") {
                            return "New";
                        }
                        ApiResponse response_reg = api.register(account);
                        // prepare is called before isSuccess and getErrorMessage are read from the
                        // registration reply.
                        response_reg.prepare();
                        if (!response_reg.isSuccess()) {
                            return response_reg.getErrorMessage();
                        } else {
                            // Logs in with the values from the account passed to execute, not with
                            // the one fetched from WeChat.
                            response = api.login(params[0].getInternalId(),params[0].getInternalId(),params[0].getPassword());
                            if (response.isSuccess()) {
                                //如果用户有图标，下载图标并保存到profile里
                                if (response.getUser().getAvatarUrl() != null) {
                                    byte[] dateRaw = api.downloadAvatar(response.getUser().getUserId(), response.getUser().getSessionKey(),response.getUser().getAvatarUrl());
                                    if (dateRaw != null) {
                                        Bitmap avatar = BitmapFactory.decodeByteArray(dateRaw,0,dateRaw.length);
                                        if (avatar != null) {
                                            response.getUser().setAvatar(avatar);
                                        }
                                    }
                                }
                                // The user is saved before the profile and contacts are fetched,
                                // and a failure of either fetch still ends in "OK".
                                CloudSession.getInstance(WXEntryActivity.this).saveUser(response.getUser());
                                ApiResponse responseProfile = api.fetchProfile(response.getUser().getUserId(), response.getUser().getSessionKey());
                                if (responseProfile.isSuccess()) {
                                    //save the profile
                                    CloudRepository.getInstance(WXEntryActivity.this).saveProfile(responseProfile.getProfile(),response.getUser().getInternalId());
                                    CloudRepository.getInstance(WXEntryActivity.this).saveUserId(response.getUser().getInternalId());
                                }

                                ApiResponse responseContacts = contactsClient.fetchContacts(response.getUser().getUserId(),response.getUser().getSessionKey());
                                if (responseContacts.isSuccess()){
                                    List<ContactEntry> entries = responseContacts.getContacts();
                                    int contactSize = entries.size();
                                    //save contacts
                                    CloudCache cloudCache = CloudCache.getInstance(WXEntryActivity.this);
                                    // Each contact is stored under the logged-in user's internal
                                    // id.
                                    for(ContactEntry entry : entries ) {
                                        cloudCache.saveContact(entry,response.getUser().getInternalId());
                                    }
                                }
                                return "OK";
                            } else {
                                return getString(R.string.backend_error);
                            }
                        }
                    } else {
                        // Same steps as the registration path after its login, except that no
                        // avatar is downloaded.
                        response = api.login(account.getInternalId(),account.getInternalId(),account.getPassword());
                        if (response.isSuccess()) {
                            CloudSession.getInstance(WXEntryActivity.this).saveUser(response.getUser());
                            ApiResponse responseProfile = api.fetchProfile(response.getUser().getUserId(), response.getUser().getSessionKey());
                            if (responseProfile.isSuccess()) {
                                //save the profile
                                CloudRepository.getInstance(WXEntryActivity.this).saveProfile(responseProfile.getProfile(),response.getUser().getInternalId());
                                CloudRepository.getInstance(WXEntryActivity.this).saveUserId(response.getUser().getInternalId());
                            }

                            ApiResponse responseContacts = contactsClient.fetchContacts(response.getUser().getUserId(),response.getUser().getSessionKey());
                            if (responseContacts.isSuccess()){
                                List<ContactEntry> entries = responseContacts.getContacts();
                                int contactSize = entries.size();
                                //save contacts
                                CloudCache cloudCache = CloudCache.getInstance(WXEntryActivity.this);
                                for(ContactEntry entry : entries ) {
                                    cloudCache.saveContact(entry,response.getUser().getInternalId());
                                }
                            }
                            return "OK";
                        } else {
                            return getString(R.string.backend_error);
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


            loginTask = null;

            // response is never null because every return in doInBackground yields a string.
            if (response.equals("OK")) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                Intent intent;
                //检查是否是首次登录
                boolean isfirst = pref.getBoolean("firstStart", true);
                if (isfirst) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("firstStart", false);
                    editor.apply();
                    intent = new Intent(WXEntryActivity.this, Intro.class);
                } else {
                    intent = new Intent(WXEntryActivity.this, MainActivity2.class);
                }
                startActivity(intent);
                showLoading(false);
                // The activity finishes only on "OK"; after "New" it stays in the back stack
                // behind TwoFactorActivity.
                finish();
            }  else if(response.equals("New")) {
                //注册输入新用户界面
                Intent intent = new Intent(WXEntryActivity.this, TwoFactorActivity.class);
                // The four account values go to TwoFactorActivity as extras under these keys.
                intent.putExtra("internalid", account.getInternalId());
                intent.putExtra("password", account.getPassword());
                intent.putExtra("imei", account.getImei());
                intent.putExtra("type", account.getType());
                startActivity(intent);
                showLoading(false);
            } else {
                showLoading(false);
                // The error text from doInBackground is shown as a toast, and the sign-in form
                // comes back.
                Toast.makeText(WXEntryActivity.this, response, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * After cancellation, AsyncTask calls this instead of onPostExecute, so the task field is
         * cleared here too.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            super.onCancelled();
        }
    }

}

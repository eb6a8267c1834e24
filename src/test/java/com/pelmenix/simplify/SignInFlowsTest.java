package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudSession;
import com.mellaren.wxapi.WXEntryActivity;
import com.pelmenix.cloud.profile.UserAccount;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.CloudBackend;
import wechatapi.WeChatApi;

/** Sign-in and sign-up through the screens, against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInFlowsTest.GraphApi.class)
public class SignInFlowsTest {
    private CloudBackend backend;
    private Context context;

    @Before
    public void startBackend() throws Exception {
        backend = CloudBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/").commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The next screen the activity opens, waiting for its background tasks. */
    private static Intent next(Activity from) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; )
                if (started.getComponent() != null) return started;
            Thread.sleep(25);
        }
        throw new AssertionError("no next screen from " + from.getClass().getSimpleName());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String smsCode() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String line = sent.get(sent.size() - 1).msg;
        return line.substring(line.length() - 6);
    }

    private static void enterCode(OTPActivity otp, String code) {
        int[] ids = {R.id.Et1, R.id.Et2, R.id.Et3, R.id.Et4, R.id.Et5, R.id.Et6};
        for (int i = 0; i < 6; i++) type(otp, ids[i], code.substring(i, i + 1));
    }

    private static String popupText() {
        return ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.error_message)).getText().toString();
    }

    /** TwoFactorActivity with the number, then OTPActivity with the SMS code: the screen after it. */
    private static Intent verifyPhone(Intent toTwoFactor) throws InterruptedException {
        TwoFactorActivity twoFactor = open(TwoFactorActivity.class, toTwoFactor);
        type(twoFactor, R.id.editText_phoneNumber, "201234567");
        twoFactor.findViewById(R.id.save_button).performClick();
        OTPActivity otp = open(OTPActivity.class, next(twoFactor));
        enterCode(otp, smsCode());
        return next(otp);
    }

    private static View button(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void register(String internalId, String password) throws Exception {
        UserAccount known = new UserAccount();
        known.setInternalId(internalId);
        known.setPassword(password);
        new CloudApi(context).register(known);
    }

    /** Intro's slides, skipped: the main screen, with the user signed in. */
    private void throughIntro(Intent toIntro, String internalId) throws InterruptedException {
        Intro intro = open(Intro.class, toIntro);
        button(intro.getWindow().getDecorView(), "Skip").performClick();
        assertEquals(MainActivity2.class.getName(), next(intro).getComponent().getClassName());
        assertEquals(internalId, CloudSession.getInstance(context).getCurrentUser().getInternalId());
    }

    @Test
    public void phoneSignUpCompletesDetailsAndEndsOnTheMainScreen() throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.phone_login_button).performClick();
        CompleteDetailsActivity details = open(CompleteDetailsActivity.class, verifyPhone(next(signIn)));
        String number = ((EditText) details.findViewById(R.id.profile_input_mobile_number)).getText().toString();
        type(details, R.id.profile_input_firstname, "Ama");
        type(details, R.id.profile_input_lastname, "Mensah");
        type(details, R.id.profile_input_email, "ama@example.com");
        details.findViewById(R.id.save_button).performClick();
        Intent toIntro = next(details);
        UserAccount user = CloudSession.getInstance(context).getCurrentUser();
        assertEquals("Ama", user.getFirstName());
        assertEquals(number, user.getMobile());
        throughIntro(toIntro, user.getInternalId());
    }

    @Test
    public void googleNewUserVerifiesThePhoneAndAKnownUserGoesStraightToTheMainScreen() throws Exception {
        Intent account = new Intent().putExtra("id", "10984").putExtra("email", "kofi@example.com")
                .putExtra("givenName", "Kofi").putExtra("familyName", "Owusu");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_login_button).performClick();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, account);
        Intent toTwoFactor = next(signIn);
        assertEquals("10984@GoogleLogin-notemail", toTwoFactor.getStringExtra("internalid"));
        assertEquals("kofi@example.com", toTwoFactor.getStringExtra("email"));
        throughIntro(verifyPhone(toTwoFactor), "10984@GoogleLogin-notemail");

        CloudSession.getInstance(context).clear();
        signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_login_button).performClick();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, account);
        assertEquals(MainActivity2.class.getName(), next(signIn).getComponent().getClassName());
        assertEquals("kofi@example.com", CloudSession.getInstance(context).getCurrentUser().getEmail());
    }

    /** WeChat's app answers the auth request with the code its user agreed to: WXEntryActivity's next screen. */
    private Intent weChatAnswers(String code) throws Exception {
        SplashActivity.wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        entry.onResp(resp);
        return next(entry);
    }

    @Test
    public void weChatNewUserGoesToTheNumberAndAKnownUserIsSignedIn() throws Exception {
        WeChatApi weChat = new WeChatApi(0);
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("wechat_api_url", "http://127.0.0.1:" + weChat.port() + "/").commit();
        try {
            Intent toTwoFactor = weChatAnswers(weChat.authorize("u7781", "Yaw"));
            assertEquals(TwoFactorActivity.class.getName(), toTwoFactor.getComponent().getClassName());
            assertEquals("u7781@WeChatLogin-notemail", toTwoFactor.getStringExtra("internalid"));
            assertEquals("wechat", toTwoFactor.getStringExtra("type"));
            WXEntryActivity cancelled = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
            SendAuth.Resp refusal = new SendAuth.Resp();
            refusal.errCode = SendAuth.Resp.ErrCode.ERR_USER_CANCEL;
            cancelled.onResp(refusal);
            assertTrue(cancelled.isFinishing());

            register("u7781@WeChatLogin-notemail", "u7781");
            throughIntro(weChatAnswers(weChat.authorize("u7781", "Yaw")), "u7781@WeChatLogin-notemail");
        } finally {
            weChat.stop();
        }
    }

    @Test
    public void malformedNumberWrongCodeEmptyEmailAndWrongPasswordAreShownAndGoNoFurther() throws Exception {
        TwoFactorActivity twoFactor = open(TwoFactorActivity.class,
                new Intent(context, TwoFactorActivity.class).putExtra("type", "phone"));
        type(twoFactor, R.id.editText_phoneNumber, "20-12");
        twoFactor.findViewById(R.id.save_button).performClick();
        assertEquals(true, ShadowToast.getTextOfLatestToast().endsWith("20-12 is Invalid"));
        type(twoFactor, R.id.editText_phoneNumber, ""); // a country code alone
        twoFactor.findViewById(R.id.save_button).performClick();
        assertEquals(true, ShadowToast.getTextOfLatestToast().matches("\\+[0-9]+ is Invalid"));
        assertNull(shadowOf(twoFactor).getNextStartedActivity());

        OTPActivity otp = open(OTPActivity.class, new Intent(context, OTPActivity.class).putExtra("type", "phone")
                .putExtra("PhoneNumber", "233201234567").putExtra("mobile", "201234567").putExtra("countrycode", "+233"));
        enterCode(otp, smsCode().equals("000000") ? "111111" : "000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.retry_code), popupText());
        assertNull(shadowOf(otp).getNextStartedActivity());

        CompleteDetailsActivity details = open(CompleteDetailsActivity.class, new Intent(context, CompleteDetailsActivity.class)
                .putExtra("type", "phone").putExtra("mobile", "201234567").putExtra("countrycode", "+233")
                .putExtra("internalid", "233201234567@PhoneLogin-notemail").putExtra("password", "233201234567"));
        type(details, R.id.profile_input_firstname, "Ama");
        type(details, R.id.profile_input_lastname, "Mensah");
        details.findViewById(R.id.save_button).performClick();
        assertEquals(context.getString(R.string.profile_error_enteremail), popupText());
        assertNull(shadowOf(details).getNextStartedActivity());

        register("555@GoogleLogin-notemail", "an older password");
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.google_login_button).performClick();
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", "555"));
        for (int i = 0; i < 200 && !context.getString(R.string.backend_error).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(context.getString(R.string.backend_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(CloudSession.getInstance(context).getCurrentUser());
    }

    /** Facebook's Graph server: answers the me-request for the signed-in token's user, other paths with nothing. */
    @Implements(GraphRequest.class)
    public static class GraphApi {
        @RealObject GraphRequest request;

        @Implementation
        public GraphResponse executeAndWait() {
            String me = "{'id':'" + AccessToken.getCurrentAccessToken().getUserId() + "','email':'esi@example.com','first_name':'Esi',"
                    + "'last_name':'Boateng','picture':{'data':{'url':'','is_silhouette':true}}}";
            try {
                GraphResponse response = new GraphResponse(request, null, "", new JSONObject("me".equals(request.getGraphPath()) ? me : "{}"));
                if (request.getCallback() != null) request.getCallback().onCompleted(response);
                return response;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Implementation
        public GraphRequestAsyncTask executeAsync() {
            executeAndWait();
            return null;
        }
    }

    /** Facebook's login activity answers SignInActivity's request with a token for the user: the screen after it. */
    private static Intent facebookAnswers(String userId) throws Exception {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.fb_login_button).performClick();
        Intent login = shadowOf(signIn).getNextStartedActivity();
        Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + userId, "100000000000000", userId, Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        Method result = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        result.setAccessible(true);
        shadowOf(signIn).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
        return next(signIn);
    }

    @Test
    public void facebookNewUserGoesToTheNumberAndAKnownUserIsSignedIn() throws Exception {
        Intent toTwoFactor = facebookAnswers("31337");
        assertEquals(TwoFactorActivity.class.getName(), toTwoFactor.getComponent().getClassName());
        assertEquals("31337@FBLogin-notemail", toTwoFactor.getStringExtra("internalid"));
        assertEquals("esi@example.com", toTwoFactor.getStringExtra("email"));

        register("31337@FBLogin-notemail", "31337");
        throughIntro(facebookAnswers("31337"), "31337@FBLogin-notemail");
    }
}

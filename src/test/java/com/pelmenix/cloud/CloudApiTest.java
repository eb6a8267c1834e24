package com.pelmenix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmenix.cloud.model.PriceParser;
import com.pelmenix.cloud.profile.ApiResponse;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.cloud.util.SignatureVerifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import backend.CloudBackend;

/** The client against the backend stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudApiTest {
    private CloudBackend backend;
    private Context context;
    private CloudApi api;

    @Before
    public void startBackend() throws Exception {
        backend = CloudBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/").commit();
        api = new CloudApi(context);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static UserAccount phoneUser() {
        UserAccount user = new UserAccount();
        user.setInternalId("+233201234567@PhoneLogin-notemail");
        user.setPassword("201234567");
        user.setCountryCode("+233");
        user.setMobile("201234567");
        return user;
    }

    @Test
    public void registeredUserLogsInAndReachesItsData() throws Exception {
        UserAccount user = phoneUser();
        assertTrue(api.register(user).isSuccess());
        assertTrue(api.checkUser(user.getInternalId()).isRegistered());
        assertFalse(api.register(user).isSuccess());

        ApiResponse login = api.login(user.getInternalId(), user.getInternalId(), "201234567");
        assertTrue(login.isSuccess());
        UserAccount signedIn = login.getUser();
        assertEquals(user.getInternalId(), signedIn.getId());
        assertNotNull(signedIn.getSessionToken());
        // each pair the screens present names the same account
        assertTrue(api.fetchProfile(signedIn.getMsisdn(), signedIn.getPassword()).isSuccess());
        assertTrue(api.getContacts(signedIn.getCountryCode(), signedIn.getPhone()).isSuccess());
        assertTrue(api.fetchBalance(signedIn.accountKey(), signedIn.phoneKey()).isSuccessful());
        assertTrue(api.getStripeSession(signedIn.getUsername(), signedIn.getPassword(), 10, 1, "USD").isSuccess());
        CloudRepository.get(context).saveContacts(api.getContacts(signedIn.getCountryCode(), signedIn.getPhone())
                .getContactList(), signedIn.getInternalId());
        assertEquals(1, CloudCache.getInstance(context).getRecords(signedIn.getInternalId()).size());

        ApiResponse created = api.createHotspot(signedIn.getUsername(), signedIn.getToken(), "UTC", 5, "Cafe", 2,
                null, 5.6, -0.2, "Mobile");
        PriceParser price = new PriceParser();
        price.parse(created.getHotspot().getSsid());
        assertEquals(5.0, price.getPrice(), 0);
        assertFalse(api.createHotspot(signedIn.getUsername(), "stale", "UTC", 5, "Cafe", 2, null, 0, 0, "Mobile").isSuccess());
    }

    @Test
    public void wrongPasswordIsRefusedAndUnknownUserIsNotRegistered() throws Exception {
        ApiResponse unknown = api.checkUser("nobody@GoogleLogin-notemail");
        assertTrue(unknown.isSuccess());
        assertFalse(unknown.isRegistered());
        assertFalse(api.login("nobody", "nobody", "x").isSuccess());

        UserAccount user = phoneUser();
        api.register(user);
        ApiResponse wrong = api.login(user.getInternalId(), user.getInternalId(), "guess");
        assertFalse(wrong.isSuccess());
        assertTrue(wrong.isRegistered());
        assertNull(wrong.getUser());
    }

    @Test
    public void signaturesRefreshedFromTheBackendHoldOnlyForTheirKey() throws Exception {
        SignatureVerifier verifier = new SignatureVerifier(context, "code-book");
        assertNull(verifier.getSignature(new Date()));
        verifier.refreshSignatures();
        assertTrue(verifier.getSignature(new Date()).getHashAlgorithm().startsWith("sha"));
        assertNull(new SignatureVerifier(context, "other key").getSignature(new Date()));
    }
}

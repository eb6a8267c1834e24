package com.pelmenix.simplify;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.mellaren.R;
import com.pelmenix.cloud.CloudApi;
import com.pelmenix.cloud.CloudCache;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.ContactEntry;
import com.pelmenix.cloud.profile.UserAccount;
import com.pelmenix.simplify.customClass.CustomViewPager;
import com.pelmenix.simplify.fragment.UsageHistoryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import backend.CloudBackend;

/** The GIGA charge of the main screen, the payment-method pages and the history lists, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GigaHistoryTest {
    private static final String ID = "233201234567@PhoneLogin-notemail";
    private CloudBackend backend;
    private Context context;

    private UserAccount register(String id, String mobile) throws Exception {
        UserAccount user = new UserAccount();
        user.setInternalId(id);
        user.setPassword("233" + mobile);
        user.setCountryCode("+233");
        user.setMobile(mobile);
        new CloudApi(context).register(user);
        return new CloudApi(context).login(id, id, "233" + mobile).getUser();
    }

    @Before
    public void signIn() throws Exception {
        backend = CloudBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("cloud_base_url", "http://127.0.0.1:" + backend.port() + "/").commit();
        CloudSession.getInstance(context).saveUser(register(ID, "201234567"));
        FirebaseApp.initializeApp(context);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private MainActivity2 waitFor(String giga) throws InterruptedException {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        for (int i = 0; i < 200 && !((Button) main.findViewById(R.id.btn_giga)).getText().toString().contains(giga); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return main;
    }

    @Test(timeout = 60000)
    public void aGigaContactIsChargedToTheAccountAndPaidToItsNumber() throws Exception {
        UserAccount friend = register("233207654321@PhoneLogin-notemail", "207654321");
        backend.setBalance(ID, 5);
        ContactEntry giga = new ContactEntry();
        giga.setType(ContactEntry.Type.GIGA);
        giga.setNumber("+233207654321");
        giga.setValue("2");
        CloudCache.getInstance(context).saveContact(giga, ID);

        MainActivity2 main = waitFor("3.000");
        assertEquals(context.getString(R.string.textgiga) + " 3.000 >", ((Button) main.findViewById(R.id.btn_giga)).getText().toString());
        assertEquals(2.0, new CloudApi(context).fetchBalance(friend.accountKey(), friend.phoneKey()).gigaAmount(), 0);

        Robolectric.buildActivity(MainActivity2.class).setup(); // a second start syncs the same charge: nothing moves
        FutureTask<Void> chargesDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(chargesDone);
        chargesDone.get();
        UserAccount user = CloudSession.getInstance(context).getCurrentUser();
        assertEquals(3.0, new CloudApi(context).fetchBalance(user.accountKey(), user.phoneKey()).gigaAmount(), 0);
        assertEquals(2.0, new CloudApi(context).fetchBalance(friend.accountKey(), friend.phoneKey()).gigaAmount(), 0);
    }

    /** The texts of the rows the fragment's list shows. */
    private List<String> rows(Fragment fragment) {
        RecyclerView list = fragment.requireView().findViewById(R.id.earning_listview);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.earning_text)).getText().toString());
        assertEquals(list.getAdapter().getItemCount(), texts.size());
        return texts;
    }

    /** The history tab's list and the usage-history list, shown on a new main screen. */
    private List<List<String>> histories() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_history);
        UsageHistoryFragment usage = new UsageHistoryFragment();
        main.getSupportFragmentManager().beginTransaction().add(R.id.content, usage).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment history = main.getSupportFragmentManager().findFragmentByTag("2").getChildFragmentManager().getFragments().get(0);
        List<List<String>> both = new ArrayList<>();
        both.add(rows(history));
        both.add(rows(usage));
        return both;
    }

    @Test(timeout = 60000)
    public void theHistoryListsShowTheSyncedTotalsAndNothingBeforeTheFirstSync() throws Exception {
        waitFor("0.000");
        for (int i = 0; i < 200 && !context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).contains("TotalUsage"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<List<String>> synced = histories();
        assertEquals(3, synced.get(0).size());
        assertEquals(context.getString(R.string.total_shared) + ": 0 MB", synced.get(0).get(0));
        assertEquals(synced.get(0), synced.get(1));

        backend.stop(); // a new user offline: nothing synced, nothing listed
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> earlierSyncsDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(earlierSyncsDone);
        earlierSyncsDone.get();
        context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).edit().clear().commit();
        List<List<String>> empty = histories();
        assertEquals(0, empty.get(0).size());
        assertEquals(0, empty.get(1).size());
    }

    /** Opens the payment link of the GIGA purchase confirmation and returns the payment-method screen's pager. */
    private CustomViewPager paymentPages() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.navigation_giga);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        ((EditText) main.findViewById(R.id.et_buy_amt)).setText("12");
        main.findViewById(R.id.btn_buyGIGA).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_paypal_email).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAccountPaymentMethod.class.getName(), next.getComponent().getClassName());
        ActivityAccountPaymentMethod screen = Robolectric.buildActivity(ActivityAccountPaymentMethod.class, next).setup().get();
        return screen.findViewById(R.id.view_pager_register);
    }

    @Test(timeout = 60000)
    public void thePaymentLinkOpensTheFirstPageWithoutRecordsAndTheSecondWithOne() {
        CustomViewPager pages = paymentPages();
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());

        ContactEntry record = new ContactEntry();
        record.setType(ContactEntry.Type.PAYMENT);
        record.setNumber("cs_1");
        CloudCache.getInstance(context).saveContact(record, ID);
        pages = paymentPages();
        assertEquals(1, pages.getCurrentItem());
    }
}

/*
 * Runs the app's main screen: a bottom navigation bar switches among five fragments that stay
 * attached under the tags "1" to "5", and are shown or hidden rather than replaced. onCreate runs
 * a fixed series of startup checks and then either adds all five fragments or, after recreation,
 * recovers them by tag. Balance figures flow from a network fetch (GigaFetchTask) into the "GIGA"
 * SharedPreferences file. A once-per-second timer and the fetch callbacks read them back and write
 * them into labels inside the fragments' views. Popups are built by showPopup from a string key,
 * and Handler messages post some of them from other threads onto the main thread.
 */
package com.pelmenix.simplify

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.pelmenix.cloud.CloudApi
import com.pelmenix.cloud.CloudCache
import com.pelmenix.cloud.CloudSession
import com.pelmenix.cloud.CloudRepository
import com.pelmenix.cloud.manager.SyncManager
import com.pelmenix.cloud.manager.PolicyChecker
import com.pelmenix.cloud.profile.ContactEntry
import com.pelmenix.cloud.profile.UserAccount
import com.pelmenix.cloud.service.MonitorService
import com.pelmenix.simplify.fragment.ChallengeFragment
import com.pelmenix.simplify.fragment.EarningsRepository
import com.pelmenix.simplify.fragment.HomeFragment
import com.pelmenix.simplify.fragment.AccountFragment
import com.pelmenix.simplify.fragment.task.ChargeTask
import com.mellaren.R
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern
import org.jsoup.Jsoup

/**
 * Activity that owns the fragment switching, the balance and level labels, the startup checks and
 * the popups; the visible tab is kept in currentFragmentId and saved under "FRAG".
 */
@Suppress("SameParameterValue", "SpellCheckingInspection")
class MainActivity2 : AppCompatActivity() {
    /**
     * Set in onCreate before checkZeroTouch and resetDefaultUsage run, because both dereference it
     * with !!; a session without a current user makes them throw.
     */
    private var currentUser: UserAccount? = null
    /**
     * At most one timer is kept: startBalanceTimer cancels any previous one, and onPause cancels
     * and clears it.
     */
    private var balanceTimer: Timer? = null
    /**
     * These initial instances are replaced in onCreate, by newInstance for home and by the
     * fragments the fragment manager recovers by tag after recreation.
     */
    private var homeFragment: Fragment = HomeFragment()
    private var historyFragment: Fragment = EarningsRepository()
    private var challengeFragment: Fragment = ChallengeFragment()
    private var accountFragment: Fragment = AccountFragment()
    /**
     * Fifth tab, tag "5"; its view supplies the giga_balance text that the balance refresh writes.
     */
    private var gigaFragment: Fragment = GigaActivity()
    private val fragmentManager = supportFragmentManager
    /**
     * The fragment now shown; switchFragment hides it before showing the target, so it must always
     * point at an attached fragment.
     */
    private var currentFragment = homeFragment
    /**
     * Numeric form of the visible fragment's tag, written to the saved state so the same tab is
     * reselected after recreation.
     */
    private var currentFragmentId = 1
    /**
     * Created during construction on the main thread, so a message sent from checkVersion's
     * background thread runs showPopup on the main thread; the finishing and destroyed check keeps
     * a dialog from opening on an activity that is going away.
     */
    private val updateHandler = Handler { if (!isFinishing && !isDestroyed) showPopup("update"); true }
    /**
     * Posted from the offline branch of processChargeResult to show the low-balance popups.
     */
    private val low500Handler = Handler { showPopup("500"); true }
    private val low100Handler = Handler { showPopup("100"); true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_screen_buyer)

        // Handed to fetchChargeStatus, whose callbacks read GIGAamount from it later.
        val pref = getSharedPreferences("GIGA", MODE_PRIVATE)
        currentUser = CloudSession.get(this).currentUser()

        FirebaseMessaging.getInstance().subscribeToTopic("Simplify")

        // currentUser must already be set at this point, since checkZeroTouch and
        // resetDefaultUsage read it directly.
        PolicyChecker.get(this).check()
        initPrices()
        checkZeroTouch()
        checkForUpdate()
        startBalanceTimer()
        // The Firebase read is asynchronous, so its result usually arrives after the fragments
        // below are added; its UI writes are wrapped in try blocks in case they are not ready.
        fetchChargeStatus(pref)
        syncGigaCharges()
        resetDefaultUsage()

        startService(Intent(this, MonitorService::class.java))

        // Replaces the instance from the field initializer before any transaction adds it, so only
        // this one is attached.
        homeFragment = HomeFragment.newInstance()
        currentFragment = homeFragment
        // supportActionBar!! requires the theme to supply an action bar; the bar is then hidden,
        // so the layout's own views fill the screen.
        setActionBar(supportActionBar!!)
        supportActionBar?.hide()
        val navigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        navigationView.setOnNavigationItemSelectedListener(navListener)
        // After recreation the fragment manager has already re-attached the fragments, so they are
        // looked up by tag instead of being added again, which would duplicate them.
        if (savedInstanceState != null) {
            homeFragment = fragmentManager.findFragmentByTag("1") ?: homeFragment
            historyFragment = fragmentManager.findFragmentByTag("2") ?: historyFragment
            challengeFragment = fragmentManager.findFragmentByTag("3") ?: challengeFragment
            accountFragment = fragmentManager.findFragmentByTag("4") ?: accountFragment
            gigaFragment = fragmentManager.findFragmentByTag("5") ?: gigaFragment
            // Home is treated as current so the switch below hides it and shows the saved tab; for
            // example, a saved value of 3 hides "1" and shows "3".
            currentFragment = homeFragment
            // Values outside 1 to 5 match no branch, leaving the restored visibility as it was.
            when (savedInstanceState.getInt("FRAG", 1)) {
                1 -> {
                    selectFragment("1")
                }
                2 -> {
                    selectFragment("2")
                }
                3 -> {
                    selectFragment("3")
                }
                4 -> {
                    selectFragment("4")
                }
                5 -> {
                    selectFragment("5")
                }
            }
        } else {
            // On a fresh start all five fragments are added in separate transactions; tags "5" to
            // "2" are hidden as they are added, and home is added last and shown, so it is the
            // visible tab.
            var ft = fragmentManager.beginTransaction()
            ft.add(R.id.content, gigaFragment, "5")
            ft.hide(gigaFragment)
            ft.commit()
            ft = fragmentManager.beginTransaction()
            ft.add(R.id.content, accountFragment, "4")
            ft.hide(accountFragment)
            ft.commit()
            ft = fragmentManager.beginTransaction()
            ft.add(R.id.content, challengeFragment, "3")
            ft.hide(challengeFragment)
            ft.commit()
            ft = fragmentManager.beginTransaction()
            ft.add(R.id.content, historyFragment, "2")
            ft.hide(historyFragment)
            ft.commit()
            ft = fragmentManager.beginTransaction()
            ft.add(R.id.content, homeFragment, "1")
            ft.commit()
            ft = fragmentManager.beginTransaction()
            ft.show(homeFragment)
            ft.commit()
            currentFragment = homeFragment
            currentFragmentId = 1
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the visible tab so onCreate can reselect it from the same key.
        outState.putInt("FRAG", currentFragmentId)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val value = savedInstanceState.getInt("FRAG", 1)
        savedInstanceState.putInt("FRAG", value)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onStart() {
        super.onStart()
        // Waits three seconds so the fragment views likely exist before their buttons get
        // listeners; if they do not, setupGigaButtons catches the failure and no listener is set.
        Handler().postDelayed({ setupGigaButtons() }, 3000)
    }

    public override fun onResume() {
        super.onResume()
        // Sync and the balance timer run only while the activity is in the foreground; onPause
        // stops both.
        SyncManager.get(this).start()
        getSharedPreferences("GIGA", MODE_PRIVATE)
        startBalanceTimer()
    }

    public override fun onPause() {
        super.onPause()
        // The timer is cancelled so no label updates run while paused; onResume creates a new one.
        SyncManager.get(this).stop()
        balanceTimer?.cancel()
        balanceTimer = null
    }
    /**
     * Cancelling first means the calls from both onCreate and onResume leave a single timer. The
     * timer fires at once and then every 1000 ms on its own thread, and each tick posts the
     * refresh to the UI thread.
     */
    private fun startBalanceTimer() {
        balanceTimer?.cancel()
        balanceTimer = null
        balanceTimer = Timer()

        balanceTimer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    updateBalanceDisplay()
                }
            }
        }, 0, 1000)
    }

    /**
     * Balance is the stored GIGAamount minus usage divided by 1024 and then by 1000, clamped at
     * zero. For example, an amount of 2.5 and a quotient of 1 give 1.5, shown as "1.500". Any
     * missing fragment view makes a cast of null fail, and the catch below then skips the rest of
     * the writes and the level refresh.
     */
    private fun updateBalanceDisplay() {
        try {
            val cloudUsage = CloudSession.get(this).usage()
            val prefs = getSharedPreferences("GIGA", MODE_PRIVATE)
            var balance = (prefs.getFloat("GIGAamount", 0f)) - ((cloudUsage/1024)/1000).toDouble()
            if (balance <= 0) balance = 0.0

            // Format with three decimals uses the default locale, so the decimal separator may be
            // a comma.
            val amountStr = String.format("%.3f", balance)

            (homeFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = "${getString(R.string.textgiga)} ${amountStr} >"
            (accountFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = "${getString(R.string.textgiga)} ${amountStr} >"
            (gigaFragment.view?.findViewById<View>(R.id.giga_balance) as TextView).text = amountStr

            // The level label is refreshed on every timer tick along with the balance.
            updateLevelDisplay()
        } catch (e: Exception){

        }
    }

    /**
     * Two presses within 2000 ms leave the app: the second press runs the default back action,
     * opens the home screen and finishes. For example, presses at 10000 and 11500 exit, because
     * 12000 is greater than 11500. A press at 12500 would instead show the toast again and restart
     * the window.
     */
    override fun onBackPressed() {
        val now = System.currentTimeMillis()
        if (lastBackPressTime + 2000 > now) {
            super@MainActivity2.onBackPressed()
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        } else {
            Toast.makeText(baseContext, getString(R.string.double_pressed_back), Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        }
    }

    /**
     * Seeds the "Price" preferences with a string value per currency code only when "USD" or "INR"
     * is missing; when both are present every stored value is left untouched.
     */
    private fun initPrices() {
        val pref = getSharedPreferences("Price", MODE_PRIVATE)

        if (!pref.contains("USD") || !pref.contains("INR")) {
            val editor = getSharedPreferences("Price", MODE_PRIVATE).edit()
            editor.putString("USDGHS", "2")
            editor.putString("USD", "1")
            editor.putString("HKD", "25")
            editor.putString("SGD", "5")
            editor.putString("TWD", "100")
            editor.putString("MYR", "1")
            editor.putString("GBP", "5")
            editor.putString("MXN", "10")
            editor.putString("GHS", "10")
            editor.putString("AUD", "1")
            editor.putString("NZD", "1")
            editor.putString("JPY", "100")
            editor.putString("THB", "10")
            editor.putString("PHP", "10")
            editor.putString("CHF", "1")
            editor.putString("CZK", "30")
            editor.putString("DKK", "10")
            editor.putString("PLN", "5")
            editor.putString("SEK", "10")
            editor.putString("EUR", "1")
            editor.putString("IDR", "5000")
            editor.putString("INR", "20")
            // apply writes to memory at once and to disk later, so reads later in onCreate already
            // see these values.
            editor.apply()
        }
    }

    private fun checkForUpdate() {
        // checkVersion blocks on the version task's result, so it runs on a new thread, and only
        // when a network transport is present.
        if (isNetworkAvailable(this)) Thread { checkVersion() }.start()
    }
    /**
     * Finds cached contacts of type GIGA for the current user and copies their fields into one
     * entry; with several matches the last one wins. When one exists, ChargeTask processes it and
     * the entry is saved back to the cache on success; errors are ignored.
     */
    private fun syncGigaCharges() {
        val local = CloudCache.getInstance(this)
        val user = CloudSession.get(this).currentUser()!!
        val all = local.contacts(user.usageKey())
        val localGiga = ContactEntry()
        var hasGiga = false
        for (localUser in all) {
            // Identity comparison works here because enum constants are single instances.
            if (localUser.type() === ContactEntry.Type.GIGA) {
                localGiga.setName(localUser.name())
                localGiga.setNumber(localUser.number())
                localGiga.setValue(localUser.value())
                localGiga.setType(localUser.type())
                hasGiga = true
            }
        }
        if (hasGiga) {
            ChargeTask(this, object : ChargeTask.Callback {
                override fun onDone() {
                    local.saveContact(localGiga, user.usageKey())
                }
                override fun onError(reason: String) {
                }
            }).execute(localGiga)
        }
    }

    /**
     * On API 29 and above, the zero-touch flag is cleared without asking. Below that, the popup
     * appears only when both the zero-touch flag and the skip flag are set. Confirming the popup
     * with its box checked clears the skip flag, so the popup does not return on the next launch.
     */
    private fun checkZeroTouch() {
        val provider = CloudRepository.get(this)
        val zeroTouchFlag = provider.hasZeroTouchFlag(currentUser!!.usageKey())
        val zeroTouchSkip = CloudRepository.get(this).hasSkipFlag(currentUser!!.usageKey())
        if (Build.VERSION.SDK_INT >= 29) {
            CloudRepository.get(this).setZeroTouch(false, currentUser!!.usageKey())
        } else {
            if (zeroTouchFlag && zeroTouchSkip) showPopup("zerotouch")
        }
    }

    /**
     * When the default-usage flag is set, the usage limit and balance are both written as
     * 1024*999*1000 = 1,022,976,000; the L suffix makes the product a Long.
     */
    private fun resetDefaultUsage() {
        val defaultPref = CloudRepository.get(this).getDefaultUsage(currentUser!!.usageKey())
        if (defaultPref) {
            CloudRepository.get(this).setUsageLimit(1024*999L*1000, currentUser!!.usageKey())
            CloudRepository.get(this).setBalance(1024*999L*1000, currentUser!!.usageKey())
        }
    }

    /**
     * Built when the activity object is constructed, so it exists when onCreate registers it.
     * Returning true lets the bar mark the tapped item as selected, and unknown ids return false.
     */
    private val navListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    selectFragment("1")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_history -> {
                    selectFragment("2")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_challenge -> {
                    selectFragment("3")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_account -> {
                    selectFragment("4")
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_giga -> {
                    selectFragment("5")
                    return@OnNavigationItemSelectedListener true
                }
                else -> { return@OnNavigationItemSelectedListener false }
            }
        }

    /**
     * Total usage in MB is the sum of three stored counters and usage divided by 1024. idx counts
     * how many thresholds the total reaches, so it ranges from 0 to 9, and titleIds needs exactly
     * one more entry than thresholdsArr. For example, 6000 reaches 500, 1024 and 5120 but not
     * 10240, so idx is 3 and rank_level_4 is shown. Below 500 gives rank_level_1, and 1048576 or
     * more gives rank_level_10.
     */
    private fun updateLevelDisplay() {
        val prefs = getSharedPreferences("GIGA", MODE_PRIVATE)
        val cloudSession = CloudSession.get(this)
        val cloudUsage = cloudSession.usage()
        val totalMb = prefs.getInt("TotalUsage", 0) +
            prefs.getInt("TotalSell", 0) +
            prefs.getInt("TotalUsageGIGA", 0) +
            cloudUsage / 1024
        val thresholdsArr = longArrayOf(500, 1024, 5*1024, 10*1024, 20*1024, 50*1024, 100*1024, 200*1024, 1024*1024)
        val titleIds = intArrayOf(
            R.string.rank_level_1, R.string.rank_level_2, R.string.rank_level_3,
            R.string.rank_level_4, R.string.rank_level_5, R.string.rank_level_6,
            R.string.rank_level_7, R.string.rank_level_8, R.string.rank_level_9,
            R.string.rank_level_10
        )
        var idx = 0
        while (idx < thresholdsArr.size && totalMb >= thresholdsArr[idx]) idx++
        val chosenRes = titleIds[idx]
        (homeFragment.view?.findViewById<View>(R.id.btn_level) as Button).text = getString(chosenRes) + "  >"
        (accountFragment.view?.findViewById<View>(R.id.btn_level) as Button).text = getString(chosenRes) + "  >"
    }

    /**
     * Returns a version string such as "1.2.3", or an empty string when the page cannot be fetched
     * or no text matches. A nested non-inner class cannot reach the activity, so the "others" path
     * reads its URL from the companion's storePage, which checkVersion sets before execute.
     */
    internal class VersionCheckTask(private val link: String) :
        AsyncTask<Void?, Void?, String>() {
        override fun doInBackground(vararg p0: Void?): String {
            var networkVersion = ""

            if (link == "others") {
                try {
                    val doc = Jsoup.connect(storePage)
                        .timeout(5000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()

                    val versionElement = doc
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                    // A missing element makes first() return null, and !! then throws; the outer
                    // catch turns that into the empty result.
                    val unparsedVersion = versionElement.first()!!.ownText()
                    try {
                        // The whole text must be digit groups joined by dots with at least one
                        // dot: "2.1" and "1.2.3" match, while "2" and "v2.1" do not.
                        val pattern = Pattern.compile("(?!\\.)(\\d+(\\.\\d+)+)(?![\\d\\.])$")
                        val matcher = pattern.matcher(unparsedVersion)
                        if (matcher.matches()) networkVersion =
                            unparsedVersion
                    } catch (ignored: Exception) { }
                } catch (ignored: Exception) { }
            } else {
                try {
                    val xml = Jsoup.connect("https://appstore.huawei.com/app/YOUR_HUAWEI_APP_ID").get()
                    val elements = xml.select("li > span")
                    // Every element is tested, so the last matching text is the one kept.
                    for (e in elements) {
                        if (Pattern.matches(
                                "(?!\\.)(\\d+(\\.\\d+)+)(?![\\d\\.])$",
                                e.ownText()
                            )
                        ) networkVersion =
                            e.ownText()
                    }
                } catch (ignored: Exception) { }
            }
            return networkVersion
        }
    }

    /**
     * Turns a one-time read of UserCharge/<phoneKey> into a status string for processChargeResult.
     * If the node exists, the values under its "device" child are summed, so children 200 and 300
     * give "yes-500". A missing node gives "no", and no network gives "offline". A cancelled read
     * or a thrown exception only appends to the builder, so nothing is processed. The same holds
     * when the node exists without a "device" child.
     */
    private fun fetchChargeStatus(preferences: SharedPreferences) {
        var result: String
        val builder = StringBuilder()
        try {
            if (isNetworkAvailable(this)) { // Connected
                FirebaseDatabase.getInstance().reference
                    .child("UserCharge")
                    .child(CloudSession.get(this).currentUser().phoneKey())
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            when {
                                dataSnapshot.exists() -> {
                                    var device = 0L
                                    builder.append("yes").append("-")
                                    for (snapshot in dataSnapshot.children) {
                                        if (snapshot.key == "device") {
                                            val housenetwork = snapshot.children
                                            for (values in housenetwork) {
                                                device += values.value.toString().toLong()
                                            }
                                            builder.append(device)
                                            result = builder.toString()
                                            processChargeResult(result, preferences)
                                        }
                                    }
                                }
                                else -> {
                                    builder.append("no")
                                    result = builder.toString()
                                    processChargeResult(result, preferences)
                                }
                            }
                        }
                        override fun onCancelled(databaseError: DatabaseError) {
                            builder.append("cancel")
                        }
                    })
            } else {
                builder.append("offline")
                result = builder.toString()
                processChargeResult(result, preferences)
            }
        } catch (e: Exception) {
            builder.append("error")
        }
    }

    /**
     * Branches are tested in order with contains, so "yes-500" takes the first branch. The yes and
     * no branches both refresh the balance from the server and then rewrite the labels from
     * GIGAamount. Only the yes branch also updates the session charge first.
     */
    private fun processChargeResult(chargeStatus: String, preferences: SharedPreferences) {
        when {
            chargeStatus.contains("yes") -> {
                val result = chargeStatus.split("-")
                // The part after "-" is parsed as an Int, so a sum outside Int range throws
                // NumberFormatException here.
                val megaBytes: Int = result[1].toInt()
                // A zero total clears the session charge and deletes the user's node, so the next
                // launch reads "no".
                if (megaBytes == 0) {
                    CloudSession.get(this).setCharge(0L)
                    val reference = FirebaseDatabase.getInstance().reference
                    reference.child("UserCharge").child(CloudSession.get(this).currentUser().phoneKey()).removeValue()
                } else {
                    CloudSession.get(this).setCharge(megaBytes.toLong())
                }
                GigaFetchTask(this, object : GigaFetchTask.ResultCallback {
                    override fun onSuccess() {
                        // GigaFetchTask stores GIGAamount with apply before this callback runs on
                        // the main thread, so the read here already sees the new amount.
                        try {
                            (homeFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = getString(R.string.textgiga) + " " + String.format("%.3f", preferences.getFloat("GIGAamount", 0f)) + " >"
                            (accountFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = getString(R.string.textgiga) + " " + String.format("%.3f", preferences.getFloat("GIGAamount", 0f)) + " >"
                            (gigaFragment.view?.findViewById<View>(R.id.giga_balance) as TextView).text = String.format("%.3f", preferences.getFloat("GIGAamount", 0f))
                        } catch (e: Exception) {
                        }
                    }
                    override fun onError(reason: String) {}
                }).execute()
            }
            chargeStatus.contains("no") -> {
                GigaFetchTask(this, object : GigaFetchTask.ResultCallback {
                    override fun onSuccess() {
                        try {
                            (homeFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = getString(R.string.textgiga) + " " + String.format("%.3f", preferences.getFloat("GIGAamount", 0f)) + " >"
                            (accountFragment.view?.findViewById<View>(R.id.btn_giga) as Button).text = getString(R.string.textgiga) + " " + String.format("%.3f", preferences.getFloat("GIGAamount", 0f)) + " >"
                            (gigaFragment.view?.findViewById<View>(R.id.giga_balance) as TextView).text = String.format("%.3f", preferences.getFloat("GIGAamount", 0f))
                        } catch (e: Exception) {
                        }
                    }
                    override fun onError(reason: String) {}
                }).execute()
            }
            // Offline, the balance is estimated locally, like the timer does. The smaller
            // threshold is tested first, so 0.1 or less shows the "100" popup and above 0.1 up to
            // 0.5 shows the "500" popup; above 0.5 nothing happens. For example, an amount of 0.4
            // with a usage quotient of 0 shows "500". Both cases also store GIGA_Notification as
            // false.
            chargeStatus.contains("offline") -> {
                val cloudUsedMb = (CloudSession.get(this).usage()/1024)/1000
                val balance = (preferences.getFloat("GIGAamount", 0f) - cloudUsedMb).toDouble()
                when {
                    balance <= 0.1 -> {
                        low100Handler.sendEmptyMessage(0)
                        val editor = preferences.edit()
                        editor.putBoolean("GIGA_Notification", false)
                        editor.apply()
                    }
                    balance <= 0.5 -> {
                        low500Handler.sendEmptyMessage(0)
                        val editor = preferences.edit()
                        editor.putBoolean("GIGA_Notification", false)
                        editor.apply()
                    }

                }
            }
        }
    }

    /**
     * Fetches the account balance in the background and stores it in the "GIGA" preferences.
     * onPostExecute runs on the main thread and routes "OK" to onSuccess and anything else to
     * onError, so callbacks may touch views.
     */
    internal class GigaFetchTask(
        private val context: Context,
        private val callback: ResultCallback
    ) : AsyncTask<Void?, Void?, String>() {
        override fun onPreExecute() {}
        override fun doInBackground(vararg params: Void?): String {
            val api = CloudApi(context)
            val session = CloudSession.get(context).currentUser()
            var r: String
            try {
                val response = api.fetchBalance(session.accountKey(), session.phoneKey())
                // The result is "OK" after storing, "nOK" for an unsuccessful response, or the
                // exception text for an IOException.
                r = if (response.isSuccessful()) {
                    val amount = response.gigaAmount().toFloat()
                    val giga = response.gigaAccumulated()
                    // Usage and sell totals are divided by 1024 and the giga usage is multiplied
                    // by 1000 before storing as Int, matching the MB sum in updateLevelDisplay.
                    val tu = (response.totalUsage()/1024).toInt()
                    val ts = (response.totalSell()/1024).toInt()
                    val tugiga = (response.totalUsageGiga()*1000).toInt()
                    val editor = context.getSharedPreferences("GIGA", Context.MODE_PRIVATE).edit()
                    editor.putFloat("GIGAamount", amount)
                    editor.putInt("GIGAaccumulated", giga)
                    editor.putInt("TotalUsage", tu)
                    editor.putInt("TotalSell", ts)
                    editor.putInt("TotalUsageGIGA", tugiga)
                    editor.apply()
                    "OK"
                } else {
                    "nOK"
                }
            } catch (e: IOException) {
                e.printStackTrace()
                r = e.toString()
            }
            return r
        }

        override fun onPostExecute(result: String) {
            if (result == "OK") {
                callback.onSuccess()
            } else {
                callback.onError(result)
            }
        }

        interface ResultCallback {
            fun onSuccess()
            fun onError(reason: String)
        }
    }

    fun setCurrentFragmentId(id: Int) {
        currentFragmentId = id
    }

    /**
     * A tag with no attached fragment, for example before pending commits have run, changes
     * nothing, and the saved id stays as it was.
     */
    private fun selectFragment(targetFragmentTag: String) {
        val fragmentGlobal = fragmentManager.findFragmentByTag(targetFragmentTag)
        if (fragmentGlobal != null) {
            switchFragment(fragmentGlobal)
            setCurrentFragmentId(targetFragmentTag.toInt())
        }
    }

    /**
     * Hiding and showing in one transaction avoids a state with both or neither visible; choosing
     * the fragment already shown hides and reshows it, so it stays visible.
     */
    private fun switchFragment(fragment: Fragment) {
        val ft = fragmentManager.beginTransaction()
        ft.hide(currentFragment)
        ft.show(fragment)
        ft.commit()
        currentFragment = fragment
    }

    /**
     * Both giga buttons open tag "5" and mark the menu item at position 2 as checked, because
     * selectFragment does not update the navigation bar. If the home view is missing, the cast
     * throws before the account button gets its listener.
     */
    private fun setupGigaButtons() {
        try {
            (homeFragment.view?.findViewById<View>(R.id.btn_giga) as Button).setOnClickListener {
                this.selectFragment("5")
                val navigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                navigationView.menu.getItem(2).isChecked = true
            }
            (accountFragment.view?.findViewById<View>(R.id.btn_giga) as Button).setOnClickListener {
                this.selectFragment("5")
                val navigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                navigationView.menu.getItem(2).isChecked = true
            }
        } catch (ignored: Exception) {}
    }

    /**
     * On API 23 and above, a network counts when its capabilities report a Wi-Fi, cellular,
     * Ethernet or Bluetooth transport; this does not test whether the internet can be reached.
     * Older versions use the connected state of the active network info.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        }
        val networkInfo = connectivityManager.activeNetworkInfo ?: return false
        return networkInfo.isConnected
    }

    /**
     * Picks a layout by key, with "update", "100" and "500" sharing the update layout, and shows
     * the dialog. It then binds the OK button for keys that have one and the close button for
     * every key. The dialog cannot be cancelled by back or outside taps, so only these buttons
     * close it.
     */
    private fun showPopup(p: String) {

        val dialog = Dialog(this)
        // Add the custom layout
        when (p) {
            "levelup" -> {
                dialog.setContentView(R.layout.pop_up_level_up)
            }
            "zerotouch" -> {
                dialog.setContentView(R.layout.pop_up_zerotouch_default)
            }
            else -> {
                dialog.setContentView(R.layout.pop_up_update)
            }
        }

        // Replaces the window's default background with transparent, so only the layout's own
        // background is drawn.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        when (p) {
            "update" -> {
                val btnPopup = dialog.findViewById<Button>(R.id.btn_popup_update_ok)
                btnPopup.setOnClickListener {
                    openStoreListing(dialog, it)
                }
            }
            "zerotouch" -> {
                val btnPopup = dialog.findViewById<Button>(R.id.btn_popup_update_ok)
                val descriptionPopup = dialog.findViewById<TextView>(R.id.description)
                val backgroundPopup = dialog.findViewById<LinearLayout>(R.id.background)
                backgroundPopup.setBackgroundResource(R.drawable.background_gradient)
                val chkPopup = dialog.findViewById<CheckBox>(R.id.skip)
                descriptionPopup.text = getString(R.string.ZeroTouchInform_description)
                btnPopup.setOnClickListener {
                    onZeroTouchConfirm(chkPopup, dialog, it)
                }
            }
            "100" -> {
                val btnPopup = dialog.findViewById<Button>(R.id.btn_popup_update_ok)
                val descriptionPopup = dialog.findViewById<TextView>(R.id.update_message)
                val backgroundPopup = dialog.findViewById<LinearLayout>(R.id.updateANDgiga_Notification_Background)
                backgroundPopup.setBackgroundResource(R.drawable.background_gradient)
                descriptionPopup.text = getString(R.string.low_100mb_giga_balance)
                btnPopup.setOnClickListener {
                    dismissLow100Popup(dialog, it)
                }
            }
            "500" -> {
                val btnPopup = dialog.findViewById<Button>(R.id.btn_popup_update_ok)
                val descriptionPopup = dialog.findViewById<TextView>(R.id.update_message)
                val backgroundPopup = dialog.findViewById<LinearLayout>(R.id.updateANDgiga_Notification_Background)
                backgroundPopup.setBackgroundResource(R.drawable.background_gradient)
                descriptionPopup.text = getString(R.string.low_giga_balance)
                btnPopup.setOnClickListener {
                    dismissLow500Popup(dialog, it)
                }
            }
        }
        when (p) {
            "levelup" -> {
                val closePopup = dialog.findViewById<ImageButton>(R.id.btn_close_error_popup)
                closePopup.setOnClickListener {
                    dismissLevelUpPopup(dialog, it)
                }
            }
            "zerotouch" -> {
                val closePopup = dialog.findViewById<ImageButton>(R.id.btn_close_disconnect_popup)
                closePopup.setOnClickListener {
                    dismissZeroTouchPopup(dialog, it)
                }
            }
            else -> {
                val closePopup = dialog.findViewById<ImageButton>(R.id.btn_close_update_popup)
                closePopup.setOnClickListener {
                    dismissUpdatePopup(dialog, it)
                }
            }
        }
    }

    /**
     * Each close or OK handler only dismisses its dialog; the view argument is not read.
     */
    private fun dismissLow500Popup(dialog: Dialog, view: View) { dialog.dismiss() }
    private fun dismissLow100Popup(dialog: Dialog, view: View) { dialog.dismiss() }
    private fun dismissLevelUpPopup(dialog: Dialog, view: View) { dialog.dismiss() }
    private fun dismissZeroTouchPopup(dialog: Dialog, view: View) { dialog.dismiss() }
    private fun dismissUpdatePopup(dialog: Dialog, view: View) { dialog.dismiss() }

    /**
     * A checked box clears the skip flag, so checkZeroTouch's condition fails on later launches;
     * the user is re-read from the session first.
     */
    private fun onZeroTouchConfirm(chkPopup: CheckBox, dialog: Dialog, view: View) {
        if (chkPopup.isChecked) {
            currentUser = CloudSession.get(this).currentUser()
            CloudRepository.get(this).setSkipFlag(false, currentUser!!.usageKey())
        }
        dialog.dismiss()
    }

    /**
     * Opens the store app through the market scheme and falls back to the web listing when no app
     * handles it; the dialog is dismissed either way.
     */
    private fun openStoreListing(dialog: Dialog, view: View) {
        val appPackageName = packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
        dialog.dismiss()
    }

    /**
     * Runs on the thread started by checkForUpdate. The store URL comes from the "settings"
     * preferences, with a string resource as the default, and is put in the companion so
     * VersionCheckTask can read it. get() blocks until the task returns.
     */
    private fun checkVersion() {
        storePage = getSharedPreferences("settings", MODE_PRIVATE).getString("store_page_url", getString(R.string.store_page_url))!!
        val task = VersionCheckTask("others")
        val networkVersion: String = task.execute().get()

        // Check current version with server version
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersion = pInfo.versionName
        // An empty result skips the check. Any difference from the installed version shows the
        // popup, so "1.2.3" against "1.2.4" does, in either direction.
        if (networkVersion.isNotEmpty())
            if (networkVersion != currentVersion)
                updateHandler.sendEmptyMessage(0)
    }

    /**
     * Accessors that let other code reach the attached fragment instances.
     */
    fun getAccountFragment(): Fragment { return accountFragment }

    fun getHomeFragment(): Fragment { return homeFragment }

    fun getGigaFragment(): Fragment { return gigaFragment }

    fun setActionBar(actionBar: ActionBar) {
    }

    /**
     * Process-wide state: lastBackPressTime survives activity recreation, and storePage is shared
     * with VersionCheckTask.
     */
    companion object {
        private var lastBackPressTime: Long = 0L
        private var storePage = ""
    }

}

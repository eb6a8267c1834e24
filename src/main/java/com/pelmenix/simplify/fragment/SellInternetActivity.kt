/*
 * Hosts the screen where a seller names a Wi-Fi hotspot and starts sharing it. onCreate wires the
 * views, reads the stored currency code and this device's MAC address, and hands them with two Ref
 * holders to onStartSelling when the start button is tapped. onStartSelling checks the
 * write-settings permission, the developer flag, the paid/free toggle, the SSID text, the merchant
 * record, the location and a coordinate or mock-location check, in that order. It then starts
 * either HotspotTasks.HotspotCreateTask (below API 26) or the inner CreateHotspotTask (API 26 and
 * up) to register the hotspot with the cloud API. The sell_internet_bg overlay is shown while a
 * request runs, and failures are reported through popups built from the pop_up_error2 layout.
 */
package com.pelmenix.simplify.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.transition.Fade
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.pelmenix.cloud.CloudApi
import com.pelmenix.cloud.CloudRepository
import com.pelmenix.cloud.CloudSession
import com.pelmenix.cloud.profile.Hotspot
import com.pelmenix.cloud.profile.UserAccount
import com.pelmenix.cloud.util.CurrencyUtil
import com.pelmenix.simplify.Activity_hotspot_created
import com.mellaren.R

import java.io.IOException
import java.net.NetworkInterface
import java.util.Collections
import java.util.TimeZone

import kotlin.jvm.internal.Ref

import me.rishabhkhanna.customtogglebutton.CustomToggleButton

class SellInternetActivity : AppCompatActivity() {

    // Current user
    private lateinit var user: UserAccount

    /**
     * Holds views already found by findCachedView, keyed by resource id, so repeated lookups skip
     * findViewById; ids that resolve to null are never stored.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * Builds a full-screen popup asking the user to grant the system write-settings permission.
     * onCreate calls it 500 ms after start on API 23+ when that permission is missing. The
     * connected-state section of the shared layout is hidden, so only the prompt text and its
     * buttons show.
     */
    private fun showSettingsPrompt() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.pop_up_text_dialog, null)
        val linearConnected: LinearLayout = popupView.findViewById(R.id.connectedmiddlelayout)
        linearConnected.visibility = View.GONE
        val popupWindow = PopupWindow(
            popupView,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // Elevation needs API 21 and the fade transitions need API 23, so older devices get a
        // popup that appears without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 5.0f
            val fadeInTransition = Fade(Fade.IN)
            val fadeOutTransition = Fade(Fade.OUT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupWindow.enterTransition = fadeInTransition
                popupWindow.exitTransition = fadeOutTransition
            }
        }

        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
        // Dims what lies behind the popup; the call comes after showAtLocation, so the popup is
        // already showing when it runs.
        Activity_hotspot_created.dimPopupBackground(popupWindow)

        val closeButton = popupView.findViewById<ImageButton>(R.id.btn_close_disconnect_popup)
        closeButton.setOnClickListener { dismissPopup(popupWindow, it) }

        val skipButton = popupView.findViewById<TextView>(R.id.skip)
        skipButton.setOnClickListener { dismissPopup2(popupWindow, it) }

        val okButton = popupView.findViewById<Button>(R.id.btn_ok)
        // Only the OK button leads to the settings screen; close and skip both just dismiss the
        // popup.
        okButton.setOnClickListener { openWriteSettings(popupWindow, this, it) }
    }

    private fun dismissPopup(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    /**
     * Dismisses the prompt, then opens the system screen where write-settings access is granted
     * for this package, identified by a "package:" URI built from the package name, with request
     * code 100.
     */
    private fun openWriteSettings(popupWindow: PopupWindow, activity: SellInternetActivity, v: View) {
        popupWindow.dismiss()
        activity.startActivityForResult(
            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${activity.packageName}")),
            100
        )
    }

    private fun dismissPopup2(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    private fun onBackClicked(activity: SellInternetActivity, v: View) {
        activity.finish()
    }

    /**
     * Handles the start-selling tap. macRef and priceRef are the holders created in onCreate, and
     * this method writes the chosen price into priceRef before it is read. Each branch ends in
     * exactly one outcome: a toast, an error popup or dialog, or a started create task. No hotspot
     * is created while any check fails.
     */
    private fun onStartSelling(
        activity: SellInternetActivity,
        isDeveloper: Boolean,
        checkBoxWifi: CustomToggleButton,
        etSetSsid: EditText,
        location: String?,
        bgLayout: RelativeLayout,
        macRef: Ref.ObjectRef<String>,
        priceRef: Ref.ObjectRef<Int>,
        v: View
    ) {
        // On API 23+ without write-settings permission the tap does nothing and gives no message;
        // the prompt from onCreate is the only place that asks for that access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity.applicationContext)) {
            return
        }

        // isDeveloper is the mock-location flag read once in onCreate. When it is true, every tap
        // goes straight to the error dialog at the end of this method.
        if (!isDeveloper) {
            // An unchecked checkBoxWifi means the paid path: the price is looked up from
            // preferences and a merchant record is required. A checked one sends a price of 0 and
            // skips the merchant check.
            if (!checkBoxWifi.isChecked) {
                // SSID rules in this order: it must not be empty, must not contain an underscore,
                // and must not contain a space. The first rule that fails picks the toast; "my_net
                // x" reports the underscore, not the space.
                if (etSetSsid.text.isEmpty()) {
                    Toast.makeText(activity, R.string.alert_no_ssid, Toast.LENGTH_SHORT).show()
                } else if (etSetSsid.text.toString().contains("_")) {
                    Toast.makeText(activity, R.string.alert_invalid_symbol, Toast.LENGTH_SHORT).show()
                } else if (etSetSsid.text.toString().contains(" ")) {
                    Toast.makeText(activity, R.string.alert_no_spaces, Toast.LENGTH_SHORT).show()
                } else {
                    val cloudRepo = CloudRepository.getInstance(activity)
                    // A merchant record with a merchant id must exist for this user before a paid
                    // hotspot can be created; otherwise an explanatory popup is shown instead.
                    val merchant = cloudRepo.findMerchant(activity.user.getUserId())
                    val priceSp: SharedPreferences = activity.applicationContext.getSharedPreferences(
                        "Price",
                        Context.MODE_PRIVATE
                    )
                    // Either a missing record or a record whose getMerchantId() is null triggers
                    // the merchant-information popup, and nothing is sent to the server.
                    if (merchant == null || merchant.getMerchantId() == null) {
                        val inflater = activity.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        val popupView = inflater.inflate(R.layout.pop_up_error2, null)
                        val errorMessage: TextView = popupView.findViewById(R.id.error_message)
                        errorMessage.text = activity.getString(R.string.merchantid_information)

                        val popupWindow = PopupWindow(
                            popupView,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT
                        )
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            popupWindow.elevation = 5.0f
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                popupWindow.enterTransition = Fade(Fade.IN)
                                popupWindow.exitTransition = Fade(Fade.OUT)
                            }
                        }
                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
                        Activity_hotspot_created.dimPopupBackground(popupWindow)

                        val disconnectButton = popupView.findViewById<Button>(R.id.btn_disconnectnow)
                        disconnectButton.setOnClickListener { dismissDisconnectPopup(popupWindow, it) }

                        val closeButton = popupView.findViewById<ImageButton>(R.id.btn_close_error_popup)
                        closeButton.setOnClickListener { dismissErrorPopup(popupWindow, it) }
                    } else if (etSetSsid.text.toString().contains(" ")) {
                        Toast.makeText(activity, R.string.alert_no_spaces, Toast.LENGTH_SHORT).show()
                    } else if (etSetSsid.text.toString().contains("_")) {
                        Toast.makeText(activity, R.string.alert_invalid_symbol, Toast.LENGTH_SHORT).show()
                    } else if (etSetSsid.text.toString().isEmpty()) {
                        Toast.makeText(activity, R.string.alert_no_ssid, Toast.LENGTH_SHORT).show()
                    } else if (location == null) {
                        Toast.makeText(activity, R.string.null_location, Toast.LENGTH_SHORT).show()
                    } else {
                        // The price key depends on the currency code. When toCode returns 2, the
                        // key is "USDGHS" (default "2") for location "GHS" and "USD" (default "1")
                        // for any other location. Otherwise the location string itself is the key,
                        // so "EUR" reads key "EUR" and yields 1 when nothing is stored.
                        if (CurrencyUtil.toCode(location) == 2) {
                            val usdKey = if (location == "GHS") "USDGHS" else "USD"
                            val defaultValue = if (location == "GHS") "2" else "1"
                            // getString returns the default when the key is missing, so the !!
                            // holds; a stored value that is not an integer makes toInt throw
                            // NumberFormatException.
                            priceRef.element = priceSp.getString(usdKey, defaultValue)!!.toInt()
                        } else {
                            priceRef.element = priceSp.getString(location, "1")!!.toInt()
                        }

                        // Below API 26 the shared HotspotTasks task is used with a callback; from
                        // API 26 the inner CreateHotspotTask is used and handles its own result.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            val cloudRepo = CloudRepository.getInstance(activity)
                            val userLocation = cloudRepo.findLocation(activity.user.getUserId())
                            // Creation proceeds unless both coordinates equal exactly 0.001. A
                            // location of (0.001, 5.0) still passes because the longitude differs.
                            if (userLocation.latitude != 0.001 || userLocation.longitude != 0.001) {
                                // The overlay is shown here by hand because the HotspotTasks path
                                // has no onPreExecute of this class to show it.
                                bgLayout.visibility = View.VISIBLE
                                val ssid = etSetSsid.text.toString()
                                val price = priceRef.element!!
                                val code = CurrencyUtil.toCode(location)
                                val mac = macRef.element
                                val lat = userLocation.latitude.toDouble()
                                val lng = userLocation.longitude.toDouble()
                                HotspotTasks.HotspotCreateTask(activity, ssid, price, code, mac, lat, lng, object : HotspotTasks.HotspotCreateTask.HotspotCreateCallback {
                                    // On success the overlay is hidden, FragmentSessionStarted is
                                    // opened and this activity is finished, so Back does not
                                    // return to the form.
                                    override fun onSuccess() {
                                        bgLayout.visibility = View.GONE
                                        val intent = Intent(activity, FragmentSessionStarted::class.java)
                                        activity.startActivity(intent)
                                        activity.finish()
                                    }

                                    // On failure a non-cancellable dialog using pop_up_error2 is
                                    // shown; it closes only through its two buttons, because back
                                    // presses and outside touches are disabled.
                                    override fun onFailure() {
                                        bgLayout.visibility = View.GONE
                                        val popError: Dialog = Dialog(activity)
                                        // A transparent window background lets the layout's own
                                        // shape show instead of the default dialog frame.
                                        popError.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                                        popError.setCancelable(false)
                                        popError.setCanceledOnTouchOutside(false)
                                        popError.setContentView(R.layout.pop_up_error2)
                                        val closePop: ImageButton =
                                            popError.findViewById(R.id.btn_close_error_popup)
                                        val disconnectNow: Button =
                                            popError.findViewById(R.id.btn_disconnectnow)
                                        popError.show()

                                        closePop.setOnClickListener { dismissDialog(popError, it) }

                                        disconnectNow.setOnClickListener { dismissDialogAgain(popError, it) }
                                    }
                                }).execute()
                            } else {
                                // Shown when both stored coordinates equal 0.001. It reuses the
                                // error layout with the alert_Mock_Provider message, and both
                                // buttons only close it.
                                val publicerror: Dialog = Dialog(activity)
                                publicerror.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                                publicerror.setCancelable(false)
                                publicerror.setCanceledOnTouchOutside(false)
                                publicerror.setContentView(R.layout.pop_up_error2)
                                val closePop: ImageButton =
                                    publicerror.findViewById(R.id.btn_close_error_popup)
                                val message: TextView = publicerror.findViewById(R.id.error_message)
                                val retry: Button = publicerror.findViewById(R.id.btn_disconnectnow)
                                message.setText(activity.getString(R.string.alert_Mock_Provider))

                                publicerror.show()

                                closePop.setOnClickListener { dismissMockDialog(publicerror, it) }

                                retry.setOnClickListener { dismissMockRetryDialog(publicerror, it) }
                            }
                        } else {
                            // API 26+ paid path: CreateHotspotTask shows and hides the overlay
                            // itself in onPreExecute and onPostExecute, so bgLayout is not touched
                            // here.
                            val cloudRepo = CloudRepository.getInstance(activity)
                            val userLocation = cloudRepo.findLocation(activity.user.getUserId())
                            if (userLocation.latitude != 0.001 || userLocation.longitude != 0.001) {
                                val ssid = etSetSsid.text.toString()
                                val price = priceRef.element!!
                                val code = CurrencyUtil.toCode(location)
                                val mac = macRef.element
                                // The task is an inner class, so it is created through the
                                // activity instance; its constructor also looks up
                                // sell_internet_bg in the activity's layout.
                                activity.CreateHotspotTask(activity,
                                    ssid,
                                    price,
                                    code,
                                    mac,
                                    userLocation.latitude.toDouble(),
                                    userLocation.longitude.toDouble()
                                ).execute()
                            } else {
                                val publicerror: Dialog = Dialog(activity)
                                publicerror.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                                publicerror.setCancelable(false)
                                publicerror.setCanceledOnTouchOutside(false)
                                publicerror.setContentView(R.layout.pop_up_error2)
                                val closePop: ImageButton =
                                    publicerror.findViewById(R.id.btn_close_error_popup)
                                val message: TextView = publicerror.findViewById(R.id.error_message)
                                val retry: Button = publicerror.findViewById(R.id.btn_disconnectnow)
                                message.setText(activity.getString(R.string.alert_Mock_Provider))

                                publicerror.show()

                                closePop.setOnClickListener { dismissMockSecondDialog(publicerror, it) }

                                retry.setOnClickListener { dismissMockThirdDialog(publicerror, it) }
                            }
                        }
                    }
                }
            } else {
                // The free path applies the same SSID rules and null-location check, but reads no
                // price preference and checks no merchant.
                if (etSetSsid.text.isEmpty()) {
                    Toast.makeText(activity, R.string.alert_no_ssid, Toast.LENGTH_SHORT).show()
                } else if (etSetSsid.text.toString().contains("_")) {
                    Toast.makeText(activity, R.string.alert_invalid_symbol, Toast.LENGTH_SHORT).show()
                } else if (etSetSsid.text.toString().contains(" ")) {
                    Toast.makeText(activity, R.string.alert_no_spaces, Toast.LENGTH_SHORT).show()
                } else if (location == null) {
                    Toast.makeText(activity, R.string.null_location, Toast.LENGTH_SHORT).show()
                } else {
                    // This path checks mirage.isMockLocation() instead of comparing the
                    // coordinates with 0.001.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        val mirage = CloudSession.getInstance(activity)
                        if (!mirage.isMockLocation()) {
                            bgLayout.visibility = View.VISIBLE
                            val cloudRepo = CloudRepository.getInstance(activity)
                            val userLocation = cloudRepo.findLocation(activity.user.getUserId())
                            // A price of 0 is passed directly, and priceRef keeps the value it
                            // held before; the coordinates are sent as stored, with no 0.001
                            // check.
                            HotspotTasks.HotspotCreateTask(activity,
                                etSetSsid.text.toString(),
                                0,
                                CurrencyUtil.toCode(location),
                                macRef.element,
                                userLocation.latitude.toDouble(),
                                userLocation.longitude.toDouble(),
                                object : HotspotTasks.HotspotCreateTask.HotspotCreateCallback {
                                    // Unlike the paid callback, this success handler opens
                                    // FragmentSessionStarted without calling finish.
                                    override fun onSuccess() {
                                        bgLayout.visibility = View.GONE
                                        val intent = Intent(activity, FragmentSessionStarted::class.java)
                                        activity.startActivity(intent)
                                    }

                                    // This failure is reported with a PopupWindow rather than a
                                    // Dialog, and its two buttons only dismiss it.
                                    override fun onFailure() {
                                        bgLayout.visibility = View.GONE
                                        val inflater = activity.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                        val popupView = inflater.inflate(R.layout.pop_up_error2, null)
                                        val popupWindow = PopupWindow(
                                            popupView,
                                            WindowManager.LayoutParams.MATCH_PARENT,
                                            WindowManager.LayoutParams.MATCH_PARENT
                                        )
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            popupWindow.elevation = 5.0f
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                popupWindow.enterTransition = Fade(Fade.IN)
                                                popupWindow.exitTransition = Fade(Fade.OUT)
                                            }
                                        }
                                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
                                        Activity_hotspot_created.dimPopupBackground(popupWindow)
                                        val disconnectNow = popupView.findViewById<Button>(R.id.btn_disconnectnow)
                                        disconnectNow.setOnClickListener { dismissPopupWindow(popupWindow, it) }

                                        val closePop = popupView.findViewById<ImageButton>(R.id.btn_close_error_popup)
                                        closePop.setOnClickListener { dismissPopupWindowAgain(popupWindow, it) }
                                    }
                                }).execute()
                        } else {
                            // Reached when mirage.isMockLocation() is true; the
                            // alert_Mock_Provider dialog is shown and nothing is created.
                            val publicerror: Dialog = Dialog(activity)
                            publicerror.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                            publicerror.setCancelable(false)
                            publicerror.setCanceledOnTouchOutside(false)
                            publicerror.setContentView(R.layout.pop_up_error2)
                            val closePop: ImageButton =
                                publicerror.findViewById(R.id.btn_close_error_popup)
                            val message: TextView = publicerror.findViewById(R.id.error_message)
                            val retry: Button = publicerror.findViewById(R.id.btn_disconnectnow)
                            message.setText(activity.getString(R.string.alert_Mock_Provider))

                            publicerror.show()

                            closePop.setOnClickListener { dismissMockFourthDialog(publicerror, it) }

                            retry.setOnClickListener { dismissMockFifthDialog(publicerror, it) }
                        }
                    } else {
                        // API 26+ free path: the same mock check, then CreateHotspotTask with
                        // price 0.
                        val mirage = CloudSession.getInstance(activity)
                        if (!mirage.isMockLocation()) {
                            val cloudRepo = CloudRepository.getInstance(activity)
                            val userLocation = cloudRepo.findLocation(activity.user.getUserId())
                            activity.CreateHotspotTask(activity,
                                etSetSsid.text.toString(),
                                0,
                                CurrencyUtil.toCode(location),
                                macRef.element,
                                userLocation.latitude.toDouble(),
                                userLocation.longitude.toDouble()
                            ).execute()
                        } else {
                            val publicerror: Dialog = Dialog(activity)
                            publicerror.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                            publicerror.setCancelable(false)
                            publicerror.setCanceledOnTouchOutside(false)
                            publicerror.setContentView(R.layout.pop_up_error2)
                            val closePop: ImageButton =
                                publicerror.findViewById(R.id.btn_close_error_popup)
                            val message: TextView = publicerror.findViewById(R.id.error_message)
                            val retry: Button = publicerror.findViewById(R.id.btn_disconnectnow)
                            message.setText(activity.getString(R.string.alert_Mock_Provider))

                            publicerror.show()

                            closePop.setOnClickListener { dismissWarningDialog(publicerror, it) }

                            retry.setOnClickListener { dismissLocationDialog(publicerror, it) }
                        }
                    }
                }
            }
        } else {
            // Developer branch: the alert_Mock_Provider dialog appears no matter what the form
            // contains, and both of its buttons only close it.
            val publicerror: Dialog = Dialog(activity)
            publicerror.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            publicerror.setCancelable(false)
            publicerror.setCanceledOnTouchOutside(false)
            publicerror.setContentView(R.layout.pop_up_error2)
            val closePop: ImageButton = publicerror.findViewById(R.id.btn_close_error_popup)
            val message: TextView = publicerror.findViewById(R.id.error_message)
            val retry: Button = publicerror.findViewById(R.id.btn_disconnectnow)
            message.setText(activity.getString(R.string.alert_Mock_Provider))

            publicerror.show()

            closePop.setOnClickListener { dismissNetworkDialog(publicerror, it) }

            retry.setOnClickListener { dismissProviderDialog(publicerror, it) }
        }
    }

    /**
     * Each of the dismiss helpers below only closes the popup or dialog it receives; the View
     * argument is the clicked button and is never read.
     */
    private fun dismissDisconnectPopup(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    private fun dismissErrorPopup(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    private fun dismissDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissDialogAgain(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissPopupWindow(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    private fun dismissPopupWindowAgain(popupWindow: PopupWindow, view: View) {
        popupWindow.dismiss()
    }

    private fun dismissWarningDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissLocationDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissNetworkDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissProviderDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockRetryDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockSecondDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockThirdDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockFourthDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    private fun dismissMockFifthDialog(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Returns the view with the given id, caching it on the first hit. The non-local return inside
     * getOrPut exits with null before anything is stored, so a later call retries findViewById.
     */
    fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) { findViewById<View>(id) ?: return null }
    }

    /**
     * Background task that registers the hotspot with CloudApi and, on success, opens
     * Activity_hotspot_created with the hotspot's details. It can only be built after
     * setContentView, because the layout field is resolved from the activity when the task is
     * created.
     */
    inner class CreateHotspotTask (
        activity: AppCompatActivity,
        private val ssid: String,
        private val price: Int,
        private val currencyCode: Int,
        private var macAddress: String?,
        private val latitude: Double,
        private val longitude: Double) : AsyncTask<Void, Void, String>() {
        /**
         * Assigned from the constructor argument in init; the !! uses below depend on that
         * assignment.
         */
        private var activity: AppCompatActivity? = null
        private var hotspotSsid:String? = null
        private var hotspotPassword: String? = null
        lateinit var hs: Hotspot
        /**
         * The overlay is resolved once, at construction, from the outer activity's layout, not
         * from the activity argument.
         */
        private val layout: RelativeLayout =
            this@SellInternetActivity.findViewById(R.id.sell_internet_bg)

        init {
            this.activity = activity
        }

        /**
         * Runs on the main thread before doInBackground, so the overlay is visible for the whole
         * request.
         */
        override fun onPreExecute() {
            layout.visibility = View.VISIBLE
        }

        /**
         * Runs off the main thread and returns "OK" on success or a localized error string.
         * onPostExecute tells the two apart only by comparing with "OK", so no error string may
         * read "OK". Only IOException is caught; any other exception from the API call is not
         * handled here.
         */
        override fun doInBackground(vararg voids: Void): String {
            var result: String
            val ctx = activity!!.applicationContext
            val api = CloudApi(ctx)
            val session: CloudSession = CloudSession.getInstance(activity)
            val user = session.getmUser()
            result = try {
                // On API 29+ the MAC sent to the server is replaced by the fixed value
                // "FF:FF:FF:FF:FF:FF", whatever onCreate found.
                if (Build.VERSION.SDK_INT >= 29) {
                    macAddress = "FF:FF:FF:FF:FF:FF"
                }
                // The request carries the session user's username and token, the device's default
                // time-zone id, the price, SSID, currency code, MAC, coordinates and the literal
                // "Mobile".
                val response = api.createHotspot(
                    user!!.getUsername(),
                    user.getToken(),
                    TimeZone.getDefault().id,
                    price,
                    ssid,
                    currencyCode,
                    macAddress,
                    latitude,
                    longitude,
                    "Mobile"
                )
                if (response.isSuccess()) {
                    if (response.isSuccess()) {
                        // The returned hotspot is completed locally with the price, the currency
                        // name from CurrencyUtil.toName and status "ACTIVE" before it is passed to
                        // the next screen.
                        hs = response.hotspot
                        hs.setPrice(price)
                        hs.setCurrency(CurrencyUtil.toName(currencyCode))
                        hs.setStatus("ACTIVE")
                        hotspotSsid = hs.getSsid()
                        hotspotPassword = hs.getPassword()
                        "OK"
                    } else {
                        activity!!.getString(R.string.backend_error)
                    }
                } else {
                    activity!!.getString(R.string.backend_error)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                activity!!.getString(R.string.network_error)
            }
            return result
        }

        /**
         * Runs on the main thread after doInBackground and always hides the overlay first, on
         * success and on failure alike.
         */
        override fun onPostExecute(result: String) {
            layout.visibility = View.GONE
            if (result == "OK") {
                // The extras carry the SSID, password, Hotspot object, coordinates and
                // newSSID=true for Activity_hotspot_created; these are the fields filled only on
                // the success path of doInBackground.
                val intent = Intent(activity!!.applicationContext, Activity_hotspot_created::class.java)
                intent.putExtra("ssid", hotspotSsid)
                intent.putExtra("password", hotspotPassword)
                intent.putExtra("Hotspot", hs)
                intent.putExtra("latitude", latitude)
                intent.putExtra("longitude", longitude)
                intent.putExtra("newSSID", true)
                // startActivity and finish are called on the outer activity, so this form is
                // closed once the hotspot screen opens.
                startActivity(intent)
                finish()
            } else {
                run {
                    val inflater =
                        getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val popupView: View = inflater.inflate(R.layout.pop_up_error2, null)

                    // create the popup window
                    val width = LinearLayout.LayoutParams.MATCH_PARENT
                    val height = LinearLayout.LayoutParams.MATCH_PARENT
                    val popupWindow = PopupWindow(popupView, width, height)

                    // Some animation
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.elevation = 5.0f
                        val fadeInTransition =
                            Fade(Fade.IN)
                        val fadeOutTransition =
                            Fade(Fade.OUT)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            popupWindow.enterTransition = fadeInTransition
                            popupWindow.exitTransition = fadeOutTransition
                        }
                    }

                    // show the popup window
                    try {
                        // showAtLocation throws BadTokenException when the activity's window is no
                        // longer valid, for example after the activity has closed during the
                        // request; the user then gets a toast instead of the popup.
                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0)
                    } catch (t: WindowManager.BadTokenException) {
                        Toast.makeText(
                            activity!!.applicationContext,
                            activity!!.getString(R.string.error_message2),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // dimPopupBackground runs whether or not the popup was shown.
                    Activity_hotspot_created.dimPopupBackground(popupWindow)
                    // dismiss the popup window when the button is clicked
                    val disconnectNow = popupView.findViewById<Button>(R.id.btn_disconnectnow)
                    // Only the disconnect-now button is wired in this popup, and it just dismisses
                    // it.
                    disconnectNow.setOnClickListener { dismissPopup(popupWindow, it) }
                }
            }
        }

        private fun dismissPopup(popupWindow: PopupWindow, view: View) {
            popupWindow.dismiss()
        }
    }
    /**
     * Sets up the form. It reads the mock flag, the stored currency code and the current user
     * once, so later changes to them while the screen is open are not seen by onStartSelling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seller_sell_internet)

        val etSetSsid = findViewById<View>(R.id.et_setSSID) as EditText
        val checkBoxWifi = findViewById<View>(R.id.checkBox_wifi) as CustomToggleButton
        val checkBoxPaidWifi = findViewById<View>(R.id.checkBoxPaid_wifi) as CustomToggleButton
        val bgLayout = findViewById<RelativeLayout>(R.id.sell_internet_bg)
        val currencySp = applicationContext.getSharedPreferences("currency", Context.MODE_PRIVATE)
        // Captured once here and passed to onStartSelling as isDeveloper.
        val isDeveloper = CloudSession.getInstance(this).isMockLocation()
        // The currency code is stored under key "cc" in the "currency" preferences; "USD" is used
        // when the key is absent.
        val location1 = currencySp.getString("cc", "USD")
        // Ref holders let onCreate and onStartSelling share the MAC and price values between calls
        // without extra fields on the activity.
        val macAddress = Ref.ObjectRef<String>()
        val price = Ref.ObjectRef<Int>()
        price.element = 0
        user = CloudSession.getInstance(this).getmUser()
        // The loading overlay starts hidden; the create tasks show it while a request runs.
        bgLayout.visibility = View.GONE

        // The two toggles behave as a pair: each click handler checks its own toggle and unchecks
        // the other.
        checkBoxWifi.setOnClickListener { selectFreeWifi(checkBoxPaidWifi, checkBoxWifi, it) }
        checkBoxPaidWifi.setOnClickListener { selectPaidWifi(checkBoxPaidWifi, checkBoxWifi, it) }

        // Posted so that it runs after layout, when getHitRect returns real bounds; before layout
        // the rect would be empty.
        findViewById<View>(R.id.btn_back_sellinternet_container).post {
            val parent = findViewById<View>(R.id.btn_back_sellinternet) as ImageButton
            parent.isEnabled = true
            parent.setOnClickListener { onBackClicked(this, it) }
            val rect = Rect()
            parent.getHitRect(rect)
            // Grows the back button's touch area by 100 px on every side. A hit rect of (10, 10,
            // 60, 60) becomes (-90, -90, 160, 160), and the parent forwards touches in that area
            // to the button.
            rect.right += 100
            rect.bottom += 100
            rect.left -= 100
            rect.top -= 100
            val view = parent.parent as? View
            view?.touchDelegate = TouchDelegate(rect, parent)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(applicationContext)) {
                // Waits 500 ms before showing the write-settings prompt; the prompt is skipped on
                // API 22 and below and when access is already granted.
                Handler().postDelayed({ delayedSettingsPrompt(this) }, 500)
            }
        }

        // mac address
        macAddress.element = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23+ the MAC is read from the wlan0 network interface; below that it comes
            // from WifiManager's connection info.
            getWifiMacAddress()
        } else {
            val manager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            val info = manager.connectionInfo
            info.macAddress
        }

        (findCachedView(R.id.btn_seller_sell_internet_info) as Button).setOnClickListener { openSupportCenter(this, it) }

        (findCachedView(R.id.btn_start_selling) as MaterialButton).setOnClickListener {
            // The start button passes the values captured above together with the shared Ref
            // holders to onStartSelling.
            onStartSelling(this, isDeveloper, checkBoxWifi, etSetSsid, location1, bgLayout, macAddress, price, it)
        }

        // The action bar is hidden; the layout supplies its own back button.
        supportActionBar?.hide()
    }

    /**
     * Marks the free option: checkBoxWifi is checked and the paid toggle is cleared.
     * onStartSelling reads checkBoxWifi to choose price 0.
     */
    private fun selectFreeWifi(
        checkBoxPaidWifi: CustomToggleButton,
        checkBoxWifi: CustomToggleButton,
        v: View
    ) {
        checkBoxPaidWifi.isChecked = false
        checkBoxWifi.isChecked = true
    }

    /**
     * Runs from the delayed handler in onCreate and opens the write-settings prompt on the given
     * activity.
     */
    private fun delayedSettingsPrompt(activity: SellInternetActivity) {
        activity.showSettingsPrompt()
    }

    /**
     * Opens ActivitySupportCenter from the info button; this screen stays open underneath it.
     */
    private fun openSupportCenter(activity: SellInternetActivity, v: View) {
        val intent = Intent(activity, ActivitySupportCenter::class.java)
        activity.startActivity(intent)
    }

    /**
     * Marks the paid option by clearing checkBoxWifi, which sends onStartSelling down the priced,
     * merchant-checked path.
     */
    private fun selectPaidWifi(
        checkBoxPaidWifi: CustomToggleButton,
        checkBoxWifi: CustomToggleButton,
        v: View
    ) {
        checkBoxPaidWifi.isChecked = true
        checkBoxWifi.isChecked = false
    }

    /**
     * Returns the MAC of the interface named "wlan0" (any letter case) as colon-separated
     * upper-case hex. It returns "" when that interface has no hardware address, and
     * "02:00:00:00:00:00" when no such interface exists or enumeration throws.
     */
    fun getWifiMacAddress(): String {
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in all) {
                // Only the first interface whose name matches "wlan0" is formatted; the method
                // returns from inside the loop.
                if (!intf.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = intf.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Formatter treats a negative Byte as unsigned, so byte -85 prints as "AB".
                    // Bytes 0x1A, 0xAB give "1A:AB:" before the trailing colon is removed.
                    res1.append(String.format("%02X:", b))
                }
                // Removes the trailing colon; an empty address array leaves the builder empty, and
                // "" is returned.
                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        // Also reached when an exception from enumerating the network interfaces is swallowed by
        // the empty catch above.
        return "02:00:00:00:00:00"
    }
}

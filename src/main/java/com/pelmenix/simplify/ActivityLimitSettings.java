/*
 * Screen for the current user's daily data-sharing and data-usage limits, each set by one of three
 * preset toggles or a number typed into a field. onCreate registers the listeners first and then
 * loads both limits from CloudRepository. It turns bytes into whole units of 1024×1000 bytes and
 * checks the preset for 1, 5 or 999, or else fills the field. The listeners keep at most one
 * preset per group checked and clear the group's field on any toggle change, while tapping a field
 * unchecks its presets. Leaving by back key or back button runs saveLimits, which stores both
 * limits and finishes only if they pass validation.
 */
package com.pelmenix.simplify;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.pelmenix.cloud.CloudRepository;
import com.pelmenix.cloud.CloudSession;
import com.pelmenix.cloud.profile.UserAccount;
import com.mellaren.R;

import java.util.LinkedHashMap;
import java.util.Map;

import me.rishabhkhanna.customtogglebutton.CustomToggleButton;

public final class ActivityLimitSettings extends AppCompatActivity {
    /**
     * Unchecking a checked preset fires onSharingToggleChanged, which clears the field, so tapping
     * the field after a preset was chosen leaves it empty for a new number.
     */
    private static final void resetSharingToggles(ActivityLimitSettings this$0, View view) {
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_2)).setChecked(false);
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_5)).setChecked(false);
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_10)).setChecked(false);
    }

    private static final void resetUsageToggles(ActivityLimitSettings this$0, View view) {
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_2)).setChecked(false);
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_5)).setChecked(false);
        ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_10)).setChecked(false);
    }

    /**
     * The back button and onBackPressed both pass the current field texts to saveLimits, which
     * alone decides whether the screen closes.
     */
    private static final void onBackClick(ActivityLimitSettings this$0, EditText dataSharingLimitEt, EditText dataUsageLimitEt, View view) {
        this$0.saveLimits(dataSharingLimitEt.getText().toString(), dataUsageLimitEt.getText().toString());
    }

    /**
     * Called for each check change of the three sharing presets, with buttonView being the toggle
     * that changed.
     */
    private static final void onSharingToggleChanged(ActivityLimitSettings this$0, EditText dataSharingLimitEt, CompoundButton buttonView, boolean isChecked) {
	    // Unchecks the two presets other than buttonView; for example, checking
	    // btn_limitdatasharing_5 skips the middle block and sets btn_limitdatasharing_2 and
	    // btn_limitdatasharing_10 to false. Each such uncheck re-enters this method with isChecked
	    // false.
	    if (isChecked) {
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_2))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_2)).setChecked(false);
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_5)).getText().toString());
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_10)).getText().toString());

                dataSharingLimitEt.setText("");
            }
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_5))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_5)).setChecked(false);
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_2)).getText().toString());
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_10)).getText().toString());
                dataSharingLimitEt.setText("");
            }
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_10))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_10)).setChecked(false);
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_2)).getText().toString());
                this$0.setSharingLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatasharing_5)).getText().toString());
                dataSharingLimitEt.setText("");
            }
        }

		// Runs on every change, nested unchecks included, so picking or clearing a preset always
		// empties the typed value.
		dataSharingLimitEt.setText("");
    }

    private static final void onUsageToggleChanged(ActivityLimitSettings this$0, EditText dataUsageLimitEt, CompoundButton buttonView, boolean isChecked) {
	    // Same scheme as onSharingToggleChanged, for the usage presets and field.
	    if (isChecked) {
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_2))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_2)).setChecked(false);
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_5)).getText().toString());
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_10)).getText().toString());

                dataUsageLimitEt.setText("");
            }
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_5))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_5)).setChecked(false);
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_2)).getText().toString());
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_10)).getText().toString());

				dataUsageLimitEt.setText("");
            }
            if (buttonView != ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_10))) {
                ((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_10)).setChecked(false);
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_2)).getText().toString());
                this$0.setUsageLabel(((CustomToggleButton) this$0.findCachedView(R.id.btn_limitdatausage_5)).getText().toString());

				dataUsageLimitEt.setText("");
            }
        }

        dataUsageLimitEt.setText("");
    }

    /**
     * Id-to-view map used by findCachedView; only views that were found are stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    // The value is not kept
   public void setSharingLabel(String str) {
    }

    // Looks up a view by id once and keeps it for later calls
    public  View findCachedView(int i) {
        // A missing id returns null without being stored, so later calls search again.
        Map<Integer, View> map = this.viewCache;
        Integer valueOf = (i);
        View view = map.get(valueOf);

        if (view == null) {
            view = (findViewById(i));

            if (view == null) {
                view = (null);
            } else {
                map.put(valueOf, view);
            }
        }
        return view;
    }

    // The value is not kept
    public void setUsageLabel(String str) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acc_limit_setting);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        ImageButton btnBackLimitSetting = (ImageButton) findViewById(R.id.btn_back_limitsetting);

        View btnBackLimitSettingContainer = findViewById(R.id.btn_back_limitsetting_container);
        // Captured by the lambdas below; saveLimits and onBackPressed look up the same fields
        // again through findCachedView.
        final EditText dataSharingLimitEt = (EditText) findViewById(R.id.et_max_data_sharing_limit);
        final EditText dataUsageLimitEt = (EditText) findViewById(R.id.et_max_data_usage_limit);
        ((ImageButton) findCachedView(R.id.btn_back_limitsetting)).setOnClickListener(view -> onBackClick(this, dataSharingLimitEt, dataUsageLimitEt, view));
        // Tapping a field clears its group's presets, so the typed number is what saveLimits
        // reads.
        dataSharingLimitEt.setOnClickListener(view -> resetSharingToggles(this, view));
        dataUsageLimitEt.setOnClickListener(view -> resetUsageToggles(this, view));

        ViewTransitions.bind(btnBackLimitSettingContainer, btnBackLimitSetting, 300);
        // Listeners go on before the stored limits are loaded, so every setChecked below also runs
        // onSharingToggleChanged or onUsageToggleChanged.
        CompoundButton.OnCheckedChangeListener sharingToggleListener = (buttonView, isChecked) -> onSharingToggleChanged(this, dataSharingLimitEt, buttonView, isChecked);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setOnCheckedChangeListener(sharingToggleListener);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).setOnCheckedChangeListener(sharingToggleListener);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).setOnCheckedChangeListener(sharingToggleListener);

        CompoundButton.OnCheckedChangeListener usageToggleListener = (buttonView, isChecked) -> onUsageToggleChanged(this, dataUsageLimitEt, buttonView, isChecked);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setOnCheckedChangeListener(usageToggleListener);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).setOnCheckedChangeListener(usageToggleListener);
        ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).setOnCheckedChangeListener(usageToggleListener);

        UserAccount currentUser = CloudSession.getInstance(this).getCurrentUser();

        // With no signed-in user, nothing is loaded and every toggle keeps its layout state.
        if (currentUser != null) {
            long userDailyDataUsageLimitByte =  CloudRepository.getInstance(this).getDataUsageLimit(currentUser.getId());
            long userDailyDataSharingLimitByte = CloudRepository.getInstance(this).getDataSharingLimit(currentUser.getId());

            // Inverse of the save step: 5,120,000 bytes / 1024 = 5000, then / 1000 = 5, which
            // checks btn_limitdatasharing_5. Integer division truncates, so 1,500,000 bytes gives
            // 1464 and then 1.
            long userDailyDataSharingLimitMegabyte = (userDailyDataSharingLimitByte / 1024) / 1000;
            // 999 maps to btn_limitdatasharing_10, 1 to btn_limitdatasharing_2 and 5 to
            // btn_limitdatasharing_5; a custom 1 or 5 saved earlier comes back as that preset.
            if (userDailyDataSharingLimitMegabyte == 999) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).setChecked(true);
            } else if (userDailyDataSharingLimitMegabyte == 1) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setChecked(true);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).setChecked(false);
            } else if (userDailyDataSharingLimitMegabyte == 5) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).setChecked(true);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).setChecked(false);
            } else {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).setChecked(false);
                // Set after the toggles are cleared, because each toggle change empties this field
                // through the listener.
                dataSharingLimitEt.setText(String.valueOf(userDailyDataSharingLimitMegabyte));
            }

            // Same conversion and preset mapping as for sharing.
            long userDailyDataUsageLimitMegabyte = (userDailyDataUsageLimitByte / 1024) / 1000;
            if (userDailyDataUsageLimitMegabyte == 999) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).setChecked(true);
            } else if (userDailyDataUsageLimitMegabyte == 1) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setChecked(true);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).setChecked(false);
            } else if (userDailyDataUsageLimitMegabyte == 5) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).setChecked(true);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).setChecked(false);
            } else {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).setChecked(false);
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).setChecked(false);
                // Also set last, for the same reason as the sharing field.
                dataUsageLimitEt.setText(String.valueOf(userDailyDataUsageLimitMegabyte));
            }
        }
    }

    /**
     * No super call: back leaves only through finish() in saveLimits, so invalid input keeps the
     * screen open.
     */
    @Override
    public void onBackPressed() {
        saveLimits(((EditText) findCachedView(R.id.et_max_data_sharing_limit)).getText().toString(),
                ((EditText) findCachedView(R.id.et_max_data_usage_limit)).getText().toString());
    }

    /**
     * Validates and stores both limits together. A custom value is read only when none of that
     * limit's presets is checked. Field text that is not a whole number is rejected like an
     * over-limit value.
     */
    private final void saveLimits(String dataSharingLimit, String dataUsageLimit) {
        // Without a signed-in user, the screen closes and nothing is stored.
        UserAccount currentUser = CloudSession.getInstance(this).getCurrentUser();
        if (currentUser == null) {
            finish();
            return;
        }
        boolean limitsVerified = true;

        // Custom values of 99 MB or more are rejected
        if (!((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).isChecked() && !((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).isChecked() && !((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).isChecked()) {
            // An empty field with no preset falls back to btn_limitdatasharing_2, so the value
            // below becomes 1.
            if ("".equals(dataSharingLimit)) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).setChecked(true);
            } else if (isOverLimit(dataSharingLimit)) {
                // The usage group is still checked after a sharing failure, so its empty-field
                // fallback may check a preset even though nothing is saved.
                limitsVerified = false;
            }
        }

        if (!((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).isChecked() && !((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).isChecked() && !((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).isChecked()) {
            if ("".equals(dataUsageLimit)) {
                ((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).setChecked(true);
            } else if (isOverLimit(dataUsageLimit)) {
                limitsVerified = false;
            }
        }

        // Starts at 1; each branch below replaces it from the checked preset or the field text.
        long dataSharingLimitMB = 1;
        long dataUsageLimitMB = 1;

        if (limitsVerified) {
            if (((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_2)).isChecked()) {
                dataSharingLimitMB = 1;
            } else if (((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_5)).isChecked()) {
                dataSharingLimitMB = 5;
            } else if (((CustomToggleButton) findCachedView(R.id.btn_limitdatasharing_10)).isChecked()) {
                // btn_limitdatasharing_10 is stored as 999, above the 98 that a custom value can
                // reach.
                dataSharingLimitMB = 999;
            } else if (!"".equals(dataSharingLimit)) {
                // Reads the field again instead of the parameter. Both callers pass this same
                // text, which isOverLimit has already parsed, so Long.valueOf does not throw here.
                dataSharingLimitMB = Long.valueOf(((EditText) findCachedView(R.id.et_max_data_sharing_limit)).getText().toString()).longValue();
            }

            if (((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_2)).isChecked()) {
                dataUsageLimitMB = 1;
            } else if (((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_5)).isChecked()) {
                dataUsageLimitMB = 5;
            } else if (((CustomToggleButton) findCachedView(R.id.btn_limitdatausage_10)).isChecked()) {
                dataUsageLimitMB = 999;
            } else if (!"".equals(dataUsageLimit)) {
                dataUsageLimitMB = Long.valueOf(((EditText) findCachedView(R.id.et_max_data_usage_limit)).getText().toString()).longValue();
            }

            // Limits are stored in bytes
            long dataSharingLimitKB = dataSharingLimitMB * 1024;
            // For example, 5 MB gives 5 × 1024 = 5120, then 5,120,000 bytes; 999 gives
            // 1,022,976,000.
            long dataSharingLimitByte = dataSharingLimitKB * 1000;

            long dataUsageLimitKB = dataUsageLimitMB * 1024;
            long dataUsageLimitByte = dataUsageLimitKB * 1000;

            // Both values are written only when both groups passed validation.
            CloudRepository.getInstance(this).setDataUsageLimit(dataUsageLimitByte, currentUser.getId());
            CloudRepository.getInstance(this).setDataSharingLimit(dataSharingLimitByte, currentUser.getId());

            // After both limits are written, the user's limits-applied flag is reset to false.
            CloudRepository.getInstance(this).setLimitsApplied(currentUser.getId(), false);

            Toast.makeText(this, getString(R.string.save_success_msg), Toast.LENGTH_SHORT).show();
            // finish() is reached only on this success path.
            finish();
        } else {
            // Nothing is stored and the screen stays open, so the user can correct the field.
            Toast.makeText(this, getString(R.string.error_over_limit_usage), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True rejects the value: "98" passes, "99" and "120" fail, and text that Long.parseLong
     * cannot read, such as "abc", "1.5" or " 5", fails through the catch.
     */
    private static boolean isOverLimit(String value) {
        try {
            return Long.parseLong(value) >= 99;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}

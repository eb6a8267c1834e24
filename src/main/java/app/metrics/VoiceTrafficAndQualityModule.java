/*
 * Passive module that keeps VoiceStats per subscription id and writes each non-zero counter into
 * that id's subId_<n> object in the result. startCollecting starts or reuses a dedicated handler
 * thread and posts a task that receives this module and the states. finish clears the
 * per-subscription map and resets startTime. The constructor calls finish, so each new instance
 * starts empty, and the static callStateStacks map is shared by all instances.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import app.tasks2.TaskRunner;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import passive.measure.PassiveModule;

import java.util.HashMap;

import org.json.JSONObject;

public final class VoiceTrafficAndQualityModule implements PassiveModule {

    public HandlerThread thread;

    @Override
    public void startCollecting(Location location, final PState... pState) {
        // Only an explicitly null array is rejected; calling with no states passes an empty array
        // and carries on.
        if (pState == null) {
            EDebug.l("@ VoiceTrafficAndQualityModule::start(): pState == null");
            return;
        }

        // (re)start the main Voice Data thread
        if ((this.thread == null) || (this.thread.getState() == Thread.State.TERMINATED)) {
            // A missing or terminated thread is replaced, because a quit HandlerThread cannot be
            // started again.
            this.thread = new HandlerThread("VoiceTrafficAndQuality");
            this.thread.start();
        }

        // set intermediate last location
        if (location != null) {
            // The copy keeps later changes by the caller from reaching the stored value; a null
            // location leaves the previous one in place.
            this.lastLocation = new Location(location);
        }

        // run job
        new Handler(this.thread.getLooper()).post(new TaskRunner(29, this, pState));
    }

    @Override
    public void reset(){
        // Only the thread is stopped; statsBySubId and lastLocation are left as they are.
        if(this.thread != null) {
            this.thread.quit();
            this.thread = null;
        }
    }

    public final Context context;
    public volatile long startTime = -1L;
    public Location lastLocation = null;
    /**
     * Keyed by subscription id; null entries are allowed and skipped by isEnabled and fillJson.
     */
    public final HashMap<Integer, VoiceStats> statsBySubId;

    /**
     * Static, so these stacks outlive any single instance and finish does not clear them.
     */
    public static final HashMap<Integer, StateStack> callStateStacks = new HashMap<>();

    public VoiceTrafficAndQualityModule(Context context) {
        this.statsBySubId = new HashMap<>();
        // Keeping the application context avoids holding on to a shorter-lived context such as an
        // activity.
        this.context = context.getApplicationContext();
        this.finish();
    }

    @Override
    public boolean isEnabled() {
        // Stops at the first subscription with data and returns whether a location is known,
        // without looking at the rest.
        for (final Integer subId : this.statsBySubId.keySet()) {
            VoiceStats stats = this.statsBySubId.get(subId);
            if (stats == null) {
                continue;
            }
            if (stats.hasData()) {
                return this.lastLocation != null;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        return "VoiceTrafficAndQuality";
    }

    @Override
    public void finish() {
        this.startTime = -1L;
        this.statsBySubId.clear();
    }

    @Override
    public void fillJson(JSONObject jobjResult) {
        EDebug.l("VoiceTrafficAndQualityModule::getJsonResult()");

        if (!this.isEnabled()) {
            EDebug.l("VoiceTrafficAndQualityModule::getJsonResult: INVALID result");
            return;
        }
        System.currentTimeMillis();

        try{

            // Each subscription writes into its own subId_<n> object, reusing one already in the
            // result. For example, id 2 with mocCount 3 adds "MOC_Num":3 under "subId_2".
            for(final Integer subId : this.statsBySubId.keySet()){

                VoiceStats stats = this.statsBySubId.get(subId);
                if(stats ==null){
                    continue;
                }
                JSONObject jobjSubId;
                if (!jobjResult.has("subId_" + subId)) {
                    jobjSubId = new JSONObject();
                    jobjResult.put("subId_" + subId, jobjSubId);
                } else {
                    jobjSubId = (JSONObject) jobjResult.get("subId_" + subId);
                }
                // Zero counters are left out, so a missing key means zero for that subscription.
                if(stats.mtcCount !=0)
                    jobjSubId.put("MTC_Num", stats.mtcCount);

                if(stats.mocCount !=0)
                    jobjSubId.put("MOC_Num", stats.mocCount);

                if(stats.mtcDuration !=0)
                    jobjSubId.put("MTC_Dur", stats.mtcDuration);

                if(stats.mocDuration !=0)
                    jobjSubId.put("MOC_Dur", stats.mocDuration);

                if(stats.campedLteTotal !=0)
                    jobjSubId.put("Camped_lte_tot", stats.campedLteTotal);

                if(stats.cdrCountGsm !=0)
                    jobjSubId.put("CDr_Num_gsm", stats.cdrCountGsm);

                if(stats.cdrCount3g !=0)
                    jobjSubId.put("CDr_Num_3g", stats.cdrCount3g);

                if(stats.cdrCountLte !=0)
                    jobjSubId.put("CDr_Num_lte", stats.cdrCountLte);

                if(stats.badMosCountGsm !=0)
                    jobjSubId.put("BadMos_Num_gsm", stats.badMosCountGsm);

                if(stats.badMosCount3g !=0)
                    jobjSubId.put("BadMos_Num_3g", stats.badMosCount3g);

                if(stats.badMosCountLte !=0)
                    jobjSubId.put("BadMos_Num_Lte", stats.badMosCountLte);

                if(stats.offhookCounter !=0)
                    jobjSubId.put("OffhookCounter", stats.offhookCounter);
            }

        }
        catch(Exception e){
            // One failing put stops the remaining subscriptions and is only logged; entries
            // already written stay in the result.
            EDebug.l(e);
        }
        // Reset even after an exception, but not when the enabled check returned early.
        this.startTime = -1L;
    }
}

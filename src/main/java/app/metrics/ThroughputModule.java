/*
 * Passive module that gathers download and upload throughput samples and writes them into a
 * per-subscription JSON result. startCollecting starts a dedicated handler thread on demand and
 * posts a task that receives this module and the states. finish replaces every sample map with an
 * empty one, and fillJson writes whichever maps have entries under a "subId_<n>" object. isEnabled
 * allows output only when there are samples and a known location, while reset stops the thread and
 * clears the shared EventRegistry state. The maps are only created in finish, so finish must run
 * before isEnabled or fillJson.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import app.jobs.EventRegistry;
import app.tasks2.TaskRunner;
import com.bradania.android.sdk.Models.Config.Config;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import passive.measure.PassiveModule;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ThroughputModule implements PassiveModule{
    // DOWNLOAD & UPLOAD
    public Context context;
    /**
     * volatile so a write from one thread is visible to the others; finish and fillJson both set
     * it back to -1.
     */
    public volatile long startTime;
    /**
     * Scratch references: fillJson points these at each level's map in turn, so afterwards they
     * alias the last map visited instead of owning separate data.
     */
    public HashMap<Integer, Integer> downloadBuffer;
    public HashMap<Integer, Integer> uploadBuffer;
    /**
     * Each maps a level string to a histogram keyed by throughput value with an integer per key;
     * fillJson writes each level as DL_<level> or UL_<level>.
     */
    public HashMap<String, HashMap<Integer, Integer>> downloadSamples;
    public HashMap<String, HashMap<Integer, Integer>> uploadSamples;

    // DETAILED DOWNLOAD & UPLOAD
    public HashMap<Integer, Integer> downloadDetailBuffer;
    public HashMap<Integer, Integer> uploadDetailBuffer;
    /**
     * Same shape as the plain sample maps, but written under a nested DetailedSamples object.
     */
    public HashMap<String, HashMap<Integer, Integer>> downloadDetailedSamples;
    public HashMap<String, HashMap<Integer, Integer>> uploadDetailedSamples;
    /**
     * Chooses which subId_<n> object fillJson writes into; finish resets it to 0.
     */
    public int subId;
    /**
     * Raw sample lists per level, written as JSON arrays under DetailedSamplesArrays.
     */
    public HashMap<String, List<Integer>> downloadSampleArrays;
    public HashMap<String, List<Integer>> uploadSampleArrays;

    /**
     * Copy of the latest non-null location given to startCollecting; isEnabled requires it.
     */
    public Location lastLocation;

    public EventRegistry eventRegistry;
    public Config config;
    public boolean running;

    public HandlerThread thread;

    @Override
    public void startCollecting(final Location location, final PState... pState) {
        // Only an explicitly null array is rejected; calling with no states passes an empty array
        // and carries on.
        if (pState == null) {
            EDebug.l("@ ThroughputModule::start(): pState == null");
            return;
        }

        // (re)start the main Throughput thread
        if ((this.thread == null) || (this.thread.getState() == Thread.State.TERMINATED)) {
            // A quit HandlerThread ends up TERMINATED and cannot be started again, so a new one is
            // made in that case as well as when none exists. getLooper on a started HandlerThread
            // waits until its looper is ready, so the post below always has a queue to target.
            this.thread = new HandlerThread("Throughput");
            this.thread.start();
        }

        // set intermediate last location
        if (location != null) {
            // The copy keeps later changes by the caller from reaching the stored value; a null
            // location leaves the previous one in place.
            this.lastLocation = new Location(location);
        }

        // run job
        new Handler(this.thread.getLooper()).post(new TaskRunner(28, this, pState));
    }

    @Override
    public void reset(){
        // Quitting drops work still queued on the thread, and nulling the field makes the next
        // startCollecting build a new thread.
        if(this.thread != null) {
            this.thread.quit();
            this.thread = null;
        }
        // stopMeasurement runs first. The flag and both event collections are then changed while
        // holding the registry's monitor, so code synchronizing on the same instance sees them
        // change together.
        EventRegistry.getInstance().stopMeasurement();
        EventRegistry registry = EventRegistry.getInstance();
        synchronized (registry) {
            registry.measuring = false;
            registry.pendingEvents.clear();
            registry.handledEvents.clear();
        }
    }

    @Override
    public boolean isEnabled() {
        // True only when at least one of the six sample maps has any level entry and a location is
        // known. A level mapped to an empty histogram still counts here, although fillJson writes
        // nothing for it.
        return
                (!this.downloadSamples.isEmpty() ||
                !this.uploadSamples.isEmpty() ||
                !this.downloadDetailedSamples.isEmpty() ||
                !this.uploadDetailedSamples.isEmpty() ||
                !this.downloadSampleArrays.isEmpty() ||
                !this.uploadSampleArrays.isEmpty())
                &&
                this.lastLocation != null;
    }

    @Override
    public String getName() {
        return "Throughput";
    }

    @Override
    public void finish() {
        // New maps replace the old ones instead of clearing them, so a map still referenced
        // elsewhere, including through the buffer fields, keeps its contents.
        this.downloadBuffer = new HashMap<>();
        this.uploadBuffer = new HashMap<>();
        this.downloadSamples = new HashMap<>();
        this.uploadSamples = new HashMap<>();

        this.downloadDetailBuffer = new HashMap<>();
        this.uploadDetailBuffer = new HashMap<>();
        this.downloadDetailedSamples = new HashMap<>();
        this.uploadDetailedSamples = new HashMap<>();
        this.subId = 0;
        this.downloadSampleArrays = new HashMap<>();
        this.uploadSampleArrays = new HashMap<>();
        // Same reset value that fillJson leaves behind after writing.
        this.startTime = -1;
    }
    @Override
    public void fillJson(JSONObject jobjResult) {
        // An early return here also skips stopMeasurement and the startTime reset at the end.
        if (!this.isEnabled()) {
            EDebug.l("ThroughputModule::getJsonResult: INVALID result");
            return;
        }
        System.currentTimeMillis();

        try{


            JSONObject jobjSubId;
            // An existing subId_<n> object is reused, so values from several writers of the same
            // result merge under one key; with subId 0, everything goes under "subId_0".
            if (!jobjResult.has("subId_" + this.subId)){
                jobjSubId = new JSONObject();
                jobjResult.put("subId_" + this.subId ,jobjSubId);
            }
            else{
                jobjSubId = (JSONObject)jobjResult.get("subId_" + this.subId);
            }

            // Each level becomes a DL_<level> object whose keys are the throughput values as
            // strings; for example, level "3" holding {1200=4} gives "DL_3":{"1200":4}.
            for(String level : this.downloadSamples.keySet()) {
                this.downloadBuffer = this.downloadSamples.get(level);
                if (!this.downloadBuffer.isEmpty()) {
                    JSONObject jobjTmp = new JSONObject();
                    for (Integer throughput : this.downloadBuffer.keySet()) {
                        jobjTmp.put(String.valueOf(throughput), this.downloadBuffer.get(throughput));
                    }
                    // Together with the isEmpty test above, this leaves empty levels out of the
                    // output entirely.
                    if(jobjTmp.length() > 0 )
                    jobjSubId.put("DL" + "_" + level, jobjTmp);
                }
            }

            for(String level : this.uploadSamples.keySet()) {
                this.uploadBuffer = this.uploadSamples.get(level);
                if (!this.uploadBuffer.isEmpty()) {
                    JSONObject jobjTmp = new JSONObject();
                    for (Integer throughput : this.uploadBuffer.keySet()) {
                        jobjTmp.put(String.valueOf(throughput), this.uploadBuffer.get(throughput));
                    }
                    if(jobjTmp.length() > 0 )
                        jobjSubId.put("UL" + "_" + level, jobjTmp);

                }
            }

            // Detailed histograms are collected in one nested object, which is added to the subId
            // object only if at least one level produced output.
            JSONObject jobjDetail = new JSONObject();
            for (String level : this.downloadDetailedSamples.keySet()) {
                this.downloadDetailBuffer = this.downloadDetailedSamples.get(level);
                if (!this.downloadDetailBuffer.isEmpty()) {
                    JSONObject dCq = new JSONObject();
                    for (Integer throughput: this.downloadDetailBuffer.keySet()) {
                        dCq.put(String.valueOf(throughput), this.downloadDetailBuffer.get(throughput));
                    }
                    if(dCq.length()>0)
                    jobjDetail.put("DL" + "_" + level, dCq);
                }
            }

            for (String level : this.uploadDetailedSamples.keySet()) {
                this.uploadDetailBuffer = this.uploadDetailedSamples.get(level);
                if (!this.uploadDetailBuffer.isEmpty()) {
                    JSONObject dCq = new JSONObject();
                    for (Integer throughput : this.uploadDetailBuffer.keySet()) {
                        dCq.put(String.valueOf(throughput), this.uploadDetailBuffer.get(throughput));
                    }
                    if(dCq.length()>0)
                    jobjDetail.put("UL" + "_" + level, dCq);
                }
            }
            if(jobjDetail.length()>0){
                jobjSubId.put("DetailedSamples",jobjDetail);
            }

            JSONObject jobjArrays = new JSONObject();
            for (String level : this.downloadSampleArrays.keySet()) {
                // Each list becomes a JSON array in its stored order; levels whose array comes out
                // empty are skipped.
                JSONArray arr = new JSONArray(this.downloadSampleArrays.get(level));
                if(arr.length()>0)
                jobjArrays.put("DL" + "_" + level, arr);
            }

            for (String level : this.uploadSampleArrays.keySet()) {
                JSONArray arr = new JSONArray(this.uploadSampleArrays.get(level));
                if(arr.length()>0)
                jobjArrays.put("UL" + "_" + level, arr);
            }
            if(jobjArrays.length()>0)
                jobjSubId.put("DetailedSamplesArrays",jobjArrays);

        }
        catch(Exception e){
            // A JSON failure stops writing the remaining sections and is only logged. Sections
            // already put into jobjResult stay there, and the steps after the catch still run.
            EDebug.l(e);
        }

        // notify EventRegistry about finished measurement
        EventRegistry.getInstance().stopMeasurement();
        // Reset after every call that passed the enabled check, whether writing succeeded or not.
        this.startTime = -1;
    }
}

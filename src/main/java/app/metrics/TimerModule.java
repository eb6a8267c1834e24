/*
 * Passive module that records a collecting time, reports it as TotalCollectingTime and adds it to
 * a persisted counter. startCollecting runs a task on a dedicated handler thread. isEnabled needs
 * a positive time and a known location, and finish zeroes the time, which turns output off until a
 * new time is recorded.
 */
package app.metrics;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import app.tasks.TaskRunnable;
import com.bradania.android.sdk.Models.Passive.PState;
import com.bradania.android.sdk.Public.EDebug;
import passive.measure.CounterStore;
import passive.measure.PassiveModule;

import org.json.JSONObject;

public final class TimerModule implements PassiveModule{

    public Context context;
    public Location lastLocation;
    public int collectingTime;
    public volatile long startTime;

    public HandlerThread thread;

    @Override
    public void startCollecting(Location location, final PState... pState) {
        // (re)start the main Timer thread
        if ((this.thread == null) || (this.thread.getState() == Thread.State.TERMINATED)) {
            // A missing or terminated thread is replaced, because a quit HandlerThread cannot be
            // started again.
            this.thread = new HandlerThread("Timer");
            this.thread.start();
        }

        // set intermediate last location
        if (location != null) {
            this.lastLocation = new Location(location);
        }

        // run job
        new Handler(this.thread.getLooper()).post(new TaskRunnable(this, 18));
    }

    @Override
    public void reset(){
        if(this.thread != null) {
            this.thread.quit();
            this.thread = null;
        }
    }

    @Override
    public boolean isEnabled() {
        // A zero or negative time, or no location yet, stops fillJson from writing or touching the
        // counter.
        return this.collectingTime>0 &&
                this.lastLocation != null;
    }

    @Override
    public String getName() {
        return "Timer";
    }

    @Override
    public void finish() {
        // With collectingTime at zero isEnabled is false, so fillJson adds nothing more to the
        // counter until a new time is set.
        this.collectingTime=0;
        this.startTime = -1;
    }

    @Override
    public void fillJson(JSONObject jobjResult) {
        if (!this.isEnabled()) {
            EDebug.l("TimerModule::getJsonResult: INVALID result");
            return;
        }
        System.currentTimeMillis();

        try{
            // Always true here, since isEnabled has already required a positive time.
            if(this.collectingTime != 0) {
                jobjResult.put("TotalCollectingTime",this.collectingTime);

                // add the collecting time to the stored counter
                CounterStore counterStore = CounterStore.getInstance();
                Context context = this.context;
                int collectingTime = this.collectingTime;
                JSONObject counters = counterStore.readCounters(context);
                long counter;
                // A missing or non-numeric counter is logged and treated as 0. For example, a
                // stored 100 plus a collecting time of 30 becomes 130, and with no stored value
                // the result is 30.
                try {
                    counter = counters.getLong("counter");
                } catch (Exception e) {
                    EDebug.l(e);
                    counter = 0L;
                }
                long updatedCounter = counter + collectingTime;
                try {
                    counters.put("counter", updatedCounter);
                } catch (Exception e) {
                    EDebug.l(e);
                }
                counterStore.saveCounters(context, counters);
                counterStore.updateCounters(context, counters);
            }
        }
        catch(Exception e){
            EDebug.l(e);
        }
        // Reset even when writing failed, but not on calls that returned at the enabled check.
        this.startTime = -1;
    }
}

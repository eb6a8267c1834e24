package speedtest;

import android.content.Context;

import com.bradania.android.sdk.Public.Model.Location;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;

/**
 * Starts internet speed tests for the public API: each start builds a SpeedTestRunner for the
 * given server (null: the fastest of the fetched list) and runs it on its own thread.
 */
public final class SpeedTestStarter {
    public static SpeedTestRunner currentRunner;
    public static SpeedTestListener listener;

    private SpeedTestStarter() {
    }

    /** Null options keep the runner's defaults. */
    public static void start(Context context, Server server, SpeedTestOptions options) {
        SpeedTestRunner runner = new SpeedTestRunner(server);
        if (options != null) {
            runner.options = options;
        }
        runner.listener = listener;
        currentRunner = runner;
        runner.startAsync(context);
    }

    /** The coordinates replace the device location in the server-list request. */
    public static void startWithLocation(Context context, String latitude, String longitude, SpeedTestOptions options) {
        Location.customLatitude = latitude;
        Location.customLongitude = longitude;
        start(context, null, options);
    }
}

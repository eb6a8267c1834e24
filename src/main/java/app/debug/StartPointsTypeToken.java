package app.debug;

import com.bradania.android.sdk.Models.SimpleLocation;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The Gson type of the grid start points: job id to the location where the job's grid started.
 */
public final class StartPointsTypeToken extends TypeToken<HashMap<String, SimpleLocation>> {
}

package app.debug;

import com.bradania.android.sdk.Public.Model.ServerInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The Gson type of the cached server list. Used through getType(); prefs is stored but not read
 * here.
 */
public final class ServerListTypeToken extends TypeToken<List<ServerInfo>> {
    public final Object prefs;

    public ServerListTypeToken(Object prefs) {
        super();
        this.prefs = prefs;
    }
}

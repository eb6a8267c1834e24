package app.debug;

import com.google.gson.reflect.TypeToken;

/**
 * Used through getType() for Gson; prefs is stored but not read here.
 */
public final class ServerListTypeToken extends TypeToken {
    public final Object prefs;

    public ServerListTypeToken(Object prefs) {
        super();
        this.prefs = prefs;
    }
}

/*
 * Builds a lookup from TileCacheBudget.Type ordinal to a case number: 1 for megabytes, 2 for
 * tiles, and 0 for any other constant. Each assignment is guarded by NoSuchFieldError, so a
 * missing enum constant leaves its slot at 0 instead of failing class initialization.
 */
package maps.sources;

import com.mapbox.maps.TileCacheBudget;

public abstract class TileCacheBudgetTypeMap {
    public static final int[] $SwitchMap$com$mapbox$maps$TileCacheBudget$Type;

    static {
        int[] ordinals = new int[TileCacheBudget.Type.values().length];
        try {
            ordinals[TileCacheBudget.Type.TILE_CACHE_BUDGET_IN_MEGABYTES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[TileCacheBudget.Type.TILE_CACHE_BUDGET_IN_TILES.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$mapbox$maps$TileCacheBudget$Type = ordinals;
    }
}

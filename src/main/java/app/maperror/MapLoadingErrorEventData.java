/*
 * Holds the details of one map loading error: a start time, an optional end time, an int type
 * code, a message, a source id and a tile id. All six fields are final and set once in the
 * constructor. equals compares all six, and hashCode mixes them in the same order with a factor of
 * 31, so equal objects hash alike. toString prints type through p_2.z rather than as a raw number.
 */
package app.maperror;

import ab.UrlBuilder;

import ce.ObjectUtils;

import com.mapbox.maps.mapbox_maps.p_2;

import speedtest.handlers.HashCodes;

import u0.CellScanResult;

/**
 * Information about a map loading error.
 */
public final class MapLoadingErrorEventData {

    public final long begin;

    /**
     * Boxed so it can be null; equals compares it null-aware, and hashCode counts null as 0.
     */
    public final Long end;

    public final int type;

    public final String message;

    public final String sourceId;

    public final d9.TileId tileId;

    public MapLoadingErrorEventData(long begin, Long end, int type, String message, String sourceId, d9.TileId tileId) {
        UrlBuilder.checkNotNull(type, "type");
        this.begin = begin;
        this.end = end;
        this.type = type;
        this.message = message;
        this.sourceId = sourceId;
        this.tileId = tileId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MapLoadingErrorEventData)) return false;
        final MapLoadingErrorEventData that = (MapLoadingErrorEventData) other;
        // begin is a primitive, so plain != is enough here; the nullable fields go through
        // ObjectUtils.areEqual.
        if (this.begin != that.begin) return false;
        if (!ObjectUtils.areEqual(this.end, that.end)) return false;
        if (this.type != that.type) return false;
        if (!ObjectUtils.areEqual(this.message, that.message)) return false;
        if (!ObjectUtils.areEqual(this.sourceId, that.sourceId)) return false;
        if (!ObjectUtils.areEqual(this.tileId, that.tileId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = Long.hashCode(this.begin);
        result = 31 * result + (this.end == null ? 0 : this.end.hashCode());
        result = 31 * result + CellScanResult.hashOf(this.type);
        result = HashCodes.combine(this.message, 31 * result, 31) + (this.sourceId == null ? 0 : this.sourceId.hashCode());
        result = 31 * result + (this.tileId == null ? 0 : this.tileId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MapLoadingErrorEventData(begin=" + begin + ", end=" + end + ", type=" + p_2.z(type) + ", message=" + message + ", sourceId=" + sourceId + ", tileId=" + tileId + ")";
    }
}

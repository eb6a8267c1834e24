/*
 * Base for a map style source identified by sourceId, whose properties live in a lazily built
 * HashMap of SourceProperty entries. toValue copies each property's key and value into a new map
 * and wraps it in a Mapbox Value. toString joins the same properties after a "[sourceId = ..."
 * prefix. styleManager is public and mutable and is not set here.
 */
package maps.sources;

import shared.UrlBuilder;

import com.mapbox.bindgen.Value;
import com.mapbox.maps.MapboxStyleManager;

import java.util.Collection;
import java.util.HashMap;

import properties.SourceProperty;

import lazy.Lazy;

import collections.CollectionJoiner;

import initializers.PropertiesInitializer;

import common.CommonBase;

import intrinsics.ObjectUtils;

import styles.MapSource;

public abstract class StyleSource implements MapSource {

    public final String sourceId;
    public final Lazy sourceProperties;
    public final Lazy sourceCache;
    public MapboxStyleManager styleManager;

    public StyleSource(String sourceId) {
        ObjectUtils.checkNotNullParameter(sourceId, "sourceId");
        this.sourceId = sourceId;
        // Both lazies are created here, but their contents are built only on the first getValue;
        // the property map's initializer is given this source.
        this.sourceProperties = CommonBase.createLazy(new PropertiesInitializer(this, 7));
        this.sourceCache = CommonBase.createLazy(CellInfoListener.INSTANCE);
    }

    public final Value toValue() {
        HashMap<String, Value> map = new HashMap<String, Value>();

        // Entries are copied in the HashMap's iteration order, so if two properties carry the same
        // key, whichever comes later overwrites the earlier one in the result.
        Iterable iterable = ((HashMap) this.sourceProperties.getValue()).values();
        ObjectUtils.checkNotNullExpressionValue(iterable, "sourceProperties.values");

        for (Object obj : iterable) {
            SourceProperty property = (SourceProperty) obj;
            map.put(property.key, property.value);
        }
        return new Value(map);
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder(
                new StringBuilder().append("[sourceId = ").append(this.sourceId).append(", ").toString());
        Collection collection = ((HashMap) this.sourceProperties.getValue()).values();
        ObjectUtils.checkNotNullExpressionValue(collection, "sourceProperties.values");
        // The null arguments leave the joiner's defaults in place, and each property is rendered
        // by PropertyFormatter before the joined text is appended to the prefix.
        return UrlBuilder.appendAndBuild(stringBuilder,
                CollectionJoiner.joinToString(collection, (CharSequence) null, (CharSequence) null, (CharSequence) null,
                        PropertyFormatter.INSTANCE, 31),
                "");
    }
}

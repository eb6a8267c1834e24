package app.compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import content.ContentInfoHelper;
import wrappers.ContentInfoWrapper;

/**
 * Wraps the platform ContentInfo.Builder, which exists only on API 31 and above; every setter
 * forwards through ContentInfoHelper.
 */
public final class ContentInfoBuilderImpl implements ContentInfoBuilder {

    public final ContentInfo.Builder builder;

    public ContentInfoBuilderImpl(ClipData clip, int source) {
        builder = ContentInfoHelper.createBuilder(clip, source);
    }

    @Override
    public final void setLinkUri(Uri linkUri) {
        ContentInfoHelper.setLinkUri(builder, linkUri);
    }

    @Override
    public final void setFlags(int flags) {
        ContentInfoHelper.setFlags(builder, flags);
    }

    @Override
    public final void setExtras(Bundle extras) {
        ContentInfoHelper.setExtras(builder, extras);
    }

    @Override
    public final HandoverStats build() {
        // The built ContentInfo is wrapped twice before being returned.
        return new HandoverStats(new ContentInfoWrapper(builder.build()));
    }
}

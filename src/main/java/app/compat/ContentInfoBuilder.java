package app.compat;

import android.net.Uri;
import android.os.Bundle;

/**
 * Collects link URI, flags and extras, then build() produces the result.
 */
public interface ContentInfoBuilder {
    void setLinkUri(Uri uri);

    void setFlags(int flags);

    void setExtras(Bundle extras);

    HandoverStats build();
}

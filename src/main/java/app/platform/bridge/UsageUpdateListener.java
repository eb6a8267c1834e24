/*
 * Completion callback for adding usage to a stored total; it ignores both arguments, so the
 * write's outcome is not acted on.
 */
package app.platform.bridge;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

public final class UsageUpdateListener implements DatabaseReference.CompletionListener {
    @Override
    public final void onComplete(DatabaseError error, DatabaseReference ref) {
    }
}

/*
 * Reads a user's UserCharge node once and encodes what it found as a status string for
 * BillingReporter.updateUsage, which computes and writes the new total.
 */
package app.platform.bridge;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Objects;

public final class UsageReadListener implements ValueEventListener {

    public final BillingReporter owner;
    public final StringBuilder builder;
    public final long usage;

    public UsageReadListener(BillingReporter owner, StringBuilder builder, long usage) {
        this.owner = owner;
        this.builder = builder;
        this.usage = usage;
    }

    @Override
    public final void onCancelled(DatabaseError error) {
        // On cancel, builder holds "cancel" and updateUsage is never called, so no usage is
        // written.
        builder.append("cancel");
    }

    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        if (snapshot.exists()) {
            builder.append("yes");
            // Only the device child adds to the string: a stored 1500 gives "yes-1500", an unset
            // value gives "yes-null", and no device child leaves plain "yes".
            for (DataSnapshot childSnapshot : snapshot.getChildren()) {
                if (Objects.equals(childSnapshot.getKey(), "device")) {
                    builder.append("-");
                    if (childSnapshot.child("android_usage").getValue() == null) {
                        builder.append("null");
                    } else {
                        builder.append(childSnapshot.child("android_usage").getValue());
                    }
                }
            }
            BillingReporter.updateUsage(owner, usage, builder.toString());
        } else {
            builder.append("no");
            BillingReporter.updateUsage(owner, usage, builder.toString());
        }
    }
}

/*
 * Runs one deferred action chosen by kind against target, with value as its input. Kind 0 only
 * casts target and calls getClass on it. Kind 1 turns value into calls on the object in target's
 * field b. Every other kind sends a "SystemChrome.systemUIChange" message built from one bit of
 * value.
 */
package app.http;

import java.util.Arrays;

import lc.q_2;

public final class FocusOrUiTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    /**
     * The arguments come in a different order from the fields: the first goes to target, the
     * second to value and the third to kind.
     */
    public FocusOrUiTask(Object focusManager, int focusType, int kind) {
        this.kind = kind;
        this.target = focusManager;
        this.value = focusType;
    }

    @Override
    public final void run() {
        int taskKind = kind;
        boolean shouldPause = true;

        switch (taskKind) {
            case 0:
                ((f.k_2)target).getClass();
                break;
            case 1: {
                p1.d_2 mgr = ((p1.b_2) target).b;
                int focusChange = value;

                mgr.getClass();
                // Values -3 and -2 go on to the block below, and -1 and 1 each make a fixed series
                // of calls on mgr. Any other value goes to p_2.t with the "AudioFocusManager" tag
                // and leaves mgr alone.
                if (focusChange != -3 && focusChange != -2) {
                    if (focusChange != -1) {
                        if (focusChange != 1) {
                            String msg = "Unknown focus change type: ";
                            String tag = "AudioFocusManager";
                            com.mapbox.maps.mapbox_maps.p_2.t(msg, focusChange, tag);
                        } else {
                            mgr.d(2);
                            mgr.b(1);
                        }
                    } else {
                        mgr.b(-1);
                        mgr.a();
                        mgr.d(1);
                    }
                    break;
                }

                // Only -3 reaches this test, and it keeps shouldPause only when mgr.d is non-null
                // with field a equal to 1; -2 always takes the b(0), d(3) branch.
                if (focusChange != -2) {
                    i1.g_2 attributes = mgr.d;
                    if (attributes == null || attributes.a != 1) {
                        shouldPause = false;
                    }
                }

                if (shouldPause) {
                    mgr.b(0);
                    mgr.d(3);
                } else {
                    mgr.d(4);
                }
                break;
            }
            default:
                io.flutter.plugin.platform.g_2 manager = ((io.flutter.plugin.platform.f_2) target).b;
                // Bit 4 of value picks the flag: value 6 sends [false], value 2 sends [true].
                if ((value & 4) == 0) {
                    ((q_2)manager.b.c).a("SystemChrome.systemUIChange", Arrays.asList(true), null);
                } else {
                    ((q_2)manager.b.c).a("SystemChrome.systemUIChange", Arrays.asList(false), null);
                }
                break;
        }
    }
}

/*
 * Plain holder for an enabled flag, a name, a value and a list of items.
 */
package app.probe;

import java.util.ArrayList;

public final class ProbeResult {
    public boolean enabled = false;
    public String name;
    public String value;
    public ArrayList items;
}

/*
 * Holds two flags for passive collection mode, both false by default, and prints them in a
 * PMMode{...} form.
 */
package passive.measure;

public final class PassiveMode {

  public boolean isAggressiveLocationRequest = false;
  public boolean reachMaxCollectionTime = false;

  @Override
  public final String toString() {
    return "PMMode{" +
            "isAggressiveLocationRequest=" + isAggressiveLocationRequest +
            ", reachMaxCollectionTime=" + reachMaxCollectionTime + "}";
  }
}

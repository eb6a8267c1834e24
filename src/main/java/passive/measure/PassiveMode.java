package passive.measure;

public final class PassiveMode {

  public boolean aggressiveLocationRequest = false;
  public boolean reachedMaxCollectionTime = false;

  @Override
  public final String toString() {
    return "PMMode{" +
            "isAggressiveLocationRequest=" + aggressiveLocationRequest +
            ", reachMaxCollectionTime=" + reachedMaxCollectionTime + "}";
  }
}

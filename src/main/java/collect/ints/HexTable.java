package collect.ints;

import java.util.Arrays;

// Maps ASCII characters to their digit value (0-9, then a-z / A-Z as 10-35), or -1 for any other character.
public abstract class HexTable {

  public static final byte[] hexValues;

  static {
    byte[] values = new byte[128];
    Arrays.fill(values, (byte) -1);

    for (int i = 0; i < 10; i++) {
      values[i + '0'] = (byte) i;
    }

    for (int i = 0; i < 26; i++) {
      values[i + 'A'] = (byte) (i + 10);
      values[i + 'a'] = (byte) (i + 10);
    }

    hexValues = values;
  }
}

/*
 * Defines a message holding an int count and a bitFlags word, known to the message runtime through
 * one shared default instance. The runtime reaches it only through zbb, which maps a 1-based
 * method number to a fresh Counters, an OutOfServiceStats built around the default, the default
 * itself, or a constant value.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class Counters extends zbuf implements zbvn {
   private static final Counters DEFAULT_INSTANCE = new Counters();
   private int bitFlags;
   private int count;

   // Registers the default instance with the message runtime.
   static {
      zbD(Counters.class, DEFAULT_INSTANCE);
   }

   public static Counters getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object zbb(int method, Object arg0, Object arg1) {
      // Subtracting 1 makes method 1 land on case 0 and method 4 on case 3, which returns a new
      // empty Counters; any number outside 1 to 6 returns null.
      switch (method - 1) {
         case 0: {
            return (byte)1;
         }
         case 1: {
            return null;
         }
         case 2: {
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", ""});
         }
         case 3: {
            return new Counters();
         }
         case 4: {
            return new OutOfServiceStats(getDefaultInstance());
         }
         case 5: {
            return DEFAULT_INSTANCE;
         }
         default: {
            return null;
         }
      }
   }
}

/*
 * Defines a message with a float score, three long fields named startTime, endTime and elapsed,
 * and a bitFlags word, registered with the message runtime through its default instance.
 * ScanSession passes Measurement.class to its own zbA call, and zbb here answers runtime requests
 * by a 1-based method number.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class Measurement extends zbuf implements zbvn {
   private static final Measurement DEFAULT_INSTANCE = new Measurement();
   private int bitFlags;
   private float score;
   private long startTime;
   private long endTime;
   private long elapsed;

   // Registers the default instance with the message runtime.
   static {
      zbD(Measurement.class, DEFAULT_INSTANCE);
   }

   public static Measurement getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object zbb(int method, Object arg0, Object arg1) {
      switch (method - 1) {
         case 0: {
            return (byte)1;
         }
         case 1: {
            return null;
         }
         case 2: {
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
         }
         case 3: {
            return new Measurement();
         }
         case 4: {
            // Passes the int 6 rather than an instance, as ItemList passes 4 and ScanSession
            // passes 5.
            return new OutOfServiceStats(6);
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

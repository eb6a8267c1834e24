/*
 * Defines a message with a long timestamp, a String text_, two lists named items_ and extras_, and
 * a bitFlags word. ItemList passes ScanSession.class to its zbA call, and this class in turn
 * passes Measurement.class to its own, which links the three types. zbb answers runtime requests
 * by a 1-based method number.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ScanSession extends zbuf implements zbvn {
   private static final ScanSession DEFAULT_INSTANCE = new ScanSession();
   private int bitFlags;
   private long timestamp;
   private String text_ = "";
   private zbun items_ = zby();
   private zbun extras_ = zby();

   // Registers the default instance with the message runtime.
   static {
      zbD(ScanSession.class, DEFAULT_INSTANCE);
   }

   public static ScanSession getDefaultInstance() {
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", Measurement.class, ""});
         }
         case 3: {
            return new ScanSession();
         }
         case 4: {
            // Passes the int 5 to OutOfServiceStats rather than an instance.
            return new OutOfServiceStats(5);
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

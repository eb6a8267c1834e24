/*
 * Defines a message with an int code, a nested Options and a bitFlags word, registered with the
 * message runtime through its default instance. zbb answers runtime requests by a 1-based method
 * number. Its zbA call passes ModeVerifier2.INSTANCE, which admits only 0 and 1, and its case 4
 * wraps the default in a MessageWrapper rather than an OutOfServiceStats.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ErrorReport extends zbuf implements zbvn {
   private static final ErrorReport DEFAULT_INSTANCE = new ErrorReport();
   private int bitFlags;
   private int code;
   private Options options;

   // Registers the default instance with the message runtime.
   static {
      zbD(ErrorReport.class, DEFAULT_INSTANCE);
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", ModeVerifier2.INSTANCE, ""});
         }
         case 3: {
            return new ErrorReport();
         }
         case 4: {
            return new MessageWrapper(DEFAULT_INSTANCE);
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

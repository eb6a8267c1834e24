/*
 * Defines a message with an int level_ defaulting to 1, an int limit_ defaulting to 5 and a
 * bitFlags word; ErrorReport holds one in its options field. zbb answers runtime requests by a
 * 1-based method number and passes LevelVerifier.INSTANCE, which admits 0 through 4, to zbA.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class Options extends zbuf implements zbvn {
   private static final Options DEFAULT_INSTANCE = new Options();
   private int bitFlags;
   private int level_ = 1;
   private int limit_ = 5;

   // Registers the default instance with the message runtime.
   static {
      zbD(Options.class, DEFAULT_INSTANCE);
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", LevelVerifier.INSTANCE, ""});
         }
         case 3: {
            return new Options();
         }
         case 4: {
            // Unlike ErrorReport, this builds an OutOfServiceStats around the default rather than
            // a MessageWrapper.
            return new OutOfServiceStats(DEFAULT_INSTANCE);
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

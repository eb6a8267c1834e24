/*
 * Accepts only 0 and 1, so 2 or -1 fails; ErrorReport and ModelConfig hand its single instance to
 * the message runtime.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class ModeVerifier2 implements zbuj {
   public static final ModeVerifier2 INSTANCE = new ModeVerifier2();

   @Override
   public final boolean zba(int number) {
      switch (number) {
         case 0:
         case 1:
            return true;
         default:
            return false;
      }
   }
}

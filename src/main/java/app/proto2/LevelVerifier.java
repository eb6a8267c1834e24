/*
 * Accepts exactly the numbers 0 through 4, so 4 passes while 5 or -1 fails; Options hands its
 * single instance to the message runtime.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuj;

public final class LevelVerifier implements zbuj {
   public static final LevelVerifier INSTANCE = new LevelVerifier();

   @Override
   public final boolean zba(int number) {
      switch (number) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            return true;
         default:
            return false;
      }
   }
}

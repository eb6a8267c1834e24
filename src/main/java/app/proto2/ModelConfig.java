/*
 * Defines a message with a boolean enabled, an int mode_ starting at 1 and a bitFlags word.
 * ModeVerifier2 is passed to zbA with it, and both newBuilder and zbb's case 4 go through
 * ResultBuilder. setDefaultMode writes straight into an instance's fields without going through
 * zbb.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ModelConfig extends zbuf implements zbvn {
   private static final ModelConfig DEFAULT_INSTANCE = new ModelConfig();
   private int bitFlags;
   private boolean enabled;
   private int mode_ = 1;

   // Registers the default instance with the message runtime.
   static {
      zbD(ModelConfig.class, DEFAULT_INSTANCE);
   }

   public static ResultBuilder newBuilder() {
      // Casts whatever zbq returns to ResultBuilder, so any other type would throw
      // ClassCastException here.
      return (ResultBuilder)DEFAULT_INSTANCE.zbq();
   }

   // Sets the mode to 1 and marks it as present.
   public static void setDefaultMode(ModelConfig config) {
      config.mode_ = 1;
      // The OR keeps every other bit: a bitFlags of 2 becomes 3, and a second call leaves it
      // unchanged.
      config.bitFlags = 1 | config.bitFlags;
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
            return new ModelConfig();
         }
         case 4: {
            return new ResultBuilder(DEFAULT_INSTANCE);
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

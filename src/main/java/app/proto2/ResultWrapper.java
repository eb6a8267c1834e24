/*
 * Defines a message holding one BlockMessage result and a bitFlags word, registered with the
 * message runtime through its default instance. zbb maps 1-based method numbers to results, and
 * its case 4 wraps the default in a MessageWrapper, as ErrorReport and Event do.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ResultWrapper extends zbuf implements zbvn {
   private static final ResultWrapper DEFAULT_INSTANCE = new ResultWrapper();
   private int bitFlags;
   /**
    * Starts null in every new instance, the default included, since nothing in this class assigns
    * it.
    */
   private BlockMessage result;

   // Registers the default instance with the message runtime.
   static {
      zbD(ResultWrapper.class, DEFAULT_INSTANCE);
   }

   public static ResultWrapper getDefaultInstance() {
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", ""});
         }
         case 3: {
            return new ResultWrapper();
         }
         case 4: {
            return new MessageWrapper(getDefaultInstance());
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

/*
 * Defines a message with an int kind_, an untyped body, a zbix meta and a bitFlags word,
 * registered with the message runtime by its default instance. zbb dispatches on a 1-based method
 * number; its zbA call also hands over zbbq.class and zbail.class, and case 4 wraps the default in
 * a MessageWrapper.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbail;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbbq;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbix;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class Event extends zbuf implements zbvn {
   private static final Event DEFAULT_INSTANCE = new Event();
   private int bitFlags;
   private int kind_ = 0;
   /**
    * Declared as Object, so it can hold a value of any type, and code reading it has to check or
    * cast that value itself.
    */
   private Object body;
   private zbix meta;

   // Registers the default instance with the message runtime.
   static {
      zbD(Event.class, DEFAULT_INSTANCE);
   }

   public static Event getDefaultInstance() {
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", zbbq.class, zbail.class});
         }
         case 3: {
            return new Event();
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

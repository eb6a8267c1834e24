/*
 * Defines a message whose only state is the entries_ list, registered with the message runtime
 * through its default instance. zbb's zbA call hands over ScanSession.class, tying ScanSession to
 * this message, and unlike the other messages in this package the class keeps no bitFlags field.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ItemList extends zbuf implements zbvn {
   private static final ItemList DEFAULT_INSTANCE = new ItemList();
   private zbun entries_ = zby();

   // Registers the default instance with the message runtime.
   static {
      zbD(ItemList.class, DEFAULT_INSTANCE);
   }

   public static ItemList getDefaultInstance() {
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
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", ScanSession.class});
         }
         case 3: {
            return new ItemList();
         }
         // Passes the int 4 to OutOfServiceStats instead of an instance, so it uses a different
         // constructor from the one Counters and Flag call.
         case 4: {
            return new OutOfServiceStats(4);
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

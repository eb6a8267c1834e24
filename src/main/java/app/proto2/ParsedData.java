/*
 * Defines a message with an untyped payload, a values list and a bitFlags word, registered with
 * the message runtime through its default instance. Unlike the other messages, its zbb keeps a
 * cached byte: method 1 reads memoizedIsInitialized, and any method number without its own case
 * writes it.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbadm;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class ParsedData extends zbuf implements zbvn {
   private static final ParsedData DEFAULT_INSTANCE = new ParsedData();
   private Object payload;
   private int bitFlags = 0;
   // Cached initialization state: 2 = not yet computed.
   private byte memoizedIsInitialized = 2;
   private zbun values = zby();

   // Registers the default instance with the message runtime.
   static {
      zbD(ParsedData.class, DEFAULT_INSTANCE);
   }

   public static ParsedData getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object zbb(int method, Object arg0, Object arg1) {
      switch (method - 1) {
         case 0: {
            return memoizedIsInitialized;
         }
         case 2: {
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", "", zbadm.class});
         }
         case 3: {
            return new ParsedData();
         }
         case 4: {
            return new OutOfServiceStats(getDefaultInstance());
         }
         case 5: {
            return DEFAULT_INSTANCE;
         }
         default: {
            // Reached for method 2 because there is no case 1, and also for numbers outside 1 to
            // 6. A null arg0 stores 0 and anything else stores 1, so a later method 1 returns that
            // value instead of 2.
            memoizedIsInitialized = arg0 == null ? (byte)0 : (byte)1;
            return null;
         }
      }
   }
}

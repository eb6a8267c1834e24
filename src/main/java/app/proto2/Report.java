/*
 * Defines a message with a zbgo header, two lists named points_ and labels_, and a bitFlags word,
 * registered with the message runtime through its default instance. zbb dispatches by a 1-based
 * method number; its zbA call passes zbjg.class and zbcw.class along with the other entries, and
 * case 4 wraps the default in an OutOfServiceStats.
 */
package app.proto2;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbcw;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbgo;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbjg;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbuf;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbun;
import com.google.android.gms.internal.mlkit_vision_text_bundled_common.zbvn;

public final class Report extends zbuf implements zbvn {
   private static final Report DEFAULT_INSTANCE = new Report();
   private int bitFlags;
   private zbgo header;
   private zbun points_ = zby();
   private zbun labels_ = zby();

   // Registers the default instance with the message runtime.
   static {
      zbD(Report.class, DEFAULT_INSTANCE);
   }

   public static Report getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   @Override
   public final Object zbb(int method, Object arg0, Object arg1) {
      // Method 3 lands on case 2 and calls zbA, while method 0 or 7 falls to default and returns
      // null.
      switch (method - 1) {
         case 0: {
            return (byte)1;
         }
         case 1: {
            return null;
         }
         case 2: {
            return zbA(DEFAULT_INSTANCE, "", new Object[]{"", "", "", zbjg.class, "", zbcw.class});
         }
         case 3: {
            return new Report();
         }
         case 4: {
            return new OutOfServiceStats(getDefaultInstance());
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

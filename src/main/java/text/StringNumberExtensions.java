package text;

import kotlin.text.StringsKt;

/**
 * kotlin-stdlib String-to-number conversions that StringUtils calls, done by kotlin.text.StringsKt.
 */
public class StringNumberExtensions {

   public static Integer toIntOrNull(String $receiver) {
      return StringsKt.toIntOrNull($receiver);
   }

   public static Long toLongOrNull(String $receiver) {
      return StringsKt.toLongOrNull($receiver);
   }
}

package text;

import java.util.List;

import kotlin.text.StringsKt;

/**
 * Superclass of StringUtils: the kotlin-stdlib String/CharSequence extensions it calls, done by
 * kotlin.text.StringsKt.
 */
public class StringExtensions {

   public static List chunked(CharSequence $receiver, int size) {
      return StringsKt.chunked($receiver, size);
   }

   public static Character firstOrNull(CharSequence $receiver) {
      return StringsKt.firstOrNull($receiver);
   }

   public static String take(String $receiver, int n) {
      return StringsKt.take($receiver, n);
   }
}

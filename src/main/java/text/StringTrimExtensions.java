package text;

import kotlin.text.StringsKt;

/**
 * kotlin-stdlib String.trim and substringBeforeLast as StringUtils calls them, done by
 * kotlin.text.StringsKt.
 */
public class StringTrimExtensions {

   /** Kotlin's String.trim(): drops leading and trailing chars that are whitespace to Kotlin. */
   public static String trim(String $receiver) {
      return StringsKt.trim((CharSequence) $receiver).toString();
   }

   /**
    * $default form of substringBeforeLast(delimiter, missingDelimiterValue = this): mask bit 1 set
    * means missingDelimiterValue takes its default, the receiver; else the last argument is used.
    */
   public static String substringBeforeLast(String $receiver, String delimiter, int mask, Object missingDelimiterValue) {
      String missing = (mask & 2) != 0 ? $receiver : (String) missingDelimiterValue;
      return StringsKt.substringBeforeLast($receiver, delimiter, missing);
   }
}

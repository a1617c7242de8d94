package text;

import kotlin.text.StringsKt;

/**
 * kotlin-stdlib String extensions (StringsJVM.kt) that StringUtils calls, done by
 * kotlin.text.StringsKt. The methods ending in (int mask, Object) are the $default forms: bit i of
 * the mask set means the i-th parameter after the receiver takes its Kotlin default; the Object is
 * unused.
 */
public class StringJvmExtensions {

   /**
    * Whether other occurs in the receiver at thisOffset, i.e. startsWith(other, thisOffset,
    * ignoreCase = false).
    */
   public static boolean regionMatches(String $receiver, String other, int thisOffset, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.startsWith($receiver, other, thisOffset, ignoreCase);
   }

   /** Whether other occurs in the receiver at thisOffset. */
   public static boolean regionMatches(String $receiver, String other, int thisOffset, boolean ignoreCase) {
      return StringsKt.startsWith($receiver, other, thisOffset, ignoreCase);
   }

   /** regionMatches(thisOffset, other, otherOffset, length, ignoreCase = false). */
   public static boolean regionMatches(String $receiver, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 16) != 0) ignoreCase = false;
      return StringsKt.regionMatches($receiver, thisOffset, other, otherOffset, length, ignoreCase);
   }

   /** endsWith(suffix, ignoreCase = false). */
   public static boolean endsWith(String $receiver, String suffix, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      return StringsKt.endsWith($receiver, suffix, ignoreCase);
   }

   public static boolean endsWith(String $receiver, String suffix, boolean ignoreCase) {
      return StringsKt.endsWith($receiver, suffix, ignoreCase);
   }

   /** startsWith(prefix, ignoreCase = false). */
   public static boolean startsWith(String $receiver, String prefix, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      return StringsKt.startsWith($receiver, prefix, ignoreCase);
   }

   public static boolean startsWith(String $receiver, String prefix, boolean ignoreCase) {
      return StringsKt.startsWith($receiver, prefix, ignoreCase);
   }

   /** replace(oldChar, newChar, ignoreCase = false). */
   public static String replace(String $receiver, char oldChar, char newChar, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.replace($receiver, oldChar, newChar, ignoreCase);
   }

   /** replace(oldValue, newValue, ignoreCase = false). */
   public static String replace(String $receiver, String oldValue, String newValue, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.replace($receiver, oldValue, newValue, ignoreCase);
   }

   /** The whole array as a String. */
   public static String charArrayToString(char[] array) {
      return StringsKt.concatToString(array);
   }

   /** length chars of the array from offset, as a String. */
   public static String charsToString(char[] $receiver, int offset, int length) {
      return StringsKt.concatToString($receiver, offset, offset + length);
   }

   public static boolean isBlank(CharSequence $receiver) {
      return StringsKt.isBlank($receiver);
   }

   /** The last n chars, as a String. */
   public static String takeLast(CharSequence $receiver, int n) {
      return StringsKt.takeLast($receiver, n).toString();
   }
}

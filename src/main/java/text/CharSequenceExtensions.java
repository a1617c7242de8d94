package text;

import java.util.List;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

/**
 * kotlin-stdlib CharSequence/String extensions (Strings.kt) that StringUtils calls, done by
 * kotlin.text.StringsKt. The methods ending in (int mask, Object) are the $default forms: bit i of
 * the mask set means the i-th parameter after the receiver takes its Kotlin default; the Object is
 * unused.
 */
public class CharSequenceExtensions {

   /** indexOf(string, startIndex = 0, ignoreCase = false). */
   public static int indexOf(CharSequence $receiver, String other, int startIndex, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) startIndex = 0;
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.indexOf($receiver, other, startIndex, ignoreCase);
   }

   /** indexOf(char, startIndex = 0, ignoreCase = false). */
   public static int indexOf(CharSequence $receiver, char ch, int startIndex, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) startIndex = 0;
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.indexOf($receiver, ch, startIndex, ignoreCase);
   }

   /** lastIndexOf(string, startIndex = lastIndex, ignoreCase = false). */
   public static int lastIndexOf(CharSequence $receiver, String other, int startIndex, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) startIndex = StringsKt.getLastIndex($receiver);
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.lastIndexOf($receiver, other, startIndex, ignoreCase);
   }

   /** lastIndexOf(char, startIndex = lastIndex, ignoreCase = false). */
   public static int lastIndexOf(CharSequence $receiver, char ch, int startIndex, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) startIndex = StringsKt.getLastIndex($receiver);
      if ((mask & 4) != 0) ignoreCase = false;
      return StringsKt.lastIndexOf($receiver, ch, startIndex, ignoreCase);
   }

   public static String removeSuffix(String $receiver, CharSequence suffix) {
      return StringsKt.removeSuffix($receiver, suffix);
   }

   public static String removePrefix(String $receiver, CharSequence prefix) {
      return StringsKt.removePrefix($receiver, prefix);
   }

   /** split(vararg delimiters: Char, ignoreCase = false, limit = 0). */
   public static List splitByChars(CharSequence $receiver, char[] delimiters, boolean ignoreCase, int limit, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      if ((mask & 4) != 0) limit = 0;
      return StringsKt.split($receiver, delimiters, ignoreCase, limit);
   }

   /** split(vararg delimiters: String, ignoreCase = false, limit = 0). */
   public static List splitByStrings(CharSequence $receiver, String[] delimiters, boolean ignoreCase, int limit, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      if ((mask & 4) != 0) limit = 0;
      return StringsKt.split($receiver, delimiters, ignoreCase, limit);
   }

   /** Kotlin's removeRange(range) on the chars, as a String. */
   public static String removeRange(CharSequence $receiver, IntRange range) {
      return StringsKt.removeRange($receiver, range).toString();
   }

   /**
    * replace(oldValue, newValue) with no ignoreCase argument, so it matches case-sensitively (the
    * Kotlin default); neither value has a default, so the mask changes nothing.
    */
   public static String replace(String $receiver, String oldValue, String newValue, int mask, Object unused) {
      return StringsKt.replace($receiver, oldValue, newValue, false);
   }

   public static String substringBefore(String $receiver, char delimiter, String missingDelimiterValue) {
      return StringsKt.substringBefore($receiver, delimiter, missingDelimiterValue);
   }

   /** substringBefore(delimiter, missingDelimiterValue = this). */
   public static String substringBefore(String $receiver, char delimiter, String missingDelimiterValue, int mask, Object unused) {
      if ((mask & 2) != 0) missingDelimiterValue = $receiver;
      return StringsKt.substringBefore($receiver, delimiter, missingDelimiterValue);
   }

   /** substringAfter(delimiter, missingDelimiterValue = this). */
   public static String substringAfter(String $receiver, char delimiter, String missingDelimiterValue, int mask, Object unused) {
      if ((mask & 2) != 0) missingDelimiterValue = $receiver;
      return StringsKt.substringAfter($receiver, delimiter, missingDelimiterValue);
   }

   /** substringAfter(delimiter, missingDelimiterValue = this). */
   public static String substringAfter(String $receiver, String delimiter, String missingDelimiterValue, int mask, Object unused) {
      if ((mask & 2) != 0) missingDelimiterValue = $receiver;
      return StringsKt.substringAfter($receiver, delimiter, missingDelimiterValue);
   }

   public static CharSequence trimStart(CharSequence $receiver) {
      return StringsKt.trimStart($receiver);
   }

   /** contains(other, ignoreCase = false). */
   public static boolean contains(CharSequence $receiver, CharSequence other, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      return StringsKt.contains($receiver, other, ignoreCase);
   }

   /** contains(char, ignoreCase = false). */
   public static boolean contains(CharSequence $receiver, char ch, boolean ignoreCase, int mask, Object unused) {
      if ((mask & 2) != 0) ignoreCase = false;
      return StringsKt.contains($receiver, ch, ignoreCase);
   }

   public static int lastIndex(CharSequence $receiver) {
      return StringsKt.getLastIndex($receiver);
   }
}

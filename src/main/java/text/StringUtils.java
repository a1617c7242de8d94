/*
 * Collects string, character-sequence, appendable and string-builder helpers behind one static
 * class so callers need a single import. Every method forwards its arguments unchanged, in the
 * same order, to one of several extension classes and returns that result, adding no checks or
 * conversions of its own. Overloads with extra int and Object parameters such as repl, first and
 * last pass those through as given.
 */
package text;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.ranges.IntRange;

public final class StringUtils extends StringExtensions {

   /**
    * Forwards to AppendableExtensions, letting a checked IOException from the appendable reach the
    * caller; transform is a Kotlin Function1 handed over unchanged.
    */
   public static void appendElement(Appendable $receiver, Object element, Function1 transform) throws IOException {
      AppendableExtensions.appendElement($receiver, element, transform);
   }

   /**
    * Six-argument overload; it and the four-argument one below both reach StringJvmExtensions,
    * differing only in the parameters supplied.
    */
   public static boolean regionMatches(String $receiver, String other, int thisOffset, boolean ignoreCase, int otherOffset, Object repl) {
      return StringJvmExtensions.regionMatches($receiver, other, thisOffset, ignoreCase, otherOffset, repl);
   }

   /**
    * Substring search delegated to CharSequenceExtensions; the char-search overload further down
    * goes to the same class.
    */
   public static int indexOf(CharSequence $receiver, String other, int startIndex, boolean ignoreCase, int last, Object repl) {
      return CharSequenceExtensions.indexOf($receiver, other, startIndex, ignoreCase, last, repl);
   }

   /**
    * Suffix and prefix removal both delegate to CharSequenceExtensions with the receiver and the
    * given sequence.
    */
   public static String removeSuffix(String $receiver, CharSequence suffix) {
      return CharSequenceExtensions.removeSuffix($receiver, suffix);
   }

   public static String removePrefix(String $receiver, CharSequence prefix) {
      return CharSequenceExtensions.removePrefix($receiver, prefix);
   }

   /**
    * The two split methods differ only in delimiter type, char array versus string array, and both
    * return a raw List.
    */
   public static List splitByChars(CharSequence $receiver, char[] delimiters, boolean ignoreCase, int limit, int first, Object repl) {
      return CharSequenceExtensions.splitByChars($receiver, delimiters, ignoreCase, limit, first, repl);
   }

   public static List splitByStrings(CharSequence $receiver, String[] delimiters, boolean ignoreCase, int limit, int first, Object repl) {
      return CharSequenceExtensions.splitByStrings($receiver, delimiters, ignoreCase, limit, first, repl);
   }

   /**
    * The range is a Kotlin IntRange passed through as is.
    */
   public static String removeRange(CharSequence $receiver, IntRange range) {
      return CharSequenceExtensions.removeRange($receiver, range);
   }

   /**
    * This overload takes an int before the Object and goes to CharSequenceExtensions, while the
    * two replace overloads at the end take a boolean and go to StringJvmExtensions.
    */
   public static String replace(String $receiver, String oldValue, String newValue, int repl, Object last) {
      return CharSequenceExtensions.replace($receiver, oldValue, newValue, repl, last);
   }

   /**
    * Three-argument form; the five-argument overload below adds repl and first and reaches the
    * same method name.
    */
   public static String substringBefore(String $receiver, char delimiter, String missingDelimiterValue) {
      return CharSequenceExtensions.substringBefore($receiver, delimiter, missingDelimiterValue);
   }

   public static String substringBefore(String $receiver, char delimiter, String missingDelimiterValue, int repl, Object first) {
      return CharSequenceExtensions.substringBefore($receiver, delimiter, missingDelimiterValue, repl, first);
   }

   /**
    * The two substringAfter overloads differ only in whether the delimiter is a char or a String.
    */
   public static String substringAfter(String $receiver, char delimiter, String missingDelimiterValue, int repl, Object first) {
      return CharSequenceExtensions.substringAfter($receiver, delimiter, missingDelimiterValue, repl, first);
   }

   public static String substringAfter(String $receiver, String delimiter, String missingDelimiterValue, int repl, Object first) {
      return CharSequenceExtensions.substringAfter($receiver, delimiter, missingDelimiterValue, repl, first);
   }

   public static CharSequence trimStart(CharSequence $receiver) {
      return CharSequenceExtensions.trimStart($receiver);
   }

   /**
    * Calls StringExtensions explicitly even though this class extends it, as take and firstOrNull
    * do.
    */
   public static List chunked(CharSequence $receiver, int size) {
      return StringExtensions.chunked($receiver, size);
   }

   public static Character firstOrNull(CharSequence $receiver) {
      return StringExtensions.firstOrNull($receiver);
   }

   public static String take(String $receiver, int n) {
      return StringExtensions.take($receiver, n);
   }

   /**
    * Five-argument endsWith; the three-argument form further down also goes to
    * StringJvmExtensions.
    */
   public static boolean endsWith(String $receiver, String suffix, boolean ignoreCase, int repl, Object first) {
      return StringJvmExtensions.endsWith($receiver, suffix, ignoreCase, repl, first);
   }

   /**
    * Unlike trimStart, which takes and returns a CharSequence, this works on String and goes to
    * StringTrimExtensions.
    */
   public static String trim(String $receiver) {
      return StringTrimExtensions.trim($receiver);
   }

   /**
    * This contains takes a CharSequence; the overload further down takes a single char, and both
    * forward to CharSequenceExtensions.
    */
   public static boolean contains(CharSequence $receiver, CharSequence other, boolean ignoreCase, int repl, Object first) {
      return CharSequenceExtensions.contains($receiver, other, ignoreCase, repl, first);
   }

   /**
    * Goes to StringTrimExtensions rather than to the class used by substringBefore.
    */
   public static String substringBeforeLast(String $receiver, String delimiter, int repl, Object missingDelimiterValue) {
      return StringTrimExtensions.substringBeforeLast($receiver, delimiter, repl, missingDelimiterValue);
   }

   public static StringBuilder reverse(StringBuilder $receiver) {
      return StringBuilderExtensions.reverse($receiver);
   }

   /**
    * Returns a boxed Integer, as toLongOrNull returns a Long, so a null result is possible.
    */
   public static Integer toIntOrNull(String $receiver) {
      return StringNumberExtensions.toIntOrNull($receiver);
   }

   public static Long toLongOrNull(String $receiver) {
      return StringNumberExtensions.toLongOrNull($receiver);
   }

   public static int lastIndex(CharSequence $receiver) {
      return CharSequenceExtensions.lastIndex($receiver);
   }

   /**
    * Two conversions from char arrays: the whole array here, a slice given by offset and length in
    * charsToString.
    */
   public static String charArrayToString(char[] array) {
      return StringJvmExtensions.charArrayToString(array);
   }

   public static String charsToString(char[] $receiver, int offset, int length) {
      return StringJvmExtensions.charsToString($receiver, offset, length);
   }

   public static boolean contains(CharSequence $receiver, char ch, boolean ignoreCase, int repl, Object last) {
      return CharSequenceExtensions.contains($receiver, ch, ignoreCase, repl, last);
   }

   /**
    * Overloads of startsWith, endsWith and regionMatches all forward to StringJvmExtensions with
    * their parameter lists as written.
    */
   public static boolean startsWith(String $receiver, String prefix, boolean ignoreCase, int offset, Object repl) {
      return StringJvmExtensions.startsWith($receiver, prefix, ignoreCase, offset, repl);
   }

   public static boolean regionMatches(String $receiver, String other, int thisOffset, boolean ignoreCase) {
      return StringJvmExtensions.regionMatches($receiver, other, thisOffset, ignoreCase);
   }

   public static boolean startsWith(String $receiver, String prefix, boolean ignoreCase) {
      return StringJvmExtensions.startsWith($receiver, prefix, ignoreCase);
   }

   public static boolean endsWith(String $receiver, String suffix, boolean ignoreCase) {
      return StringJvmExtensions.endsWith($receiver, suffix, ignoreCase);
   }

   public static boolean isBlank(CharSequence $receiver) {
      return StringJvmExtensions.isBlank($receiver);
   }

   public static int indexOf(CharSequence $receiver, char ch, int offset, boolean ignoreCase, int last, Object repl) {
      return CharSequenceExtensions.indexOf($receiver, ch, offset, ignoreCase, last, repl);
   }

   /**
    * Eight-argument form comparing length characters from thisOffset in the receiver with
    * otherOffset in other.
    */
   public static boolean regionMatches(String $receiver, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase, int repl, Object last) {
      return StringJvmExtensions.regionMatches($receiver, thisOffset, other, otherOffset, length, ignoreCase, repl, last);
   }

   /**
    * Both lastIndexOf overloads mirror the indexOf pair, one for a String and one for a char, with
    * startIndex passed as given.
    */
   public static int lastIndexOf(CharSequence $receiver, String other, int startIndex, boolean ignoreCase, int first, Object repl) {
      return CharSequenceExtensions.lastIndexOf($receiver, other, startIndex, ignoreCase, first, repl);
   }

   public static String takeLast(CharSequence $receiver, int n) {
      return StringJvmExtensions.takeLast($receiver, n);
   }

   public static int lastIndexOf(CharSequence $receiver, char ch, int startIndex, boolean ignoreCase, int last, Object repl) {
      return CharSequenceExtensions.lastIndexOf($receiver, ch, startIndex, ignoreCase, last, repl);
   }

   /**
    * Char and String replace differ only in the type of the old and new values.
    */
   public static String replace(String $receiver, char oldChar, char newChar, boolean ignoreCase, int last, Object repl) {
      return StringJvmExtensions.replace($receiver, oldChar, newChar, ignoreCase, last, repl);
   }

   public static String replace(String $receiver, String oldValue, String newValue, boolean ignoreCase, int last, Object repl) {
      return StringJvmExtensions.replace($receiver, oldValue, newValue, ignoreCase, last, repl);
   }
}

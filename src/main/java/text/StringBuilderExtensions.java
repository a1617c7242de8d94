package text;

/**
 * kotlin-stdlib StringBuilder extension that StringUtils calls. On the JVM Kotlin's
 * StringBuilder is java.lang.StringBuilder and its reverse() is the member itself (in place).
 */
public class StringBuilderExtensions {

   public static StringBuilder reverse(StringBuilder $receiver) {
      return $receiver.reverse();
   }
}

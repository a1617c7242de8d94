/*
 * Exposes two character helpers as static methods forwarding to CharJvmExtensions.
 */
package text;

public final class CharUtils extends CharExtensions {

   public static int getType(int $receiver) {
      return CharJvmExtensions.getType($receiver);
   }

   public static boolean isWhitespace(char $receiver) {
      return CharJvmExtensions.isWhitespace($receiver);
   }
}

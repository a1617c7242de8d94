package text;

import kotlin.text.CharsKt;

/**
 * kotlin-stdlib Char extensions (CharJVM) that CharUtils calls, done by kotlin.text.CharsKt.
 */
public class CharJvmExtensions {

   /**
    * The general category code of a character, as Character.getType gives it: Kotlin's
    * Char.category value for a char, Character.getType for a supplementary code point.
    */
   public static int getType(int $receiver) {
      if ($receiver < Character.MIN_VALUE || $receiver > Character.MAX_VALUE) {
         return Character.getType($receiver);
      }
      return CharsKt.getCategory((char) $receiver).getValue();
   }

   public static boolean isWhitespace(char $receiver) {
      return CharsKt.isWhitespace($receiver);
   }
}

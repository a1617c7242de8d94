package text;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * kotlin-stdlib Appendable extension that StringUtils calls, done by kotlin.text.StringsKt.
 */
public class AppendableExtensions {

   /**
    * Appends transform(element) if transform is given, else the element itself (a CharSequence or
    * Char as is, anything else by toString()).
    */
   @SuppressWarnings("unchecked")
   public static void appendElement(Appendable $receiver, Object element, Function1 transform) {
      StringsKt.appendElement($receiver, element, transform);
   }
}

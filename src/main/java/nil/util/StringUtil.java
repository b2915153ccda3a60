package nil.util;

import java.text.Normalizer;

public abstract class StringUtil {

   /**
    * Text without diacritics ("Žluťoučký" gives "Zlutoucky"); null gives "".
    */
   public static String normalize(String text) {
      if (text == null)
         return "";
      return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
   }
}

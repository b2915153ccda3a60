/*
 * Extracts phone-like runs from text: an optional plus, then at least nine digits, spaces, dots,
 * slashes, hyphens or parentheses. Matches are returned in order with spaces removed.
 */
package cz.solledor.mobile.itinerary.util

abstract class PhoneUtil {
    companion object {
        @JvmStatic
        fun gePhoneNumbers(text: String): ArrayList<String> {
            val phones = ArrayList<String>()
            val regex = "[+]?[()/0-9. -]{9,}".toRegex()
            val matcher = regex.findAll(text)
            for (matchResult in matcher) {
                if (!phones.add(matchResult.value.replace(" ", ""))) {
                    break
                }
            }
            return phones
        }
    }
}

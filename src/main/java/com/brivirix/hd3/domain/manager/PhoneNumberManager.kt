/*
 * Contract for turning a possibly null phone number into its normalized form.
 */
package com.brivirix.hd3.domain.manager

interface PhoneNumberManager {

    fun normalizeNumber(number: String?): String?
}

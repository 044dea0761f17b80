/*
 * Normalizes phone numbers by passing each one unchanged to Android's
 * PhoneNumberUtils.normalizeNumber and returning its result.
 */
package com.brivirix.hd3.api.ldap

import android.telephony.PhoneNumberUtils
import com.brivirix.hd3.domain.manager.PhoneNumberManager

class PhoneNumberManagerImpl : PhoneNumberManager {

    override fun normalizeNumber(number: String?): String? = PhoneNumberUtils.normalizeNumber(number)
}

/*
 * Groups the enums that classify contact phone numbers and email addresses.
 */
package com.brivirix.hd3.domain.model.contact

object DataContactField {

    enum class PhoneType { Home, Mobile, Other }

    enum class EmailType { Email1 }
}

package com.brivirix.hd3.domain.status.ldap

/** EXACTLY matches all digits of a number, LAST_SEVEN_DIGITS only its last seven. */
enum class NxLDAPMatchCase {
    EXACTLY,
    /**
     * Lets a differing prefix still match, e.g. "JKL 123-4567" for "555-123-4567".
     */
    LAST_SEVEN_DIGITS
}

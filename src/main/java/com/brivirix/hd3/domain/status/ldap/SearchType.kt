/*
 * Selects the attribute that a directory search matches, or switches to caller-written filter
 * text.
 */
package com.brivirix.hd3.domain.status.ldap

enum class SearchType {
    LDAP_SEARCH_LAST_NAME,
    LDAP_SEARCH_FIRST_NAME,
    LDAP_SEARCH_FULL_NAME,
    LDAP_SEARCH_USER_ID,
    LDAP_SEARCH_MAIL,
    LDAP_SEARCH_CUSTOM_SEARCH_FILTER
}

package com.brivirix.hd3.domain.entity

/**
 * A configured LDAP server. securityType: 0 plain, 1 LDAPS, 2 LDAPS without certificate check,
 * 3 StartTLS, 4 StartTLS without certificate check.
 */
data class LDAPServerConfigEntity(
        val serverAddress: String,
        val serverPort: Int,
        val securityType: Int,
        val bindDN: String?,
        val bindPassword: String?)

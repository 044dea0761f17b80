/*
 * Contract for reading an LDAP URL into bytes, either with the URL alone or with an explicit
 * server configuration.
 */
package com.brivirix.hd3.domain.manager

import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity

interface LDAPManager {

    fun downloadUrl(ldapURL: String, attributesStr: Array<String>?): ByteArray?

    fun downloadUrl(ldapURL: String, config: LDAPServerConfigEntity,
                    attributesStr: Array<String>?): ByteArray?
}

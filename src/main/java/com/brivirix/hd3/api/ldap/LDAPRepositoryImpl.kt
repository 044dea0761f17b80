/*
 * Supplies blank contact entities by building a new LDAPContactEntity, all fields at their
 * defaults, on each call.
 */
package com.brivirix.hd3.api.ldap

import com.brivirix.hd3.domain.entity.LDAPContactEntity
import com.brivirix.hd3.domain.repository.LDAPRepository

class LDAPRepositoryImpl : LDAPRepository {

    override fun createEmptyLDAPContact(): LDAPContactEntity = LDAPContactEntity()
}

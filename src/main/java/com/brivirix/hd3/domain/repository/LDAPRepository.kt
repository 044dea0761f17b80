/*
 * Contract for a factory of blank contact entities that an import fills in.
 */
package com.brivirix.hd3.domain.repository

import com.brivirix.hd3.domain.entity.LDAPContactEntity

interface LDAPRepository {

    fun createEmptyLDAPContact(): LDAPContactEntity
}

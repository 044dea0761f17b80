/*
 * Models the typed parts of a contact as a closed set of immutable data classes: structured name,
 * organization, phone number and email address. Each carries a storage id. Because they are data
 * classes, equality compares every property, id included.
 */
package com.brivirix.hd3.domain.model.contact

/** One field of a contact; id is -1 until the field is stored. */
sealed class ContactField {

    data class StructureName(
            val id: Long,
            val firstName: String?,
            val middleName: String?,
            val lastName: String?,
            val phoneticFirstName: String?,
            val phoneticMiddleName: String?,
            val phoneticLastName: String?,
            val prefix: String?,
            val suffix: String?,
            val displayName: String?) : ContactField()

    data class Organization(
            val id: Long,
            val company: String?,
            val jobTitle: String?,
            val department: String?,
            val jobDescription: String?,
            val officeLocation: String?) : ContactField()

    /**
     * The number is stored as text exactly as given, spacing included. An unstored field built
     * with id -1 therefore equals another only when its type, label and number also match.
     */
    data class PhoneNumber(
            val id: Long,
            val type: DataContactField.PhoneType,
            val label: String?,
            val number: String) : ContactField()

    /**
     * displayName may simply repeat the address. The directory import fills both with the same
     * mail value.
     */
    data class EmailAddress(
            val id: Long,
            val type: DataContactField.EmailType,
            val label: String?,
            val address: String,
            val displayName: String?) : ContactField()
}

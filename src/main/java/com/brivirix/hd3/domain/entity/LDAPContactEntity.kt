package com.brivirix.hd3.domain.entity

import com.brivirix.hd3.domain.model.contact.ContactField
import org.json.JSONArray
import org.json.JSONObject

/** A contact imported from a directory entry, saved to the given account and folder. */
class LDAPContactEntity {

    var structureName: ContactField.StructureName? = null
    var organization: ContactField.Organization? = null
    var defaultDisplayName: String? = null
    var phoneNumbers: List<ContactField.PhoneNumber> = emptyList()
    var emailAddresses: List<ContactField.EmailAddress> = emptyList()
    var pictureBytes: ByteArray? = null
    /**
     * Stays 0 until set; should match the length of pictureBytes, e.g. 3 for a three-byte picture.
     */
    var pictureSize: Int = 0
    /**
     * Account and mailbox keys stay 0 until the caller sets them.
     */
    var accountKey: Long = 0
    var mailBoxKey: Long = 0
    var updateId: Long = 0

    /** {"dn": ..., "messageId": ..., "attributes": [{name: [values]}, ...]} of the entry. */
    var rawJsonData: String? = null
        private set

    /**
     * Serialised at call time, so later changes to attributes do not show; a second call replaces
     * the first.
     */
    fun setRawJsonData(dn: String, messageId: Int, attributes: JSONArray) {
        rawJsonData = JSONObject()
                .put("dn", dn)
                .put("messageId", messageId)
                .put("attributes", attributes)
                .toString()
    }

    companion object {

        /** Takes a lower-cased attribute name; true for the attributes that hold the picture. */
        @JvmStatic
        fun isPhotoAttribute(lowercaseName: String): Boolean =
                lowercaseName == "jpegphoto" || lowercaseName == "photo"
    }
}

/*
 * Checks NxLDAPSearchContacts, which turns directory persons into LDAPContactEntity objects and
 * hands each one to a callback that collects it into a list. Ann has every mapped field and both
 * picture attributes. Bo has only a home phone and a photo. Cy has a mail address but no phone.
 * The tests cover field mapping, picture precedence, the raw JSON, and the keys copied onto each
 * contact. They also check that a caller's attribute set is widened with the phone attributes, and
 * the result codes for a missing server, an invalid base DN and a stopped server.
 */
package com.brivirix.hd3.api.ldap.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ldap.Directory;
import com.brivirix.hd3.api.ldap.LDAPRepositoryImpl;
import com.brivirix.hd3.api.ldap.PhoneNumberManagerImpl;
import com.brivirix.hd3.api.ldap.ServerInstance;
import com.brivirix.hd3.api.ldap.search.NxLDAPSearchContacts.SearchResult;
import com.brivirix.hd3.domain.entity.LDAPContactEntity;
import com.brivirix.hd3.domain.model.contact.ContactField;
import com.brivirix.hd3.domain.model.contact.DataContactField;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NxLDAPSearchContactsTest {
    private InMemoryDirectoryServer server;
    /**
     * The import callback fills this list, and importFrom clears it first so each import is
     * checked on its own.
     */
    private final List<LDAPContactEntity> contacts = new ArrayList<>();

    @Before
    public void startDirectory() throws Exception {
        server = Directory.start(
                Directory.person("ann", "cn: Ann Lee", "givenName: Ann", "sn: Lee", "o: Acme",
                        "telephoneNumber: 555 000 0001", "mobile: 555 000 0002",
                        "mail: ann@example.com", "jpegPhoto:: /9j/", "photo:: AQI="),
                Directory.person("bo", "cn: Bo Kim", "sn: Kim", "homePhone: 555 000 0003", "photo:: AQI="),
                Directory.person("cy", "cn: Cy Ng", "sn: Ng", "mail: cy@example.com"));
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    private SearchResult importFrom(final ServerInstance instance, final Set<String> attributes) {
        contacts.clear();
        // Keys 1, 2 and 3 are distinct, so the assertions can tell which one becomes the account
        // key, the mailbox key and the update id.
        return new NxLDAPSearchContacts(new LDAPRepositoryImpl(), new PhoneNumberManagerImpl(), instance,
                1L, 2L, 3L).executeToResultCallback(RuntimeEnvironment.getApplication(), attributes, contacts::add);
    }

    /**
     * Finds a collected contact by defaultDisplayName and fails the test when none has it.
     */
    private LDAPContactEntity contact(final String displayName) {
        for (LDAPContactEntity contact : contacts) {
            if (displayName.equals(contact.getDefaultDisplayName())) {
                return contact;
            }
        }
        throw new AssertionError("no contact " + displayName);
    }

    @Test
    public void importsEachEntryWithAPhoneAsAContact() throws Exception {
        final SearchResult result = importFrom(Directory.instance(server), new HashSet<>());
        assertEquals(SearchResult.Code.Success, result.resultCode);
        assertEquals("", result.resultMessage);
        // Cy has a mail address but no phone and is skipped, so only ann and bo count.
        assertEquals(2, result.count);
        assertEquals(2, contacts.size());

        // With givenName present, the display name is given name, comma, surname, as in Ann, Lee.
        // Bo has no givenName, so his is just Kim.
        final LDAPContactEntity ann = contact("Ann, Lee");
        assertEquals("Ann", ann.getStructureName().getFirstName());
        assertEquals("Lee", ann.getStructureName().getLastName());
        assertEquals("Acme", ann.getOrganization().getCompany());
        // telephoneNumber maps to Home and mobile to Mobile. Both are unstored (id -1), have no
        // label, and keep the directory's spacing.
        assertEquals(Arrays.asList(
                new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Home, null, "555 000 0001"),
                new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Mobile, null, "555 000 0002")),
                ann.getPhoneNumbers());
        assertEquals(Collections.singletonList(new ContactField.EmailAddress(-1L,
                DataContactField.EmailType.Email1, null, "ann@example.com", "ann@example.com")),
                ann.getEmailAddresses());
        // jpegPhoto comes before photo; photo serves when there is no jpegPhoto.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, ann.getPictureBytes());
        // pictureSize is the byte count of the chosen jpegPhoto value.
        assertEquals(3, ann.getPictureSize());
        // Bo has only photo, so its two bytes become the picture.
        assertArrayEquals(new byte[]{1, 2}, contact("Kim").getPictureBytes());

        final JSONObject raw = new JSONObject(ann.getRawJsonData());
        assertEquals("uid=ann," + Directory.BASE_DN, raw.getString("dn"));
        // Attribute names are stored lower-cased, each paired with its values as a JSON array.
        assertTrue(raw.getJSONArray("attributes").toString().contains("{\"telephonenumber\":[\"555 000 0001\"]}"));
        // Neither picture attribute appears in the raw JSON, by name or by value.
        assertFalse(raw.toString().contains("photo"));
        assertEquals(1L, ann.getAccountKey());
        assertEquals(2L, ann.getMailBoxKey());
        assertEquals(3L, ann.getUpdateId());
    }

    @Test
    public void aChosenAttributeSetGetsThePhoneAttributes() {
        // The set must be mutable because the import adds attribute names to it.
        final Set<String> attributes = new HashSet<>(Collections.singleton("sn"));
        assertEquals(SearchResult.Code.Success, importFrom(Directory.instance(server), attributes).resultCode);
        // All six phone attributes are added to the caller's set, so phones are still read when
        // only sn was asked for.
        assertTrue(attributes.containsAll(Arrays.asList("telephoneNumber", "homePhone", "mobile",
                "otherHomePhone", "otherMobile", "otherTelephone")));
        // givenName was not requested, so ann's display name is her surname alone.
        final LDAPContactEntity ann = contact("Lee");
        assertEquals(2, ann.getPhoneNumbers().size());
        // mail was not requested, so no email address comes back.
        assertEquals(0, ann.getEmailAddresses().size());
    }

    @Test
    public void reportsAMissingInvalidOrRefusingServer() {
        // A null instance is reported as Unavailable, with count -1 marking the failure.
        final SearchResult missing = importFrom(null, new HashSet<>());
        assertEquals(SearchResult.Code.Unavailable, missing.resultCode);
        assertEquals(-1, missing.count);

        // A base DN of not a DN fails validation and is reported as InvalidDNSyntax.
        final SearchResult invalid = importFrom(new ServerInstance(Directory.HOST, server.getListenPort(),
                null, null, "not a DN"), new HashSet<>());
        assertEquals(SearchResult.Code.InvalidDNSyntax, invalid.resultCode);
        assertEquals(-1, invalid.count);

        final ServerInstance instance = Directory.instance(server);
        // Stopping the directory makes the connection fail, which gives Failed, count -1 and no
        // contacts.
        server.shutDown(true);
        final SearchResult refused = importFrom(instance, new HashSet<>());
        assertEquals(SearchResult.Code.Failed, refused.resultCode);
        assertEquals(-1, refused.count);
        assertEquals(0, contacts.size());
    }
}

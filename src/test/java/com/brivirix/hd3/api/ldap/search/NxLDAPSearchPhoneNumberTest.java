/*
 * Checks the lookup of a caller's name from a phone number, using the Android normalizer under
 * Robolectric. The directory holds persons and organization entries, each pairing one number with
 * one naming case: displayName, cn, sn with givenName, givenName alone, and a stored number that
 * begins with keypad letters. The numbers are written with different separators than the stored
 * values, to show that formatting does not affect matching.
 */
package com.brivirix.hd3.api.ldap.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.api.ldap.Directory;
import com.brivirix.hd3.api.ldap.PhoneNumberManagerImpl;
import com.brivirix.hd3.domain.status.ldap.NxLDAPMatchCase;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxLDAPSearchPhoneNumberTest {
    private InMemoryDirectoryServer server;
    private NxLDAPSearchPhoneNumber callerId;

    /**
     * extensibleObject lets an organization entry carry person attributes such as sn, givenName
     * and homePhone.
     */
    private static String[] organization(final String o, final String... attributes) {
        // The four extra slots hold the DN, the two objectClass lines and the o value.
        final String[] entry = new String[attributes.length + 4];
        entry[0] = "dn: o=" + o + "," + Directory.BASE_DN;
        entry[1] = "objectClass: organization";
        entry[2] = "objectClass: extensibleObject";
        entry[3] = "o: " + o;
        System.arraycopy(attributes, 0, entry, 4, attributes.length);
        return entry;
    }

    @Before
    public void startDirectory() throws Exception {
        server = Directory.start(
                Directory.person("ann", "cn: Ann Lee", "sn: Lee", "givenName: Ann",
                        "displayName: Dr. Ann Lee", "telephoneNumber: 555 000 0001"),
                Directory.person("bo", "cn: Bo Kim", "sn: Kim", "givenName: Bo", "mobile: 555-000-0002"),
                organization("Three", "sn: Cho", "givenName: Di", "homePhone: 555 000 0003"),
                organization("Four", "givenName: Eve", "telephoneNumber: 555 000 0004"),
                Directory.person("fay", "cn: Fay Wu", "sn: Wu", "telephoneNumber: JKL 123-4567"));
        // Built after the directory starts, so the ServerInstance gets the real listen port.
        callerId = new NxLDAPSearchPhoneNumber(Directory.instance(server), new PhoneNumberManagerImpl());
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    @Test
    public void namesTheCallerByDisplayNameCnLastFirstOrOnePart() {
        // Ann has both displayName and cn, and displayName is the one returned.
        assertEquals("Dr. Ann Lee", callerId.execute(NxLDAPMatchCase.EXACTLY, "555-000-0001"));
        // Bo has no displayName, so cn gives the name.
        assertEquals("Bo Kim", callerId.execute(NxLDAPMatchCase.EXACTLY, "555 000 0002"));
        // Three has neither displayName nor cn, so sn and givenName are joined with a space,
        // surname first.
        assertEquals("Cho Di", callerId.execute(NxLDAPMatchCase.EXACTLY, "5550000003"));
        // Four has only givenName, so that part alone is returned.
        assertEquals("Eve", callerId.execute(NxLDAPMatchCase.EXACTLY, "555.000.0004"));
    }

    @Test
    public void exactlyMatchesAllDigitsAndTheOtherCaseTheLastSeven() {
        // The directory matches the digits of "JKL 123-4567" only; the keypad letters normalise to 555.
        assertNull(callerId.execute(NxLDAPMatchCase.EXACTLY, "555-123-4567"));
        // Only the last seven digits, 1234567, are compared, and the stored value shares them.
        assertEquals("Fay Wu", callerId.execute(NxLDAPMatchCase.LAST_SEVEN_DIGITS, "555-123-4567"));
    }

    @Test
    public void noMatchOrNullNumberGivesNull() {
        assertNull(callerId.execute(NxLDAPMatchCase.EXACTLY, "555-999-9999"));
        // A null number gives null, the same result as no match.
        assertNull(callerId.execute(NxLDAPMatchCase.EXACTLY, null));
    }
}

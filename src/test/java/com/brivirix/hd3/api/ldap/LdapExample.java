/*
 * Runs each public entry point of the LDAP layer, as a single test, against a two-person in-memory
 * directory, and prints results instead of asserting them. In turn it runs a wildcard search on
 * last name, imports all entries as contacts through a callback, looks up a caller by phone
 * number, and downloads one attribute through an LDAP URL. Every step targets the same server,
 * through one ServerInstance or its port. Robolectric supplies the Android application context and
 * PhoneNumberUtils that the import and the lookup use.
 */
package com.brivirix.hd3.api.ldap;

import com.brivirix.hd3.api.ldap.search.NxLDAPSearchContacts;
import com.brivirix.hd3.api.ldap.search.NxLDAPSearchPhoneNumber;
import com.brivirix.hd3.domain.status.ldap.NxLDAPMatchCase;
import com.brivirix.hd3.domain.status.ldap.SearchType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * The README's example, hosted by Robolectric and left out of the plain test run:
 * mvn -B -q test -Dtest=LdapExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LdapExample {

    @Test
    public void run() throws Exception {
        final InMemoryDirectoryServer server = Directory.start(
                Directory.person("jdoe", "cn: John Doe", "givenName: John", "sn: Doe",
                        "telephoneNumber: +1 555 123 4567", "mail: jdoe@example.com"),
                Directory.person("mroe", "cn: Mary Roe", "givenName: Mary", "sn: Roe",
                        "mobile: +1 555 765 4321", "mail: mroe@example.com"));
        final ServerInstance instance = Directory.instance(server);

        // D* is a wildcard on sn, which matches Doe and not Roe.
        final SearchServer search = new SearchServer(instance, "D*", SearchType.LDAP_SEARCH_LAST_NAME, true);
        search.run();
        System.out.println("Search sn=D*: " + search.getResultCode());
        for (SearchResultEntry entry : search.getResultEntry()) {
            System.out.println("  " + entry.getDN());
        }

        // Keys 1 and 2 become each contact's account and mailbox keys, and the current time its
        // update id. The callback prints each contact as the import produces it.
        final NxLDAPSearchContacts.SearchResult imported = new NxLDAPSearchContacts(
                new LDAPRepositoryImpl(), new PhoneNumberManagerImpl(), instance, 1L, 2L,
                System.currentTimeMillis()).executeToResultCallback(RuntimeEnvironment.getApplication(),
                new HashSet<String>(), contact -> System.out.println("  contact: "
                        + contact.getDefaultDisplayName() + " " + contact.getPhoneNumbers()));
        // count is the number of contacts imported, or -1 when the import failed.
        System.out.println("Contacts import: " + imported.resultCode + ", " + imported.count);

        // EXACTLY requires all digits to match. The lookup returns the caller's name, or null when
        // no entry matches.
        System.out.println("Caller ID for +1 (555) 765-4321: " + new NxLDAPSearchPhoneNumber(instance,
                new PhoneNumberManagerImpl()).execute(NxLDAPMatchCase.EXACTLY, "+1 (555) 765-4321"));

        // Base scope on jdoe's own DN returns just that entry's mail. The no-argument
        // getListenPort works because this directory has a single listener.
        final byte[] mail = new LDAPManagerImpl().downloadUrl("ldap://" + Directory.HOST + ":"
                + server.getListenPort() + "/uid=jdoe," + Directory.BASE_DN + "?mail?base", null);
        System.out.println("downloadUrl mail of jdoe: " + new String(mail, StandardCharsets.UTF_8));
        // Shuts down only after every step has used the server; true also closes any client
        // connection still open.
        server.shutDown(true);
    }
}

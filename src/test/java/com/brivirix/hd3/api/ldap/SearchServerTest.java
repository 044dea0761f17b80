/*
 * Checks how SearchServer builds filters, delivers entries and converts attribute values, using a
 * three-person directory. The run helper asserts success and returns the sorted uids of the
 * collected entries. The streaming test instead sets a listener and reads entries as they arrive.
 * Ann and lee swap the same two names between givenName and sn, so each name search shows which
 * attribute it used. Obrien's surname contains a parenthesis to test escaping, and ann's
 * three-byte jpegPhoto gives a binary value for getPemData.
 */
package com.brivirix.hd3.api.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.domain.status.ldap.SearchType;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchServerTest {
    private InMemoryDirectoryServer server;
    private ServerInstance instance;

    @Before
    public void startDirectory() throws Exception {
        // The base entry has no uid, so a uid search can only match these three persons.
        server = Directory.start(
                Directory.person("ann", "cn: Ann Lee", "givenName: Ann", "sn: Lee",
                        "mail: ann@example.com", "jpegPhoto:: /9j/"),
                Directory.person("lee", "cn: Lee Ann", "givenName: Lee", "sn: Ann",
                        "mail: lee@example.com"),
                Directory.person("obrien", "cn: Pat O(Brien", "sn: O(Brien"));
        instance = Directory.instance(server);
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    /**
     * Sorting makes the assertions independent of the order in which the server returns entries.
     */
    private static String[] uids(final List<SearchResultEntry> entries) {
        final List<String> uids = new ArrayList<>();
        for (SearchResultEntry entry : entries) {
            uids.add(entry.getAttributeValue("uid"));
        }
        Collections.sort(uids);
        return uids.toArray(new String[0]);
    }

    private String[] run(final SearchType type, final String text) {
        final SearchServer search = new SearchServer(instance, text, type, true);
        search.run();
        // The test fails here before any entries are read when the search did not succeed.
        assertEquals(ResultCode.SUCCESS, search.getResultCode());
        return uids(search.getResultEntry());
    }

    @Test
    public void runSearchesTheAttributeOfEachSearchType() {
        // Lee is ann's sn and lee's givenName, so finding only ann proves the last-name search
        // used sn.
        assertArrayEquals(new String[]{"ann"}, run(SearchType.LDAP_SEARCH_LAST_NAME, "Lee"));
        assertArrayEquals(new String[]{"lee"}, run(SearchType.LDAP_SEARCH_FIRST_NAME, "Lee"));
        // The full name is matched against cn as a whole. lee's cn is Lee Ann, while ann's is Ann
        // Lee.
        assertArrayEquals(new String[]{"lee"}, run(SearchType.LDAP_SEARCH_FULL_NAME, "Lee Ann"));
        assertArrayEquals(new String[]{"ann"}, run(SearchType.LDAP_SEARCH_USER_ID, "ann"));
        assertArrayEquals(new String[]{"lee"}, run(SearchType.LDAP_SEARCH_MAIL, "lee@example.com"));
        // Custom filter text becomes the filter itself, so (sn=Ann) selects lee.
        assertArrayEquals(new String[]{"lee"}, run(SearchType.LDAP_SEARCH_CUSTOM_SEARCH_FILTER, "(sn=Ann)"));
        // '*' stays a wildcard while the parenthesis is escaped.
        assertArrayEquals(new String[]{"obrien"}, run(SearchType.LDAP_SEARCH_LAST_NAME, "O(B*"));
    }

    @Test
    public void emptyTextOrMalformedCustomFilterStartsNoSearch() {
        // Empty text and an unbalanced custom filter both stop before any request is sent, whether
        // the search goes through run or execute.
        for (String text : new String[]{"", "(uid=ann"}) {
            final SearchServer search = new SearchServer(instance, text,
                    SearchType.LDAP_SEARCH_CUSTOM_SEARCH_FILTER, true);
            search.run();
            search.execute();
            // getResultCode stays null because no search was started.
            assertNull(search.getResultCode());
        }
    }

    @Test
    public void executeStreamsEntriesToTheListenerOrCollectsThem() {
        final List<SearchResultEntry> received = new ArrayList<>();
        final SearchServer streamed = new SearchServer(instance, "*", SearchType.LDAP_SEARCH_USER_ID, false);
        // With a listener set, entries go to searchEntryReturned instead of into the result list.
        streamed.setSearchResultListener(new SearchServer.ContactSearchResultListener() {
            @Override
            public void searchResultReceived(AsyncRequestID id, SearchResult result) {
            }

            @Override
            public void searchEntryReturned(SearchResultEntry entry) {
                received.add(entry);
            }

            @Override
            public void searchResultComplete() {
            }
        });
        streamed.execute();
        assertEquals(ResultCode.SUCCESS, streamed.getResultCode());
        assertArrayEquals(new String[]{"ann", "lee", "obrien"}, uids(received));
        // The count still covers the three streamed entries, even though getResultEntry stays
        // empty.
        assertEquals(3, streamed.getResultCount());
        assertEquals(0, streamed.getResultEntry().size());

        final SearchServer collected = new SearchServer(instance, "ann", SearchType.LDAP_SEARCH_USER_ID, false);
        // Limiting the request to mail means the returned entry holds that attribute alone,
        // without even uid.
        collected.setSearchAttributes(Collections.singleton("mail"));
        collected.execute();
        final SearchResultEntry entry = collected.getResultEntry().get(0);
        assertEquals(1, collected.getResultEntry().size());
        assertEquals(Collections.singletonList(new Attribute("mail", "ann@example.com")),
                new ArrayList<>(entry.getAttributes()));
    }

    @Test
    public void getPemDataConvertsBinaryAndDecodesText() {
        final SearchServer search = new SearchServer(instance, "ann", SearchType.LDAP_SEARCH_USER_ID, true);
        // Before any search there is no entry, so the result is null and the converter's value is
        // not used.
        assertNull(search.getPemData("mail", der -> "never"));
        search.run();
        // jpegphoto is matched in lower case. Its three raw bytes go to the converter, and the
        // converter's return value comes back.
        assertEquals("DER 3 bytes", search.getPemData("jpegphoto", der -> "DER " + der.length + " bytes"));
        // mail is text, so its value is returned decoded and the converter is not used.
        assertEquals("ann@example.com", search.getPemData("mail", der -> "never"));
        // Ann has no userCertificate value, which gives null.
        assertNull(search.getPemData("usercertificate", der -> "never"));
    }
}

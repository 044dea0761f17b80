/*
 * Builds an LDAP filter from a search text and a search type, runs it against a server instance,
 * and keeps the outcome for later reads. run() hands a SearchThread to a one-thread executor and
 * waits for it up to the time limit, while execute() runs a SearchSync on the calling thread,
 * whose listener streams each entry back through setSearchResultEntry. Both workers report the
 * final SearchResult through searchDone, which sets resultCode and, when isSyncSearch is true, the
 * entry list. Callers set the attributes and the listener before starting a search, then read
 * getResultCode, getResultEntry, getResultCount or getPemData.
 */
package com.brivirix.hd3.api.ldap;

import com.google.android.mail.common.base.Function;
import com.google.common.collect.Lists;
import timber.log.Timber;
import com.brivirix.hd3.domain.status.ldap.SearchType;
import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultReference;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SearchServer {
    /**
     * Default wait and server time limit in seconds, set by the four-argument constructor.
     */
    private static final int TIME_LIMIT_SEC = 60;
    private ServerInstance instance = null;
    private String searchText = null;
    private SearchType type;
    private int sizeLimit;
    private int timeLimitSec;
    /**
     * Attribute names to request. An empty list makes the workers ask for no specific attributes,
     * which LDAP treats as all user attributes.
     */
    private List<String> mAttributeList = Lists.newArrayList();

    /**
     * Filled one entry at a time when no listener is set, or replaced by the whole list from
     * searchDone when isSyncSearch is true; searchDone swaps the list object rather than adding to
     * it.
     */
    private List<SearchResultEntry> resultEntries
            = new LinkedList<SearchResultEntry>();
    /**
     * Null until a search finishes or the wait in run() fails; it is left untouched when the
     * search text is empty or the filter does not parse.
     */
    private ResultCode resultCode;
    /**
     * Decides whether searchDone copies the entries carried inside the final SearchResult into
     * resultEntries.
     */
    private boolean isSyncSearch;

    private static final String LOG_TAG = "SearchServer";

    /**
     * Number of entries forwarded to the listener during the last execute(); it is reset at the
     * start of execute() and not touched by run().
     */
    private int mRetCount;

    public int getResultCount() {
        return mRetCount;
    }

    /**
     * Returns the first value of the first attribute, across all result entries, whose lower-cased
     * name starts with findAttributes, so findAttributes must itself be lower case; for example,
     * usercertificate matches both userCertificate and userCertificate;binary. Values that need
     * base64 go through derToPemFun, and other values are decoded as UTF-8 text. Returns null if
     * resultCode is not SUCCESS or no attribute matches.
     */
    public String getPemData(String findAttributes, Function<byte[], String> derToPemFun) {
        Timber.tag("LDAP").v("LDAP find resultCode : " + resultCode);
        if (ResultCode.SUCCESS == resultCode) {
            List<SearchResultEntry> entries = getResultEntry();
            for (SearchResultEntry entry : entries) {
                Collection<Attribute> attributes = entry.getAttributes();
                for (Attribute attribute : attributes) {
                    final String name = attribute.getName();
                    if (name != null && name.toLowerCase().startsWith(findAttributes)) {
                        if (attribute.needsBase64Encoding()) {
                            final String values = derToPemFun.apply(attribute.getValueByteArray());
                            Timber.tag("LDAP").v("LDAP find cert: %s", values);
                            return values;
                        } else {
                            return getValues(attribute);
                        }
                    }
                }
            }
        } else {
            Timber.tag("LDAP").v("LDAP find fail - resultCode : " + resultCode);
        }

        return null;
    }

    /**
     * Receives entries streamed during execute(). While a listener is set, entries go to it
     * instead of to resultEntries.
     */
    public interface ContactSearchResultListener {

        void searchResultReceived(AsyncRequestID asyncRequestID,
                                  SearchResult searchResult);

        void searchEntryReturned(SearchResultEntry searchEntry);

        void searchResultComplete();
    }

    private ContactSearchResultListener mContactSearchResultListener;

    /**
     * Delegates to the four-argument constructor for the shared fields, then replaces its defaults
     * of 1000 entries and 60 seconds with the given limits.
     */
    public SearchServer(ServerInstance serverInstance, String theSearchText,
                                    SearchType searchType, int sizeLimit, int timeLimitSec, boolean isSyncSearch) {
        this(serverInstance, theSearchText, searchType, isSyncSearch);
        Timber.tag(LOG_TAG).v("SearchServer(%d, %d)", sizeLimit, timeLimitSec);
        this.sizeLimit = sizeLimit;
        this.timeLimitSec = timeLimitSec;
    }

    public SearchServer(ServerInstance serverInstance, String theSearchText,
                                    SearchType searchType, boolean isSyncSearch) {
        Timber.tag(LOG_TAG).v("SearchServer(%s, %s, %s)", serverInstance, theSearchText, searchType);
        this.isSyncSearch = isSyncSearch;
        instance = serverInstance;
        searchText = theSearchText;
        type = searchType;
        sizeLimit = 1000;
        timeLimitSec = TIME_LIMIT_SEC;
    }

    /**
     * Copies the names into the existing list; call this before run() or execute(), because each
     * worker copies the list when it is created.
     */
    public void setSearchAttributes(Set<String> attributes) {
        mAttributeList.clear();
        mAttributeList.addAll(attributes);
    }

    public List<SearchResultEntry> getResultEntry() {
        return resultEntries;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Runs the search on a separate worker and blocks the caller for at most timeLimitSec seconds;
     * the same number is also sent to the server as the search time limit.
     */
    public void run() {
        Timber.tag(LOG_TAG).v("run()");

        // A null or empty text returns without searching, so resultCode and the entries stay as
        // they were.
        if (searchText == null || searchText.length() == 0) {
            Timber.tag(LOG_TAG).v("searchText is empty");
            return;
        }

        String filterString;

        // Each named type escapes the text and wraps it in an equality filter on one attribute. A
        // custom filter is passed through unescaped and must already be valid filter syntax. Any
        // other type searches mail, so a* becomes (mail=a*).
        switch (type) {
            case LDAP_SEARCH_LAST_NAME:
                filterString = "(sn=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_FIRST_NAME:
                filterString = "(givenName=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_FULL_NAME:
                filterString = "(cn=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_USER_ID:
                filterString = "(uid=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_CUSTOM_SEARCH_FILTER:
                filterString = searchText;
                break;
            default:
                filterString = "(mail=" + encodeFilterValue(searchText) + ")";
                break;
        }

        Filter filter;
        try {
            filter = Filter.create(filterString);
        } catch (LDAPException le) {
            Timber.tag(LOG_TAG).v("failed.\n%s", le.getMessage());
            return;
        }

        SearchThread searchThread;
        System.err.println("INSTANCE:" + instance.toString());
        System.err.println("FILTER:" + filter.toString());

        // The SearchThread serves only as a Runnable here: the executor calls its run() on the
        // executor thread, and start() is never called.
        searchThread = createSearchThread(this, instance, filter, mAttributeList);

        searchThread.setSizeLimit(sizeLimit);
        searchThread.setTimeLimit(timeLimitSec);

        // The executor is shut down right after the submit, so its thread ends with the search.
        // When the wait times out, the search thread keeps running and can still call searchDone
        // afterward, which overwrites TIME_LIMIT_EXCEEDED.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<?> future = executor.submit(searchThread);
        executor.shutdown();

        try {
            // Each failed wait maps to a result code: interruption to CANCELED, an exception
            // thrown by the worker to LOCAL_ERROR, and running out of time to TIME_LIMIT_EXCEEDED.
            future.get(timeLimitSec, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            resultCode = ResultCode.CANCELED;
        } catch (final ExecutionException e) {
            resultCode = ResultCode.LOCAL_ERROR;
        } catch (final TimeoutException e) {
            resultCode = ResultCode.TIME_LIMIT_EXCEEDED;
        } catch (final Exception e) {
            resultCode = ResultCode.OTHER;
        }
    }

    /**
     * Runs the search on the calling thread and returns only after SearchSync has closed the
     * connection and called searchDone; entries arrive one by one through setSearchResultEntry
     * while it runs.
     */
    public void execute() {
        Timber.tag(LOG_TAG).v("execute()");

        if (searchText == null || searchText.length() == 0) {
            Timber.tag(LOG_TAG).v("searchText is empty");
            return;
        }

        String filterString;

        switch (type) {
            case LDAP_SEARCH_LAST_NAME:
                filterString = "(sn=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_FIRST_NAME:
                filterString = "(givenName=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_FULL_NAME:
                filterString = "(cn=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_USER_ID:
                filterString = "(uid=" + encodeFilterValue(searchText) + ")";
                break;
            case LDAP_SEARCH_CUSTOM_SEARCH_FILTER:
                filterString = searchText;
                break;
            default:
                filterString = "(mail=" + encodeFilterValue(searchText) + ")";
                break;
        }

        Filter filter;
        try {
            filter = Filter.create(filterString);
        } catch (LDAPException le) {
            Timber.tag(LOG_TAG).v("failed.\n%s", le.getMessage());
            return;
        }

        SearchSync searchSync;
        System.err.println("INSTANCE:" + instance.toString());
        System.err.println("FILTER:" + filter.toString());

        // Reset before the worker starts, so the count covers only this search.
        mRetCount = 0;
        searchSync = createSearchAndResultCalback(this, instance, filter, mAttributeList);

        searchSync.setSizeLimit(sizeLimit);
        searchSync.setTimeLimit(timeLimitSec);
        searchSync.run();
    }

    /**
     * Picks the constructor by whether any attributes were set, so an empty list leaves the
     * worker's own list null.
     */
    private SearchThread createSearchThread(final SearchServer caller,
                                                                 final ServerInstance instance,
                                                                 final Filter filter, final List<String> attributeList) {
        if (attributeList.size() > 0) {
            return new SearchThread(caller, instance, filter, attributeList);
        } else {
            return new SearchThread(caller, instance, filter);
        }
    }

    private SearchSync createSearchAndResultCalback(final SearchServer caller,
                                                                      final ServerInstance instance,
                                                                      final Filter filter,
                                                                      final List<String> attributeList) {
        if (attributeList.size() > 0) {
            return new SearchSync(caller, instance, filter, attributeList);
        } else {
            return new SearchSync(caller, instance, filter);
        }
    }

    /**
     * Called by the worker on its own thread once the search ends, including after failures, where
     * result carries the error code.
     */
    void searchDone(final SearchResult result) {
        Timber.tag(LOG_TAG).v("searchDone. %s", result);
        if (isSyncSearch) {
            resultEntries = result.getSearchEntries();
        }

        resultCode = result.getResultCode();
    }

    /**
     * With a listener set, the entry is forwarded and counted in mRetCount instead of being
     * stored; without one, it is appended to resultEntries.
     */
    public void setSearchResultEntry(SearchResultEntry searchResultEntry) {
        if (mContactSearchResultListener != null) {
            mContactSearchResultListener.searchEntryReturned(searchResultEntry);
            mRetCount++;
        } else {
            resultEntries.add(searchResultEntry);
        }
    }

    public void setSearchResultReference(
            SearchResultReference searchResultReference) {

    }

    public void searchResultReceived(
            AsyncRequestID asyncRequestID, SearchResult searchResult) {

    }

    public void setSearchResultListener(ContactSearchResultListener searchResultListener) {
        mContactSearchResultListener = searchResultListener;
    }

    /**
     * Escapes special characters but keeps each '*' as a wildcard. The text is split at every '*',
     * each piece goes through Filter.encodeValue, and the stars are put back. For example, a(b*
     * gives a\28b*, and a lone * gives *, which makes a presence filter such as (sn=*).
     */
    private static String encodeFilterValue(String value) {
        final StringBuilder buffer = new StringBuilder();
        int start = 0;
        int pos;
        while ((pos = value.indexOf('*', start)) >= 0) {
            buffer.append(Filter.encodeValue(value.substring(start, pos)));
            buffer.append('*');
            start = pos + 1;
        }
        buffer.append(Filter.encodeValue(value.substring(start)));
        return buffer.toString();
    }

    /**
     * Decodes the attribute's first value as UTF-8 text, and returns null only if decoding throws.
     */
    private static String getValues(Attribute attribute) {
        final byte[] certData = attribute.getValueByteArray();
        String cert = null;
        try {
            cert = new String(certData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return cert;
    }
}

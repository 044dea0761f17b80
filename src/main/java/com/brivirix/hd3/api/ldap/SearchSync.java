/*
 * Runs one LDAP subtree search on the calling thread for SearchServer.execute(). The owner sets
 * the size and time limits before run(). run() then opens a connection from the server instance
 * and sends a request that carries an async listener, which forwards each entry and reference to
 * the caller as it arrives. Whatever the outcome, the connection is closed, and the final
 * SearchResult, or one built from the error, goes to caller.searchDone.
 */
package com.brivirix.hd3.api.ldap;

import android.util.Log;

import com.google.common.collect.Lists;
import timber.log.Timber;
import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.AsyncSearchResultListener;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultListener;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

import so.rework.app.desktop.BuildConfig;

public class SearchSync {
    /**
     * Defaults that apply when the setters are not called; SearchServer.execute() calls both and
     * replaces them with its own values.
     */
    static final int SIZE_LIMIT = 5000;
    static final int TIME_LIMIT_SECONDS = 60;

    private static final String LOG_TAG = "SearchSync";

    private int sizeLimit = SIZE_LIMIT;
    private int timeLimit = TIME_LIMIT_SECONDS;
    private final Filter filter;
    private final SearchServer caller;
    private final ServerInstance instance;
    /**
     * Stays null when the three-argument constructor is used, which makes createSearchRequest ask
     * for no specific attributes.
     */
    private List<String> attributesList = null;

    SearchSync(final SearchServer caller, final ServerInstance instance, final Filter filter) {
        Timber.tag(LOG_TAG).v("SearchThread <init> %s, %s, %s", caller, instance, filter);
        this.caller = caller;
        this.instance = instance;
        this.filter = filter;
    }

    /**
     * Copies the list, so later changes to the caller's list do not reach this search.
     */
    SearchSync(final SearchServer caller,
               final ServerInstance instance,
               final Filter filter, List<String> attributesList) {
        Timber.tag(LOG_TAG).v("SearchThread <init> %s, %s, %s", caller, instance, filter);
        this.caller = caller;
        this.instance = instance;
        this.filter = filter;
        this.attributesList = Lists.newArrayList();
        this.attributesList.addAll(attributesList);
    }

    public void setSizeLimit(int size) {
        this.sizeLimit = size;
    }

    public int getSizeLimit() {
        return this.sizeLimit;
    }

    public void setTimeLimit(int seconds) {
        this.timeLimit = seconds;
    }

    public int getTimeLimit() {
        return this.timeLimit;
    }

    /**
     * Bridges the SDK's streaming callbacks to SearchServer. The entry and reference callbacks run
     * while conn.search is still in progress, so the caller sees each entry before searchDone.
     */
    private AsyncSearchResultListener mSearchResultListener =
            new AsyncSearchResultListener() {
                @Override
                public void searchResultReceived(AsyncRequestID asyncRequestID,
                                                 SearchResult searchResult) {
                    if (BuildConfig.DEBUG) {
                        Log.d(LOG_TAG, "searchResultReceived asyncRequestID : " + asyncRequestID
                                + ", searchResult : " + searchResult.getResultString());
                        Log.d(LOG_TAG, "searchResultReceived : " + searchResult.toString());
                    }
                    caller.searchResultReceived(asyncRequestID,searchResult);
                }

                @Override
                public void searchEntryReturned(SearchResultEntry searchResultEntry) {
                    caller.setSearchResultEntry(searchResultEntry);
                }

                @Override
                public void searchReferenceReturned(SearchResultReference searchResultReference) {
                    Log.d(LOG_TAG, "searchReferenceReturned : " + searchResultReference.toString());
                    caller.setSearchResultReference(searchResultReference);
                }
            };


    /**
     * Blocks until the server finishes or the limits are reached.
     */
    public void run() {

        Timber.tag(LOG_TAG).v("run()");

        LDAPConnection conn = null;
        SearchResult result;

        try {
            conn = instance.getConnection(caller);
            // Built only after the connection succeeds, so a connection failure goes straight to
            // the LDAPException branch.
            final SearchRequest request = createSearchRequest(mSearchResultListener, instance.getBaseDN(),
                    SearchScope.SUB, filter, attributesList);
            request.setSizeLimit(sizeLimit);
            request.setTimeLimitSeconds(timeLimit);

            result = conn.search(request);
        } catch (final LDAPSearchException lse) {
            Timber.tag(LOG_TAG).v("failed.\n%s", lse.getMessage());
            // A search exception still carries a SearchResult with the server's result code, such
            // as SIZE_LIMIT_EXCEEDED when more than sizeLimit entries match.
            result = lse.getSearchResult();
        } catch (final LDAPException le) {
            Timber.tag(LOG_TAG).v("failed.\n%s",le.getMessage());
            // Other LDAP errors, such as a failed connection, are wrapped so that searchDone still
            // receives a SearchResult with that error's result code.
            result = new LDAPSearchException(le).getSearchResult();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        // Reached after success and after both caught failures, once the connection is closed.
        caller.searchDone(result);
    }

    /**
     * An empty or null list becomes an empty attribute array, which LDAP treats as a request for
     * all user attributes.
     */
    private SearchRequest createSearchRequest(SearchResultListener searchResultListener, final String baseDN,
                                              final SearchScope scope, final Filter filter, final List<String> attributesList) {
        if (attributesList != null && attributesList.size() > 0) {
            return new SearchRequest(searchResultListener, baseDN, scope, filter, attributesList.toArray(new String[attributesList.size()]));
        } else {
            return new SearchRequest(searchResultListener, baseDN, scope, filter,new String[0]);
        }
    }
}

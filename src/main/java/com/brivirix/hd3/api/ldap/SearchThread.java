/*
 * Runs one LDAP subtree search for SearchServer.run(), as a Runnable on an executor thread. It
 * opens a connection from the server instance and sends a request with no listener, so the
 * matching entries come back inside the final SearchResult. It then closes the connection and
 * passes that result, or one built from the error, to caller.searchDone.
 */
package com.brivirix.hd3.api.ldap;

import com.google.common.collect.Lists;
import timber.log.Timber;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.List;

public class SearchThread extends Thread {
    /**
     * Defaults of 100 entries and 30 seconds, used only if the owner does not set the limits;
     * SearchServer.run() sets both.
     */
    static final int SIZE_LIMIT = 100;
    static final int TIME_LIMIT_SECONDS = 30;

    private static final String LOG_TAG = "SearchThread";

    private int sizeLimit = SIZE_LIMIT;
    private int timeLimit = TIME_LIMIT_SECONDS;
    private final Filter filter;
    private final SearchServer caller;
    private final ServerInstance instance;
    /**
     * Null when built without attributes, which leads to an empty attribute array in the request.
     */
    private List<String> attributesList = null;

    SearchThread(final SearchServer caller, final ServerInstance instance, final Filter filter) {
        Timber.tag(LOG_TAG).v("SearchThread <init> %s, %s, %s", caller, instance, filter);
        this.caller = caller;
        this.instance = instance;
        this.filter = filter;
    }

    /**
     * Copies the list, so the search keeps the attributes it was created with.
     */
    SearchThread(final SearchServer caller,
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
     * Failures are handled as in SearchSync: search exceptions keep their SearchResult, other LDAP
     * errors are wrapped, and the connection is closed before searchDone.
     */
    @Override
    public void run() {
        Timber.tag(LOG_TAG).v("run()");

        LDAPConnection conn = null;
        SearchResult result;

        try {
            conn = instance.getConnection(caller);
            // Built after the connection is obtained, and sizeLimit and timeLimit are applied to
            // the request sent to the server.
            final SearchRequest request = createSearchRequest(instance.getBaseDN(), SearchScope.SUB, filter, attributesList);
            request.setSizeLimit(sizeLimit);
            request.setTimeLimitSeconds(timeLimit);

            result = conn.search(request);
        } catch (final LDAPSearchException lse) {
            Timber.tag(LOG_TAG).v("failed.\n%s", lse.getMessage());
            result = lse.getSearchResult();
        } catch (final LDAPException le) {
            Timber.tag(LOG_TAG).v("failed.\n%s",le.getMessage());
            // Wrapping the error gives searchDone a SearchResult with the error's result code
            // instead of null.
            result = new LDAPSearchException(le).getSearchResult();
        } finally {
            if (conn != null) {
                conn.close();
            }
        }

        caller.searchDone(result);
    }

    private SearchRequest createSearchRequest(final String baseDN, final SearchScope scope,
                                              final Filter filter, final List<String> attributesList) {
        if (attributesList != null && attributesList.size() > 0) {
            return new SearchRequest(baseDN, scope, filter, attributesList.toArray(new String[attributesList.size()]));
        } else {
            return new SearchRequest(baseDN, scope, filter,new String[0]);
        }
    }
}

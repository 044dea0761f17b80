package com.brivirix.hd3.api.ldap;

import android.text.TextUtils;

import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;

/**
 * One directory definition: where the server listens, whom to bind as, and the base DN that
 * searches start from.
 */
public class ServerInstance {
    private final String host;
    private final int port;
    private final String bindDN;
    private final String bindPassword;
    private final String baseDN;

    public ServerInstance(final String host, final int port, final String bindDN,
                          final String bindPassword, final String baseDN) {
        this.host = host;
        this.port = port;
        this.bindDN = bindDN;
        this.bindPassword = bindPassword;
        this.baseDN = baseDN;
    }

    /**
     * Adds one ResultCode int value to reasons for each failed check (host, port, base DN syntax)
     * and returns whether none failed.
     */
    public boolean isDefinitionValid(final List<Integer> reasons) {
        // Only reasons added by this call count, so the list may arrive non-empty.
        final int reasonCount = reasons.size();
        if (TextUtils.isEmpty(host)) {
            // Host and port failures share PARAM_ERROR, so a bad host and a bad port add the same
            // value twice.
            reasons.add(ResultCode.PARAM_ERROR_INT_VALUE);
        }
        if (port < 1 || port > 65535) {
            reasons.add(ResultCode.PARAM_ERROR_INT_VALUE);
        }
        if (baseDN == null || !DN.isValidDN(baseDN)) {
            reasons.add(ResultCode.INVALID_DN_SYNTAX_INT_VALUE);
        }
        return reasons.size() == reasonCount;
    }

    /**
     * Opens a new connection for the caller's search, bound when a bind DN is given. The caller
     * closes it.
     */
    public LDAPConnection getConnection(final SearchServer caller) throws LDAPException {
        // Without a bind DN the connection is anonymous and bindPassword is not used.
        if (TextUtils.isEmpty(bindDN)) {
            return new LDAPConnection(host, port);
        }
        // Both constructors connect at once, so an unreachable server throws LDAPException here.
        return new LDAPConnection(host, port, bindDN, bindPassword);
    }

    public String getBaseDN() {
        return baseDN;
    }

    @Override
    public String toString() {
        // bindPassword is left out of this text.
        return "ServerInstance(" + host + ":" + port + ", bindDN=" + bindDN + ", baseDN=" + baseDN + ")";
    }
}

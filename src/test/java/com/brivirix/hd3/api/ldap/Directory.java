/*
 * Starts UnboundID's in-memory LDAP directory for tests and gives callers what they need to point
 * code at it. Both start overloads end in the second one. It builds the config, adds an optional
 * interceptor, adds the root entry before the given entries, and only then starts listening, so no
 * client ever sees a partly filled tree. person writes entry lines for a uid under that root.
 * instance wraps a running server's port in a ServerInstance.
 */
package com.brivirix.hd3.api.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

import java.net.InetAddress;

/** UnboundID's in-memory directory on loopback, holding dc=example,dc=com and the given entries. */
public final class Directory {
    public static final String BASE_DN = "dc=example,dc=com";
    public static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    public static InMemoryDirectoryServer start(final String[]... entries) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back with getListenPort.
        // The null socket factory leaves this plain listener without StartTLS.
        return start(new InMemoryListenerConfig[]{InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null)}, null, entries);
    }

    public static InMemoryDirectoryServer start(final InMemoryListenerConfig[] listeners,
                                         final InMemoryOperationInterceptor interceptor,
                                         final String[]... entries) throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
        config.setListenerConfigs(listeners);
        if (interceptor != null) {
            config.addInMemoryOperationInterceptor(interceptor);
        }
        final InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The root has to exist first, because each person entry is added as its child and the
        // server rejects an entry whose parent is missing.
        server.add("dn: " + BASE_DN, "objectClass: domain", "dc: example");
        for (String[] entry : entries) {
            server.add(entry);
        }
        server.startListening();
        return server;
    }

    public static String[] person(final String uid, final String... attributes) {
        // The three extra slots hold the DN, objectClass and uid lines; the caller's lines follow
        // from index 3.
        final String[] entry = new String[attributes.length + 3];
        entry[0] = "dn: uid=" + uid + "," + BASE_DN;
        entry[1] = "objectClass: inetOrgPerson";
        entry[2] = "uid: " + uid;
        System.arraycopy(attributes, 0, entry, 3, attributes.length);
        return entry;
    }

    public static ServerInstance instance(final InMemoryDirectoryServer server) {
        // Bind DN and password are null, so ServerInstance.getConnection takes its unbound path
        // and opens an anonymous connection.
        return new ServerInstance(HOST, server.getListenPort(), null, null, BASE_DN);
    }

    private Directory() {
    }
}

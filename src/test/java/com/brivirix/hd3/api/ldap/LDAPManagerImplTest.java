/*
 * Checks LDAPManagerImpl's URL download and certificate lookup against an in-memory directory with
 * two listeners: plain LDAP that can upgrade by StartTLS, and LDAPS. Both present one freshly
 * generated self-signed certificate. Setup reads that certificate back from its temporary PKCS12
 * file, stores it on ann, and keeps it to compare with what getCertificates returns. The bindOrder
 * interceptor records each bind, so the security-type test can see which connections bound and
 * whether StartTLS came before the bind.
 */
package com.brivirix.hd3.api.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LDAPManagerImplTest {
    /**
     * DN of the admin entry that setup creates with password secret; the configured-server tests
     * bind as it.
     */
    private static final String ADMIN = "uid=admin," + Directory.BASE_DN;
    private final LDAPManagerImpl manager = new LDAPManagerImpl();
    private InMemoryDirectoryServer server;
    private X509Certificate certificate;
    /** Message ids of the binds, in order; StartTLS, which the directory answers before its interceptors,
     *  takes id 1 when it comes first. */
    private final List<Integer> bindMessageIds = new CopyOnWriteArrayList<>();

    /**
     * Runs on the directory's request threads, hence the copy-on-write list. It only records the
     * message id and leaves each bind to proceed unchanged.
     */
    private final InMemoryOperationInterceptor bindOrder = new InMemoryOperationInterceptor() {
        @Override
        public void processSimpleBindRequest(final InMemoryInterceptedSimpleBindRequest request) {
            bindMessageIds.add(request.getMessageID());
        }
    };

    @Before
    public void startDirectoryWithASelfSignedCertificate() throws Exception {
        // Writes a throwaway key pair and self-signed certificate to a temporary PKCS12 file and
        // returns the file with its password.
        final ObjectPair<File, char[]> keyStore =
                SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "PKCS12");
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.getFirst())) {
            store.load(in, keyStore.getSecond());
        }
        // The generated store holds a single entry, so its first alias names the certificate.
        certificate = (X509Certificate) store.getCertificate(store.aliases().nextElement());
        final SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(),
                keyStore.getSecond(), "PKCS12", null), new TrustAllTrustManager());
        final InetAddress loopback = InetAddress.getLoopbackAddress();
        // The ldap listener's client socket factory is used only to upgrade a connection on
        // StartTLS, while the ldaps listener wraps every connection in TLS from the start. Both
        // are on loopback with system-chosen ports.
        server = Directory.start(new InMemoryListenerConfig[]{
                        InMemoryListenerConfig.createLDAPConfig("ldap", loopback, 0,
                                serverSsl.createSSLSocketFactory()),
                        InMemoryListenerConfig.createLDAPSConfig("ldaps", loopback, 0,
                                serverSsl.createSSLServerSocketFactory(), null)}, bindOrder,
                Directory.person("admin", "cn: Admin", "sn: Admin", "userPassword: secret"),
                Directory.person("ann", "cn: Ann Lee", "sn: Lee", "mail: ann@example.com",
                        "userCertificate;binary:: " + Base64.getEncoder().encodeToString(certificate.getEncoded())));
    }

    @After
    public void stopDirectory() {
        server.shutDown(true);
    }

    /**
     * Builds a URL on the plain listener. rest supplies the DN followed by the
     * ?attributes?scope?filter parts.
     */
    private String url(final String rest) {
        return "ldap://" + Directory.HOST + ":" + server.getListenPort("ldap") + "/" + rest;
    }

    @Test
    public void downloadUrlReturnsTheFirstValueOfTheFirstEntry() throws Exception {
        // The subtree search for uid=ann requests only mail. Ann has one mail value, so its UTF-8
        // bytes are the whole result.
        assertArrayEquals("ann@example.com".getBytes(StandardCharsets.UTF_8),
                manager.downloadUrl(url(Directory.BASE_DN + "?mail?sub?(uid=ann)"), null));
    }

    @Test
    public void securityTypesZeroTwoAndFourDownloadOneAndThreeRefuseAnUntrustedCertificate() throws Exception {
        final String annMail = url("uid=ann," + Directory.BASE_DN + "?mail?base");
        for (int type = 0; type <= 4; type++) {
            // Types 1 and 2 are LDAPS, so they need the ldaps port. Types 0, 3 and 4 start on
            // plain ldap, and 3 and 4 then upgrade by StartTLS.
            final LDAPServerConfigEntity config = new LDAPServerConfigEntity(Directory.HOST,
                    server.getListenPort(type == 1 || type == 2 ? "ldaps" : "ldap"), type, ADMIN, "secret");
            // Types 1 and 3 verify the certificate. The self-signed one is not trusted, so the
            // connection fails before any bind and surfaces as IOException.
            if (type == 1 || type == 3) {
                assertThrows("type " + type, IOException.class, () -> manager.downloadUrl(annMail, config, null));
            } else {
                assertEquals("type " + type, "ann@example.com",
                        new String(manager.downloadUrl(annMail, config, null), StandardCharsets.UTF_8));
            }
        }
        // Message ids restart at 1 on each connection. Types 0 and 2 bind as their first request,
        // which gives 1 and 1. Type 4 sends StartTLS as 1 and binds as 2. Types 1 and 3 add
        // nothing.
        assertEquals("0 and 2 bind first, 1 and 3 never, 4 after StartTLS", Arrays.asList(1, 1, 2), bindMessageIds);
    }

    @Test
    public void noEntryOrAWrongPasswordGivesIOException() {
        // No entry has uid=nobody, so there is no value to return.
        assertThrows(IOException.class,
                () -> manager.downloadUrl(url(Directory.BASE_DN + "?mail?sub?(uid=nobody)"), null));
        // The DN is right but the password is wrong, so the directory rejects the bind.
        final LDAPServerConfigEntity wrongPassword = new LDAPServerConfigEntity(Directory.HOST,
                server.getListenPort("ldap"), 0, ADMIN, "wrong");
        assertThrows(IOException.class, () -> manager.downloadUrl(
                url("uid=ann," + Directory.BASE_DN + "?mail?base"), wrongPassword, null));
    }

    @Test
    public void getCertificatesReturnsTheStoredCertificateOrNone() {
        // The binary certificate attribute decodes back to an X509Certificate equal to the one
        // generated in setup.
        assertEquals(Collections.singletonList(certificate),
                manager.getCertificates(url("uid=ann," + Directory.BASE_DN + "?userCertificate;binary?base")));
        // mail holds no certificate, so the result is an empty list, not null.
        assertTrue(manager.getCertificates(url("uid=ann," + Directory.BASE_DN + "?mail?base")).isEmpty());
    }
}

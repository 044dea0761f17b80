/*
 * Fetches a binary attribute value from an LDAP server addressed by an LDAP URL, and can parse
 * such a value as X.509 certificates. One path connects anonymously to the host named in the URL.
 * The other connects to a configured server, picks plain, LDAPS or StartTLS by security type, and
 * binds before searching. Both take base DN, scope, filter and default attributes from the URL,
 * check for thread interruption around the search, return the first non-empty value of the first
 * entry and close the connection in finally.
 */
package com.brivirix.hd3.api.ldap

import android.text.TextUtils
import android.util.Log
import com.google.common.collect.Lists
import timber.log.Timber
import com.brivirix.hd3.domain.entity.LDAPServerConfigEntity
import com.brivirix.hd3.domain.exception.InvalidUriException
import com.brivirix.hd3.domain.manager.LDAPManager
import com.unboundid.ldap.sdk.LDAPConnection
import com.unboundid.ldap.sdk.LDAPConnectionOptions
import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPSearchException
import com.unboundid.ldap.sdk.LDAPURL
import com.unboundid.ldap.sdk.ResultCode
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest
import com.unboundid.util.StaticUtils
import com.unboundid.util.ssl.SSLUtil
import com.unboundid.util.ssl.TrustAllTrustManager
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.ArrayList
import javax.net.SocketFactory
import javax.net.ssl.TrustManager

class LDAPManagerImpl : LDAPManager {

    companion object {

        const val TAG = "LDAPManager"
    }

    /**
     * Anonymous download: no bind is made, so the server must allow unauthenticated reads of the
     * entry. Returns null when entries come back but no named attribute has a non-empty value.
     */
    override fun downloadUrl(ldapURL: String, attributesStr: Array<String>?): ByteArray? {
        var connection: LDAPConnection? = null
        try {
            val url = LDAPURL(ldapURL)

            var attrs = attributesStr

            // When the caller passes null, the URL's own attribute list is used; a URL without one
            // gives an empty array, which asks the server for all user attributes.
            if (attrs == null) {
                attrs = url.attributes
            }

            if (TextUtils.isEmpty(url.host)) {
                throw InvalidUriException("Can not download CRL from: $url")
            }

            // Connect the LDAP
            val ldapConnectionOptions = LDAPConnectionOptions()
            // 15000 ms bounds only establishing the connection; the search runs under the options'
            // response timeout.
            ldapConnectionOptions.setConnectTimeoutMillis(15000)
            connection = LDAPConnection(ldapConnectionOptions, url.host, url.port)

            // Try to search the CRL

            if (Thread.interrupted()) {
                // Thread.interrupted() also clears the interrupt flag, so the interruption is
                // reported only through this IOException.
                Log.d("CRLDownloader", "######### 1 interrupted() - ldap crlURL" + ldapURL)
                throw IOException("1 InterruptedIOException : $ldapURL")
            }

            // A search ending with a non-success result throws LDAPSearchException, which the
            // catch below wraps in IOException.
            val result = connection.search(url.baseDN.toString(),
                    url.scope, url.filter, *attrs)

            if (Thread.interrupted()) {
                Log.d("CRLDownloader", "######### 2 interrupted() - ldap crlURL" + ldapURL)
                throw IOException("2 InterruptedIOException : $ldapURL")
            }

            if (result != null) {
                if (result.entryCount == 0) {
                    throw IOException("Can not download CRL from: $url")
                }

                val entries = result.searchEntries
                if (entries != null) {
                    if (entries.isEmpty()) {
                        throw IOException("Can not download CRL from: $url")
                    }

                    // Attributes are tried in entry order and the first non-empty value wins; with
                    // attrs naming a single attribute, the entry carries just that one and its
                    // first value is returned.
                    val entry = entries[0]
                    for (attribute in entry.attributes) {
                        val name = attribute.name

                        if (TextUtils.isEmpty(name)) {
                            continue
                        }

                        val value = attribute.valueByteArray
                        if (value != null && value.size > 0) {
                            return value
                        }
                    }
                }
            }
        } catch (e: LDAPException) {
            // Connection and search failures reach the caller as IOException with the
            // LDAPException as cause.
            throw IOException(e)
        } finally {
            // connection stays null if the constructor threw, so only an opened connection is
            // closed.
            if (connection != null) {
                connection.close()
            }
        }


        return null
    }

    /**
     * Server address, port and credentials come from config; only base DN, scope, filter and
     * default attributes are taken from the URL, so the URL's host and port are not used.
     */
    override fun downloadUrl(ldapURL: String, config: LDAPServerConfigEntity,
                             attributesStr: Array<String>?): ByteArray? {
        var connection: LDAPConnection? = null
        try {
            val url = LDAPURL(ldapURL)

            var attrs = attributesStr

            if (attrs == null) {
                attrs = url.attributes
            }

            connection = createLDAPConnection(config)

            // The return is inside try, so finally still closes the connection after the bytes are
            // read.
            return searchCRL(ldapURL, connection, url, attrs)
        } catch (e: LDAPException) {
            throw IOException(e)
        } finally {
            if (connection != null) {
                connection.close()
            }
        }
    }

    /**
     * Type 0 connects and binds in one constructor call; every other value, unknown ones included,
     * goes through the socket-factory path with a separate bind.
     */
    @Throws(LDAPException::class)
    private fun createLDAPConnection(config: LDAPServerConfigEntity): LDAPConnection {
        val ldapConnectionOptions = LDAPConnectionOptions()
        ldapConnectionOptions.setConnectTimeoutMillis(15000)
        // Security type 0 means a plain, unsecured connection
        return if (config.securityType == 0) {
            LDAPConnection(ldapConnectionOptions, config.serverAddress, config.serverPort,
                    config.bindDN, config.bindPassword)
        } else {
            createSecurityLDAPConnection(ldapConnectionOptions, config)
        }
    }

    @Throws(LDAPException::class)
    private fun createSecurityLDAPConnection(ldapConnectionOptions: LDAPConnectionOptions,
                                             config: LDAPServerConfigEntity): LDAPConnection {
        // Null for types other than 1 and 2, which makes the library open a plain socket; types 3
        // and 4 are upgraded below, while a value such as 5 stays plain.
        val sockFactory: SocketFactory? = createLDAPSockFactory(config.securityType)

        val conn = LDAPConnection(sockFactory, ldapConnectionOptions, config.serverAddress,
                config.serverPort)

        // Security types 3 and 4 upgrade the connection with StartTLS
        if (config.securityType == 3
                || config.securityType == 4) {

            val sslUtil: SSLUtil

            if (config.securityType == 4) {
                sslUtil = SSLUtil(TrustAllTrustManager())
            } else {
                // The cast selects the single-TrustManager constructor; with null, trust falls to
                // the default SSL context setup.
                sslUtil = SSLUtil(null as TrustManager?)
            }

            try {
                // Any failure closes the socket before rethrowing, because the caller never
                // receives conn and its finally cannot close it; non-LDAP errors become
                // CONNECT_ERROR.
                val r = conn.processExtendedOperation(StartTLSExtendedRequest(sslUtil.createSSLContext()))
                if (r.resultCode != ResultCode.SUCCESS) {
                    throw LDAPException(r)
                }
            } catch (le: LDAPException) {
                Timber.tag(TAG).v("getConnection() failed. %s", le.exceptionMessage)
                conn.close()
                throw le
            } catch (e: Exception) {
                Timber.tag(TAG).v("getConnection() failed. %s", e.message)
                conn.close()
                throw LDAPException(ResultCode.CONNECT_ERROR,
                        StaticUtils.getExceptionMessage(e), e)
            }
        }

        // Bind only once the connection is secured, so that StartTLS never sends the password in clear
        try {
            conn.bind(config.bindDN, config.bindPassword)
        } catch (le: LDAPException) {
            // Closed here for the same reason: a connection whose bind failed is never returned.
            conn.close()
            throw le
        }

        return conn
    }

    @Throws(LDAPException::class)
    private fun createLDAPSockFactory(securityType: Int): SocketFactory? {
        // Security types 1 and 2 use LDAPS; type 2 skips certificate validation
        when (securityType) {
            1, 2 -> {
                val sslUtil: SSLUtil
                if (securityType == 2) {
                    sslUtil = SSLUtil(TrustAllTrustManager())
                } else {
                    sslUtil = SSLUtil(null as TrustManager?)
                }

                try {
                    // Reported as LOCAL_ERROR because the failure lies in building the SSL setup,
                    // before any network contact.
                    return sslUtil.createSSLSocketFactory()
                } catch (e: Exception) {
                    Timber.tag(TAG).v("getConnection() failed. %s", e.message)
                    throw LDAPException(ResultCode.LOCAL_ERROR,
                            StaticUtils.getExceptionMessage(e), e)
                }

            }
        }
        // Reached for any type outside 1 and 2.
        return null
    }

    /**
     * Same search and first-value rule as the anonymous downloadUrl, except that a null result
     * throws instead of yielding null.
     */
    @Throws(IOException::class, LDAPSearchException::class)
    private fun searchCRL(ldapURL: String, connection: LDAPConnection, url: LDAPURL,
                          attrsParam: Array<String>): ByteArray? {
        // Checked before and after the blocking search so that a cancelled download stops without
        // using the result; each check clears the flag.
        if (Thread.interrupted()) {
            Log.d("CRLDownloader", "######### 1 interrupted() - ldap crlURL" + ldapURL)
            throw IOException("1 InterruptedIOException : $ldapURL")
        }

        val result = connection.search(url.baseDN.toString(), url.scope, url.filter,
                *attrsParam)

        if (Thread.interrupted()) {
            Log.d("CRLDownloader", "######### 2 interrupted() - ldap crlURL" + ldapURL)
            throw IOException("2 InterruptedIOException : $ldapURL")
        }

        if (result == null || result.entryCount == 0) {
            throw IOException("Can not download CRL from: $url")
        }
        val entries = result.searchEntries
        if (entries.isEmpty()) {
            throw IOException("Can not download CRL from: $url")
        }

        val entry = entries[0]
        for (attribute in entry.attributes) {
            val name = attribute.name

            if (TextUtils.isEmpty(name)) {
                continue
            }

            val value = attribute.valueByteArray
            if (value != null && value.size > 0) {
                return value
            }
        }

        return null
    }

    /**
     * Reads the URL anonymously and parses the bytes. Any exception, including a null download
     * reaching the input stream, is printed and turned into an empty list, so null is never
     * returned.
     */
    fun getCertificates(urlString: String): List<X509Certificate>? {
        try {
            val certBytes = downloadUrl(urlString, null)
            val certFactory = CertificateFactory.getInstance("X.509")
            // generateCertificates reads a single certificate or a PKCS#7 bundle, so one attribute
            // value can yield several certificates.
            val altCerts = certFactory.generateCertificates(ByteArrayInputStream(certBytes))

            val items = ArrayList<X509Certificate>()
            for (cert in altCerts) {
                // The X.509 factory produces X509Certificate instances, so this cast holds.
                items.add(cert as X509Certificate)
            }
            return items
        } catch (e: Exception) {
            e.printStackTrace()
            return Lists.newArrayList()
        }

    }
}

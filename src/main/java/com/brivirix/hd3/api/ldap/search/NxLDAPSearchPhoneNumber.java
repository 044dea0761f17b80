/*
 * Looks up a person's name in an LDAP directory from a phone number. execute reduces the number to
 * digits, trimmed to the last seven unless an exact match is requested, and builds an OR filter of
 * substring matches over seven phone attributes. It runs that filter through SearchServer once the
 * server definition validates. The substring search only narrows the candidates: pickupAttributes
 * keeps the first returned entry with a phone value equal to the caller's untrimmed number after
 * PhoneNumberManager normalization, and getName picks a name from that entry's attributes. Null
 * comes back when the input is null, the search fails or nothing matches.
 */
package com.brivirix.hd3.api.ldap.search;

import android.text.TextUtils;

import com.brivirix.hd3.api.ldap.SearchServer;
import com.brivirix.hd3.api.ldap.ServerInstance;
import com.brivirix.hd3.domain.manager.PhoneNumberManager;
import com.brivirix.hd3.domain.status.ldap.NxLDAPMatchCase;
import com.brivirix.hd3.domain.status.ldap.SearchType;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class NxLDAPSearchPhoneNumber {

    private final ServerInstance server;
    private final PhoneNumberManager phoneNumberManager;

    public NxLDAPSearchPhoneNumber(final ServerInstance server, final PhoneNumberManager phoneNumberManager) {
        this.server = server;
        this.phoneNumberManager = phoneNumberManager;
    }

    public String execute(final NxLDAPMatchCase matchCase, final String phoneNumber) {
        if (server == null || phoneNumber == null) {
            return null;
        }

        // A value of -1 turns off trimming in getNumber, so EXACTLY searches on every digit. Any
        // other match case, null included, keeps only the trailing 7 digits. For example, "+81 (3)
        // 1234-5678" gives the 11 digits "81312345678", and trimming leaves "2345678".
        int minLength = (NxLDAPMatchCase.EXACTLY == matchCase) ? -1 : 7;

        String normalizePhoneNumber = getNumber(minLength, phoneNumber);
        String queryFilter = getQueryFilter(normalizePhoneNumber);

        List<SearchResultEntry> searchResultEntries = search(queryFilter);
        String name = null;
        if (searchResultEntries != null) {
            // The original phoneNumber, not the trimmed digits, is compared here, so a shortened
            // search can only widen the candidates; a match still needs full equality after
            // normalization.
            Collection<Attribute> targetAttribtues = pickupAttributes(phoneNumber, searchResultEntries);
            name = getName(targetAttribtues);
        }
        return name;
    }

    // Keeps only the digits; when minLength > 0, only the trailing minLength digits are returned.
    private String getNumber(final int minLength, final String rawPhoneNumber) {
        StringBuffer sb = new StringBuffer();

        int length = rawPhoneNumber.length();
        for (int i = 0; i < length; i++) {
            char c = rawPhoneNumber.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }

        // When the digit count is at or below minLength, all digits are returned unchanged.
        if (minLength > 0 && sb.length() > minLength) {
            return sb.substring(sb.length() - minLength);
        } else {
            return sb.toString();
        }
    }

    private static final String [] numberTargets = new String[] {
            "otherHomePhone",
            "homePhone",
            "otherIpPhone",
            "otherMobile",
            "mobile",
            "otherTelephone",
            "telephoneNumber"
    };

    /**
     * For "2345678" the result is
     * "(|(otherHomePhone=*2345678*)(homePhone=*2345678*)...(telephoneNumber=*2345678*))". The "(|"
     * wrapper is added only when there is more than one target, since a single term is a complete
     * filter by itself.
     */
    private String getQueryFilter(final String minaturePhoneNumber) {
        boolean hasManyTarget = numberTargets.length > 1;
        StringBuffer sb = new StringBuffer();
        if (hasManyTarget) {
            sb.append("(|");
        }

        for (String target : numberTargets) {
            sb.append("(").append(target).append("=*").append(minaturePhoneNumber).append("*").append(")");
        }

        if (hasManyTarget) {
            sb.append(")");
        }

        return sb.toString();
    }

    private List<SearchResultEntry> search(final String queryFilter) {
        LinkedList<Integer> errorMessages = new LinkedList<Integer>();
        // If the server definition does not validate, no search is attempted and null is returned.
        boolean isValid = server.isDefinitionValid(errorMessages);
        if (isValid) {
            SearchServer searchServer = new SearchServer(server, queryFilter, SearchType.LDAP_SEARCH_CUSTOM_SEARCH_FILTER, true);
            searchServer.run();
            ResultCode resultCode = searchServer.getResultCode();

            System.err.println("search (" + queryFilter + ") " + resultCode);
            // Any result code other than SUCCESS returns null, which execute treats the same as no
            // match.
            if (ResultCode.SUCCESS == resultCode) {
                return searchServer.getResultEntry();
            }
        }
        return null;
    }

    /**
     * Entries are scanned in the order the server returned them, and attribute names are matched
     * case-insensitively against numberTargets. When several entries match, the earliest wins. Its
     * full attribute collection is returned so getName can read name attributes from the same
     * entry.
     */
    private Collection<Attribute> pickupAttributes(final String rawPhoneNumber, List<SearchResultEntry> resultEntries) {
        // find phone number.
        for (SearchResultEntry entry : resultEntries) {
            System.err.println("Result entry : " + entry);
            final Collection<Attribute> attributeCollection = entry.getAttributes();
            for (Attribute attribute: attributeCollection) {
                String name = attribute.getName();
                for (String target : numberTargets) {
                    if (name != null && name.toLowerCase().equalsIgnoreCase(target)) {
                        System.err.println("Attribute=" + target + " found");

                        // choose phone number.
                        ArrayList<String> values = getValues(attribute);
                        for (String value : values) {
                            System.err.println("Attribute=" + target + ": Value: " + value);
                            boolean match = compareNumber(rawPhoneNumber, value);
                            System.err.println("Match ? " + match);
                            if (match) {
                                return attributeCollection;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first non-null string among the attribute's values, or null when the attribute
     * has none.
     */
    private String getValue(Attribute attribute) {
        final ArrayList<String> values = getValues(attribute);
        for (String value : values) {
            if (value != null) return value;
        }
        return null;
    }
    /**
     * Converts each raw ASN.1 value to a string. A null attribute yields an empty list, so callers
     * can loop without a null check.
     */
    private ArrayList<String> getValues(final Attribute attribute){
        final ArrayList<String> s = new ArrayList<String>();
        if (attribute != null) {
            final ASN1OctetString[] attributeValueArray = attribute.getRawValues();
            for (ASN1OctetString value : attributeValueArray) {
                s.add(value.stringValue());
            }
        }
        return s;
    }

    /**
     * Both numbers go through the same normalizeNumber, so formatting differences vanish only as
     * far as that manager removes them. TextUtils.equals also treats two null results as equal.
     */
    private boolean compareNumber(final String rawPhoneNumber, final String rawNumber) {
        System.err.println("compareNumber(" + rawPhoneNumber + "," + rawNumber + ")");
        String normalizedPhoneNumberA = phoneNumberManager.normalizeNumber(rawPhoneNumber);
        String normalizedPhoneNumberB = phoneNumberManager.normalizeNumber(rawNumber);

        return TextUtils.equals(normalizedPhoneNumberA, normalizedPhoneNumberB);
    }

    /**
     * If an attribute name appears more than once, the later occurrence overwrites the earlier
     * value. A null collection leaves all four names null, so buildName returns null.
     */
    private String getName(Collection<Attribute> resultAttributes) {
        String displayName = null;
        String cn = null;
        String forstName = null;
        String lastName = null;
        System.err.println("getName()");
        if (resultAttributes != null) {
            for (Attribute attribute: resultAttributes) {
                String name = attribute.getName();
                if (name != null) {
                    if (name.equalsIgnoreCase("displayName")) {
                        displayName = getValue(attribute);
                    } else if (name.equalsIgnoreCase("cn")) {
                        cn = getValue(attribute);
                    } else if (name.equalsIgnoreCase("givenName")) {
                        forstName = getValue(attribute);
                    } else if (name.equalsIgnoreCase("sn")) {
                        lastName = getValue(attribute);
                    }
                }
            }
        }

        return buildName(displayName, cn, forstName, lastName);
    }

    /**
     * The order of preference is displayName, then cn, then surname followed by given name, then
     * given name alone, then surname alone. Empty strings count as missing. For example, sn
     * "Smith" with givenName "Ann" and no displayName or cn yields "Smith Ann".
     */
    private String buildName(final String displayName, final String cn, final String forstName, final String lastName) {
        System.err.println("buildName(" + displayName + "," + cn + "," + forstName + "," + lastName + ")");
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }

        if (!TextUtils.isEmpty(cn)) {
            return cn;
        }

        if (!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(forstName)) {
            StringBuffer sb = new StringBuffer();
            sb.append(lastName);
            sb.append(" ");
            sb.append(forstName);
            return sb.toString();
        }

        if (!TextUtils.isEmpty(forstName)) {
            return forstName;
        }

        if (!TextUtils.isEmpty(lastName)) {
            return lastName;
        }

        return null;
    }

}

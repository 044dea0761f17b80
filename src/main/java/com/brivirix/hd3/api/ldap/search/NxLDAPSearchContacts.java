/*
 * Runs an LDAP search for directory entries that carry any phone attribute and turns each returned
 * entry into an LDAPContactEntity handed to a caller-supplied listener. executeToResultCallback
 * stores the listener, builds an OR presence filter over numberTargets, widens a non-empty
 * attribute set with those phone attributes and delegates to searchToResultCallback. That method
 * checks the server definition, runs a SearchServer wired to mContactSearchResultListener and maps
 * the LDAP result code into a SearchResult. For each entry the listener fills name, organization,
 * display name, phones, email, photo and raw JSON, stamps the account, folder and search-start
 * values and passes the contact on through mUpdateResultItemListener, the state shared between the
 * two entry points.
 */
package com.brivirix.hd3.api.ldap.search;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.collect.Lists;
import timber.log.Timber;
import com.brivirix.hd3.api.ldap.SearchServer;
import com.brivirix.hd3.api.ldap.ServerInstance;
import com.brivirix.hd3.domain.entity.LDAPContactEntity;
import com.brivirix.hd3.domain.manager.PhoneNumberManager;
import com.brivirix.hd3.domain.model.contact.ContactField;
import com.brivirix.hd3.domain.model.contact.DataContactField;
import com.brivirix.hd3.domain.repository.LDAPRepository;
import com.brivirix.hd3.domain.status.ldap.SearchType;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AsyncRequestID;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NxLDAPSearchContacts {
    private static final String TAG = "NxLDAPSearchContacts";
    private final ServerInstance instance;
    private final LDAPRepository repository;
    private final PhoneNumberManager phoneNumberManager;
    /**
     * saveAccountKey, saveFolderId and searchStartTimeMillis are stamped onto every contact built
     * by the listener, so all contacts from one search share the same update id.
     */
    private final long saveAccountKey;
    private final long saveFolderId;
    private final long searchStartTimeMillis;
    /**
     * Passed to SearchServer as its time limit argument.
     */
    private static final int SEARCH_TIME_LIMIT_MAX_SECOUND = 300;
    /**
     * Passed to SearchServer as its result count argument.
     */
    private static final int SEARCH_RESULT_COUNT_MAX = 0;
    private UpdateResultItemListener mUpdateResultItemListener;

    /**
     * Drives both the search filter and the attributes added to a non-empty request set, so
     * editing this array changes which entries match and which phone attributes come back.
     */
    private static final String[] numberTargets = new String[]{"telephoneNumber", "homePhone", "mobile", "otherHomePhone", "otherMobile", "otherTelephone"};

    public NxLDAPSearchContacts(final LDAPRepository repository,
            final PhoneNumberManager phoneNumberManager,
            final ServerInstance instance,
            final long saveAccountKey,
            final long saveFolderId,
            final long searchStartTimeMillis) {
        this.repository = repository;
        this.phoneNumberManager = phoneNumberManager;
        this.instance = instance;
        this.saveAccountKey = saveAccountKey;
        this.saveFolderId = saveFolderId;
        this.searchStartTimeMillis = searchStartTimeMillis;
    }

    /**
     * Receives each fully populated contact, one call per entry returned by the search.
     */
    public interface UpdateResultItemListener {
        void saveLDAPContact(LDAPContactEntity ldapContact);
    }

    public SearchResult executeToResultCallback(final Context context,
            final Set<String> searhAttributesNameList,
            final UpdateResultItemListener udpateResultItemListener) {

        // A null instance ends the call here with count -1, before the listener is stored or any
        // filter is built.
        if (instance == null) {
            Timber.tag("LDAPContact").d("server == null");
            return new SearchResult(SearchResult.Code.Unavailable, ResultCode.UNAVAILABLE.toString(), -1);
        }
        mUpdateResultItemListener = udpateResultItemListener;
        final String filter = searchContactsFilter();
        // The caller's set is changed in place, so it must be mutable and will still hold the six
        // phone attributes after the call.
        if (searhAttributesNameList.size() > 0) {//세부속성 선택이 없을 경우 전부를 search하도록...특정 속성이 있을경우 연락처에 필요한 속성을 추가한다 
        	for (String phoneAttribute : numberTargets) {
        		searhAttributesNameList.add(phoneAttribute);
			}
        }
        return searchToResultCallback(context, filter, searhAttributesNameList);
    }

    /**
     * Result of one search; count is the searcher's result count on success and -1 on every other
     * path.
     */
    public static class SearchResult {
        public final int count;
        public final Code resultCode;
        public final String resultMessage;

        public enum Code {
            Success,
            Failed,
            Unavailable,
            InvalidDNSyntax,
            ConnectionError
        }

        public SearchResult(
                final Code resultCode,
                final String resultMessage,
                final int count) {
            this.resultCode = resultCode;
            this.resultMessage = resultMessage;
            this.count = count;
        }
    }

    /**
     * Builds a contact holding only the raw JSON of the entry, with none of the structured fields
     * the listener fills.
     */
    private LDAPContactEntity createLdapContactFormEntry(SearchResultEntry entry) throws JSONException {
        final LDAPContactEntity ldapContact = this.repository.createEmptyLDAPContact();
        setResultEntryToJson(ldapContact, entry);
        return ldapContact;
    }

    /**
     * True only when cn is present together with telephoneNumber, homePhone or mobile; an entry
     * with cn and only otherMobile gives false.
     */
    private boolean hasContactAttributes(final Entry e) {
        if (!e.hasAttribute("cn")) {
            return false;
        }
        return e.hasAttribute("telephoneNumber") ||
                e.hasAttribute("homePhone") ||
                e.hasAttribute("mobile");
    }

    /**
     * Produces "(|(telephoneNumber=*)(homePhone=*)...)" with one presence term per numberTargets
     * element, so an entry matches when it has at least one of those attributes.
     */
    private String searchContactsFilter() {
        final StringBuffer searchStringFilter = new StringBuffer();
        searchStringFilter.append("(|");
        for (String target : numberTargets) {
        	searchStringFilter.append("(").append(target).append("=*").append(")");
		}
        searchStringFilter.append(")");

        return searchStringFilter.toString();
    }

    /**
     * Search callback that converts each returned entry into a contact; the result and completion
     * callbacks do nothing.
     */
    private SearchServer.ContactSearchResultListener mContactSearchResultListener = new SearchServer.ContactSearchResultListener() {

        @Override
        public void searchResultReceived(AsyncRequestID requestID, com.unboundid.ldap.sdk.SearchResult searchResult) {

        }

        @Override
        public void searchEntryReturned(final SearchResultEntry searchEntry) {

            final LDAPContactEntity ldapContact = repository.createEmptyLDAPContact();

            // getAttributeValue yields only the first value of an attribute, or null when it is
            // absent, so extra values of multi-valued attributes are left out of the structured
            // fields.
            String firstName = searchEntry.getAttributeValue("givenName");
            String lastName = searchEntry.getAttributeValue("sn");
            String middleName = null;
            String suffix = null;
            String prefix = null;
            String phoneticFirstName = null;
            String phoneticMiddleName = null;
            String phoneticLastName = null;

            ContactField.StructureName name = new ContactField.StructureName(
            		-1L, 
            		firstName,
                    middleName,
                    lastName,
                    phoneticFirstName,
                    phoneticMiddleName,
                    phoneticLastName,
                    prefix,
                    suffix, null);
            ldapContact.setStructureName(name);

            String company = searchEntry.getAttributeValue("o");
            String department = null;
            String jobDescription = searchEntry.getAttributeValue("title");
            String jobTitle = null;

            ContactField.Organization org = new ContactField.Organization(-1L, company, jobTitle, department, jobDescription, null);
            ldapContact.setOrganization(org);

            // The display name joins first and last name with a comma: givenName "Ann" and sn
            // "Lee" give "Ann, Lee", only sn gives "Lee", and neither gives an empty string.
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(name.getFirstName())) {
                sb.append(name.getFirstName());
            }
            if (!TextUtils.isEmpty(name.getLastName())) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(name.getLastName());
            }
            ldapContact.setDefaultDisplayName(sb.toString());

            List<ContactField.PhoneNumber> phoneNumbers = Lists.newArrayList();
            // Phones are added in a fixed order: homePhone and telephoneNumber both as Home,
            // mobile and otherMobile as Mobile, otherHomePhone and otherTelephone as Other; empty
            // or missing values are skipped.
            String contactPhone = searchEntry.getAttributeValue("homePhone");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber homePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Home, null, contactPhone);
                phoneNumbers.add(homePhone);
            }

            contactPhone = searchEntry.getAttributeValue("telephoneNumber");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber homePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Home, null, contactPhone);
                phoneNumbers.add(homePhone);
            }

            contactPhone = searchEntry.getAttributeValue("mobile");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber mobilePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Mobile, null, contactPhone);
                phoneNumbers.add(mobilePhone);
            }

            contactPhone = searchEntry.getAttributeValue("otherMobile");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber mobilePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Mobile, null, contactPhone);
                phoneNumbers.add(mobilePhone);
            }
            
            contactPhone = searchEntry.getAttributeValue("otherHomePhone");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber homePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Other, null, contactPhone);
                phoneNumbers.add(homePhone);
            }

            contactPhone = searchEntry.getAttributeValue("otherTelephone");
            if (!TextUtils.isEmpty(contactPhone)) {
                ContactField.PhoneNumber homePhone = new ContactField.PhoneNumber(-1L, DataContactField.PhoneType.Other, null, contactPhone);
                phoneNumbers.add(homePhone);
            }

            List<ContactField.EmailAddress> emailAddresses = Lists.newArrayList();
            String mailAddress = searchEntry.getAttributeValue("mail");
            if (!TextUtils.isEmpty(mailAddress)) {
                // The same mail value fills both address fields of the email entry.
                ContactField.EmailAddress mainDayMailAddress = new ContactField.EmailAddress(-1L, DataContactField.EmailType.Email1,
                        null, mailAddress, mailAddress);
                emailAddresses.add(mainDayMailAddress);
            }
            ldapContact.setPhoneNumbers(phoneNumbers);
            ldapContact.setEmailAddresses(emailAddresses);

            // jpegPhoto is preferred and photo is tried only when it is missing; picture size is
            // set only when some bytes were found.
            byte[] picture = searchEntry.getAttributeValueBytes("jpegPhoto");
            ldapContact.setPictureBytes(picture);
            if (ldapContact.getPictureBytes() == null) {
                picture = searchEntry.getAttributeValueBytes("photo");
                ldapContact.setPictureBytes(picture);
            }
            if(ldapContact.getPictureBytes() != null) {
                ldapContact.setPictureSize(ldapContact.getPictureBytes().length);
            }
            // If the JSON build fails the error is logged and the contact is still saved, but
            // setRawJsonData is never reached, so it carries no raw JSON.
            try {
                setResultEntryToJson(ldapContact, searchEntry);
            } catch (JSONException e) {
                Log.d("LDAPContact", e.getMessage());
                e.printStackTrace();
            }
            
            // These three values come from the constructor and are set last, after all
            // entry-derived fields.
            ldapContact.setAccountKey(saveAccountKey);
            ldapContact.setMailBoxKey(saveFolderId);
            ldapContact.setUpdateId(searchStartTimeMillis);
            
            // A null listener means entries are built but not stored, which happens if
            // searchToResultCallback is called before executeToResultCallback has set one.
            if(mUpdateResultItemListener != null) {
            	mUpdateResultItemListener.saveLDAPContact(ldapContact);
            }
            
        }

        @Override
        public void searchResultComplete() {
        }
    };

    /**
     * Builds a JSON array of single-key objects, one per attribute that has values, keyed by the
     * lowercased name; for example mail with values a and b becomes {"mail":["a","b"]}. Photo
     * attributes and attributes without values are left out.
     */
    private void setResultEntryToJson(LDAPContactEntity ldapContactEntity, SearchResultEntry searchEntry) throws JSONException {
        final Collection<Attribute> attributes = searchEntry.getAttributes();
        JSONArray entryJson = new JSONArray();
        for (Attribute a : attributes) {
            JSONObject attrJson = new JSONObject();
            if (a.hasValue()) {
                final String attr = a.getName();
                if(LDAPContactEntity.isPhotoAttribute(attr.toLowerCase())) continue;

                String[] attrValues = a.getValues();
                JSONArray values = new JSONArray();
                for (String v : attrValues) {
                    values.put(v);
                }
                attrJson.put(attr.toLowerCase(), values);
                entryJson.put(attrJson);
            }
        }
        // The DN and message id of the entry are stored alongside the array.
        ldapContactEntity.setRawJsonData(searchEntry.getDN(), searchEntry.getMessageID(), entryJson);
    }

    /**
     * Requires a non-null instance, since it calls isDefinitionValid on it without a check.
     */
    public SearchResult searchToResultCallback(final Context context,
            final String filter,
            final Set<String> searchAttributesNameList) {
        final List<Integer> unacceptableReasons = new LinkedList<Integer>();
        // Any reason collected in unacceptableReasons leads to the same InvalidDNSyntax result;
        // the reasons are not reported.
        final boolean isValid = instance.isDefinitionValid(unacceptableReasons);

        if (isValid) {
            final SearchServer searcher = new SearchServer(
                    instance,
                    filter,
                    SearchType.LDAP_SEARCH_CUSTOM_SEARCH_FILTER,
                    SEARCH_RESULT_COUNT_MAX,
                    SEARCH_TIME_LIMIT_MAX_SECOUND,
                    false);
            searcher.setSearchAttributes(searchAttributesNameList);
            searcher.setSearchResultListener(mContactSearchResultListener);
            // The result code and count are read right after execute returns, so execute must have
            // finished the search by then.
            searcher.execute();

            final ResultCode resultCode = searcher.getResultCode();
            Timber.tag("LDAPContact").d("search (" + filter + ") " + resultCode);
            System.err.println("search (" + filter + ") " + resultCode);
            // Only SUCCESS yields a count; any other code is reported as Failed with its text.
            if (ResultCode.SUCCESS == resultCode) {
                return new SearchResult(SearchResult.Code.Success, "", searcher.getResultCount());
            } else {
                Timber.tag("LDAPContact").d("search fail address : " + instance.toString());
                return new SearchResult(SearchResult.Code.Failed, resultCode.toString(), -1);
            }
        } else {
            Timber.tag("LDAPContact").d("search isValid : false");
            return new SearchResult(SearchResult.Code.InvalidDNSyntax, ResultCode.INVALID_DN_SYNTAX.toString(), -1);
        }
    }

    /**
     * Returns the first non-null decoded value, or null when the attribute is null or has no
     * values.
     */
    private String getValue(final Attribute attribute) {
        ArrayList<String> values = getValues(attribute);
        for (String val : values) {
            if (val != null)
                return val;
        }
        return null;
    }

    /**
     * Decodes every raw value with stringValue; a null attribute gives an empty list rather than
     * null.
     */
    private ArrayList<String> getValues(final Attribute attribute) {
        ArrayList<String> values = new ArrayList<String>();
        if (attribute != null) {
            ASN1OctetString[] octet = attribute.getRawValues();
            for (ASN1OctetString string : octet) {
                values.add(string.stringValue());
            }
        }
        return values;
    }
}

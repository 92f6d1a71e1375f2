/*
 * Provides static helpers shared across the plugin: parsing email domains and comma lists, joining
 * and truncating strings, and null/blank handling. It also serializes objects to indented JSON
 * with one shared Jackson mapper, and reduces an AuthenticationTracker to a sorted map for support
 * output. The class cannot be instantiated and keeps no state apart from the mapper and the
 * cache-control constants.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import de.priritor.usersync.api.LabelValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.core.CacheControl;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    private Utils() {

    }


    /**
     * A single mapper with INDENT_OUTPUT enabled backs createIntendedJson, asJson and
     * asJsonString, so all three produce pretty-printed JSON.
     */
    private static final ObjectMapper om;

    static {
        om = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    }

    @Nullable
    public static String getDomainPartFromEmailAddress(@Nullable final String emailAddress) {
        if (emailAddress == null) {
            return null;
        }
        if (!emailAddress.contains("@")) {
            return emailAddress;
        }
        String[] splitted = emailAddress.split("@");

        return splitted[splitted.length - 1];
    }


    /**
     * Never returns null: null or blank input gives an empty list. Otherwise it splits on commas,
     * trims each part and drops blank parts, so " a, ,b " gives ["a", "b"].
     */
    public static List<String> splitString(String string) {
        List<String> ret;
        if (string != null && !string.trim().isEmpty()) {
            ret = new ArrayList<>();
            String[] splitted = string.split(",");
            for (String s : splitted) {
                if (!s.trim().isEmpty()) {
                    ret.add(s.trim());
                }
            }
        }      else    {
            ret = new ArrayList<>();
        }
        return ret;
    }

    public static String unescapeHTML(String htmlString) {
        return StringEscapeUtils.unescapeHtml(htmlString);
    }

    /**
     * A null list gives null and an empty list gives "". Each element is wrapped in surroundWith,
     * where null counts as "", and a null delimiter joins elements directly, e.g. ["a","b"] with
     * "," and "'" gives "'a','b'".
     */
    public static String join(final List<? extends Object> stringList, final String delimiter, String surroundWith) {
        if (stringList == null) {
            return null;
        }
        if (stringList.isEmpty()) {
            return "";
        }
        if (surroundWith == null) {
            surroundWith = "";
        }
        if (stringList.size() == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(surroundWith);
            sb.append(stringList.get(0).toString());
            sb.append(surroundWith);
            return sb.toString();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(surroundWith);
        sb.append(stringList.get(0));
        sb.append(surroundWith);
        for (int i = 1; i < stringList.size(); i++) {
            if (delimiter != null) {
                sb.append(delimiter);
            }
            sb.append(surroundWith);
            sb.append(stringList.get(i).toString());
            sb.append(surroundWith);
        }

        return sb.toString();
    }

    /**
     * truncate a string if its longer than the length
     * @param value a string
     * @param length the allowed length of a string
     * @return the string truncated
     */
    public static String truncate(final String value, final int length) {

        // Null or empty values, and any length below 1, are returned unchanged without logging.
        if (value == null || value.isEmpty() || length < 1) {
            return value;
        }
        if (value.length() > length) {
            String ret;
            ret = value.substring(0, length - 1);
            logger.warn("Truncating {} to {}", value, length);
            return ret;
        }
        return value;
    }

    /**
     * Only blank strings become null; any other value, including one with surrounding spaces, is
     * returned untrimmed.
     */
    public static String nullForEmpty(final String value) {
        if (value != null && value.trim().isEmpty()) {
            return null;
        }
        return value;
    }

    public static final String  CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";

    /**
     * Parsed once from CC_NO_CACHE_VALUE so JAX-RS responses can reuse the same no-cache header
     * object.
     */
    public static final CacheControl ccNoCache = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    public static String createIntendedJson(final Object data) throws IOException {
        return om.writeValueAsString(data);
    }


    public static String asJson(final Object data) throws JsonProcessingException {
        return om.writeValueAsString(data);
    }


    /**
     * Never throws: on serialization failure it returns the exception message instead of JSON, so
     * callers cannot tell the two apart by type.
     */
    public static String asJsonString(final Object data)   {
        try {
            return asJson(data);
        } catch (JsonProcessingException e) {
            return e.getMessage();
        }
    }

    /**
     * Returns false for a null iterable or a null search string; otherwise it stops at the first
     * case-insensitive match.
     */
    public static boolean containsIgnoreCase(final Iterable<String> iterable, final String string) {
        if (iterable ==null || string == null) {
            return false;
        }
        for (String element : iterable) {
            if (element.equalsIgnoreCase(string)) {
                return true;
            }
        }
        return false;
    }

    public static Map<String,String> createMessageForJson(String msg) {
        // Returns an immutable single-entry map with key "message", and a null message becomes ""
        // so the JSON never holds null.
        return Collections.singletonMap("message",msg ==null ?"":msg);
    }

    /**
     * A null list yields an empty mutable map. Because each item is put into a HashMap, a later
     * item with a duplicate label overwrites the earlier value.
     */
    public static <L, V> Map<L, V> asMap(List<LabelValue<L, V>> labelValueList) {
        Map<L,V> ret = new HashMap<>();
        if (labelValueList == null)  {
            return ret;
        }
        labelValueList.forEach(item -> ret.put(item.getLabel(),item.getValue()));
        return ret;
    }

    public static Map<String,Object> reduceTracker(@Nonnull final AuthenticationTracker tracker, @Nonnull String absoluteBaseUrl) {
         // A TreeMap keeps the keys in alphabetical order, so the serialized tracker always lists
         // its fields in the same order.
         final Map<String,Object> toReturn = new TreeMap<>();
         toReturn.put("trackerId",tracker.getTrackerId());
         toReturn.put("created",tracker.getCreated());
         toReturn.put("lastModified",tracker.getLastModified());
         toReturn.put("originalUrl",tracker.getOriginalUrl());
         toReturn.put("userId",tracker.getUserId());
         toReturn.put("status",tracker.getStatus());
         toReturn.put("samlStatus",tracker.getSamlStatus());
         toReturn.put("samlRequestId",tracker.getSamlRequestId());
         toReturn.put("exceptionInfos",tracker.getExceptionInfos());
         // The download link is the given base URL with the support-information admin REST path
         // and this tracker's id appended as idList.
         toReturn.put("trackerDownloadLink",absoluteBaseUrl+"/rest/samlsso-admin/1.0/reconfigure/supportinformation/admin?idList="+tracker.getTrackerId());
         return toReturn;
    }

}

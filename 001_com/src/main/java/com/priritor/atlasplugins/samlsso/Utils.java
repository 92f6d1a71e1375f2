/*
 * Static helpers used across the plugin. They split, join and normalise strings and do
 * case-insensitive lookup. They write JSON through one shared indenting Jackson mapper. They also
 * turn an authentication tracker into a sorted map or into a user-facing error text. The only
 * state is the shared mapper and the parsed no-cache header, both built at class initialisation.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.priritor.atlasplugins.samlsso.configuration.SamlRunningIdPConfiguration;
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
   * Indented output applies to every JSON method here, asJson included, because all of them share
   * this mapper.
   */
  private static final ObjectMapper om = new ObjectMapper()
      .enable(SerializationFeature.INDENT_OUTPUT);

  public static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
  /**
   * Parsed once from the header text above, so responses can reuse one CacheControl value.
   */
  public static final CacheControl ccNoCache = CacheControl.valueOf(CC_NO_CACHE_VALUE);

  @Nullable
  public static String getDomainPartFromEmailAddress(@Nullable String emailAddress) {
    if (emailAddress == null) {
      return null;
    }
    if (!emailAddress.contains("@")) {
      return emailAddress;
    }
    String[] splitted = emailAddress.split("@");
    return splitted[splitted.length - 1];
  }

  public static List<String> splitString(String string) {
    List<String> ret;
    // Null or blank input gives an empty mutable list. Otherwise parts are trimmed and blank ones
    // dropped, so " a, ,b " gives [a, b].
    if (string != null && !string.trim().isEmpty()) {
      ret = new ArrayList<>();
      String[] splitted = string.split(",");
      for (String s : splitted) {
        if (!s.trim().isEmpty()) {
          ret.add(s.trim());
        }
      }
    } else {
      ret = new ArrayList<>();
    }
    return ret;
  }

  public static String unescapeHTML(String htmlString) {
    return StringEscapeUtils.unescapeHtml(htmlString);
  }

  public static String join(List<? extends Object> stringList, String delimiter, String surroundWith) {
    if (stringList == null) {
      return null;
    }
    if (stringList.isEmpty()) {
      return "";
    }
    // Each element is wrapped in surroundWith on both sides, and a null delimiter puts the wrapped
    // elements side by side. Example: [a, b] with delimiter , and surroundWith ' gives 'a','b'.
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

  public static String truncate(String value, int length) {
    if (value == null || value.isEmpty() || length < 1 || value.length() <= length) {
      return value;
    }
    String ret = value.substring(0, length - 1);
    logger.warn("Truncating {} to {}", value, length);
    return ret;
  }

  public static String nullForEmpty(String value) {
    // Whitespace-only strings also count as empty and become null; non-blank strings keep their
    // surrounding whitespace.
    if (value != null && value.trim().isEmpty()) {
      return null;
    } else {
      return value;
    }

  }

  public static String createIntendedJson(Object data) throws IOException {
    return om.writeValueAsString(data);
  }

  public static String asJson(Object data) throws JsonProcessingException {
    return om.writeValueAsString(data);
  }

  /**
   * On a serialisation failure the exception message is returned in place of JSON, so the result
   * is a string either way.
   */
  public static String asJsonString(Object data) {
    try {
      return asJson(data);
    } catch (JsonProcessingException e) {
      return e.getMessage();
    }
  }
  
    public static boolean containsIgnoreCase(Iterable<String> iterable, String string) {
        if (iterable == null || string == null) {
            return false;
        }
        for (String element : iterable) {
            if (element.equalsIgnoreCase(string)) {
                return true;
            }
        }
        return false;
    }

  public static Map<String, String> createMessageForJson(String msg) {
    // A null message becomes an empty one, and the single-entry map cannot be modified.
    return Collections.singletonMap("message", msg == null ? "" : msg);
  }

  public static <L, V> Map<L, V> asMap(List<LabelValue<L, V>> labelValueList) {
    Map<L, V> ret = new HashMap<>();
    if (labelValueList == null) {
      return ret;
    }
    // A label that occurs twice keeps the value of its later entry; a null list gives an empty
    // map.
    labelValueList.forEach(item -> {
      ret.put(item.getLabel(), item.getValue());
    });
    return ret;
  }

  public static Map<String, Object> reduceTracker(@Nonnull AuthenticationTracker tracker,
                                                  @Nonnull String absoluteBaseUrl) {
    // TreeMap keeps the keys in alphabetical order, so the serialised output lists its fields in a
    // stable order.
    Map<String, Object> toReturn = new TreeMap<>();
    toReturn.put("trackerId", tracker.getTrackerId());
    toReturn.put("created", tracker.getCreated());
    toReturn.put("lastModified", tracker.getLastModified());
    toReturn.put("originalUrl", tracker.getOriginalUrl());
    toReturn.put("userId", tracker.getUserId());
    toReturn.put("status", tracker.getStatus());
    toReturn.put("samlStatus", tracker.getSamlStatus());
    toReturn.put("samlRequestId", tracker.getSamlRequestId());
    toReturn.put("exceptionInfos", tracker.getExceptionInfos());
    // Appends the support-information REST path and the tracker id, as the idList query parameter,
    // to absoluteBaseUrl; a trailing slash on the base gives a double slash.
    toReturn.put("trackerDownloadLink",
        absoluteBaseUrl + "/rest/samlsso-admin/1.0/reconfigure/supportinformation/admin?idList=" + tracker
            .getTrackerId());
    return toReturn;
  }

  @Nonnull
  public static String createAuthenticationErrorMessage(@Nonnull final AuthenticationTracker tracker,
                                                        final String userIdFromIdP,
                                                        @Nonnull final SamlRunningIdPConfiguration samlRunning) {
    final String errorMessage = "The user '%s' could not be found on your system via the received %s. In order to log in as a user, the user must be present on your system. Please ask your administrator to check tracker %s for more info.";
    String attributeName;
    // A switch on a String throws NullPointerException when the attribute name is null. Known
    // names get readable labels and any other name is inserted verbatim. Example: user jdoe,
    // ATTR_NAME and tracker T7 give "The user 'jdoe' could not be found on your system via the
    // received username..." ending with tracker T7.
    switch (samlRunning.getFindByAttributeName()) {
      case "ATTR_EMAIL":
        attributeName = "email address";
        break;
      case "ATTR_NAME":
        attributeName = "username";
        break;
      default:
        attributeName = samlRunning.getFindByAttributeName();
    }
    return String.format(errorMessage, userIdFromIdP, attributeName, tracker.getTrackerId());
  }
}

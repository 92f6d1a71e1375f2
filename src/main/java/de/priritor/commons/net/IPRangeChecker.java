/*
 * Decides whether a request may pass by matching its remote address against a list of allowed
 * entries. The public check parses the remote address once and tries each trimmed entry in turn.
 * The package-level check parses one entry and compares the leading prefix bits of both addresses.
 */
package de.priritor.commons.net;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.List;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the address a request comes from against allowed addresses and ranges in CIDR notation, IPv4
 * ("10.0.0.0/8", "192.168.1.7") and IPv6 ("2001:db8::/32", "::1").
 */
public final class IPRangeChecker {

    private static final Logger logger = LoggerFactory.getLogger(IPRangeChecker.class);

    private IPRangeChecker() {
    }

    /**
     * The address is the request's remote address; forwarding headers are not trusted. No allowed entries means that
     * every address is allowed. An entry that is no address or range allows nothing and is logged.
     */
    public static boolean isInRange(HttpServletRequest request, @Nullable List<String> ipsOrCidrs) {
        if (ipsOrCidrs == null || ipsOrCidrs.isEmpty()) {
            return true;
        }
        final InetAddress remoteAddress;
        // A null or unparsable remote address denies the request instead of throwing; the
        // NullPointerException comes from startsWith on null.
        try {
            final String remoteAddr = request.getRemoteAddr();
            // A bracketed IPv6 form such as "[::1]" needs forUriString, while forString takes the
            // bare form.
            remoteAddress = remoteAddr.startsWith("[") ? InetAddresses.forUriString(remoteAddr) : InetAddresses.forString(remoteAddr);
        } catch (IllegalArgumentException | NullPointerException e) {
            logger.warn("The remote address {} is no IP address", request.getRemoteAddr());
            return false;
        }
        for (String entry : ipsOrCidrs) {
            // Null and blank entries are skipped, and the first matching entry ends the loop.
            if (entry != null && !entry.trim().isEmpty() && isInRange(remoteAddress, entry.trim())) {
                return true;
            }
        }
        return false;
    }

    static boolean isInRange(InetAddress address, String ipOrCidr) {
        final int slash = ipOrCidr.indexOf('/');
        final InetAddress rangeAddress;
        final int prefixLength;
        try {
            rangeAddress = InetAddresses.forString(slash < 0 ? ipOrCidr : ipOrCidr.substring(0, slash));
            // The limit is 32 bits for IPv4 and 128 for IPv6, and an entry without a slash
            // compares all of them as an exact address. A non-numeric prefix throws
            // NumberFormatException, which is an IllegalArgumentException and is caught below.
            final int maxPrefixLength = rangeAddress.getAddress().length * 8;
            prefixLength = slash < 0 ? maxPrefixLength : Integer.parseInt(ipOrCidr.substring(slash + 1));
            if (prefixLength < 0 || prefixLength > maxPrefixLength) {
                throw new IllegalArgumentException("prefix length out of range");
            }
        } catch (IllegalArgumentException e) {
            logger.warn("Allowed IP entry {} is no IP address or CIDR range, it is left out", ipOrCidr);
            return false;
        }
        final byte[] addressBytes = address.getAddress();
        final byte[] rangeBytes = rangeAddress.getAddress();
        // An IPv4 address never matches an IPv6 entry, and an IPv6 address never matches an IPv4
        // entry.
        if (addressBytes.length != rangeBytes.length) {
            return false;
        }
        // Prefix 0 compares nothing, so it matches every address of the same family.
        for (int bit = 0; bit < prefixLength; bit++) {
            final int mask = 0x80 >> (bit % 8);
            if ((addressBytes[bit / 8] & mask) != (rangeBytes[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}

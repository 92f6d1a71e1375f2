/*
 * Checks whether a request's remote address falls within a list of single addresses and CIDR
 * ranges, for both IPv4 and IPv6. An empty list lets every address through, and a list made only
 * of unparsable entries lets none through.
 */
package de.priritor.commons.net;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IPRangeCheckerTest {

    /**
     * A proxy request that answers only getRemoteAddr and returns null for every other call, so
     * the checker can use nothing but the remote address.
     */
    private static HttpServletRequest from(String remoteAddress) {
        return (HttpServletRequest) Proxy.newProxyInstance(IPRangeCheckerTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getRemoteAddr".equals(method.getName()) ? remoteAddress : null);
    }

    @Test
    void ipv4AddressesAndRanges() {
        assertTrue(IPRangeChecker.isInRange(from("10.1.2.3"), Arrays.asList("192.168.0.1", "10.0.0.0/8")));
        assertTrue(IPRangeChecker.isInRange(from("192.168.0.1"), Arrays.asList("192.168.0.1")));
        assertTrue(IPRangeChecker.isInRange(from("172.16.5.4"), Arrays.asList("172.16.0.0/12")));
        assertFalse(IPRangeChecker.isInRange(from("172.32.0.1"), Arrays.asList("172.16.0.0/12")));
        assertFalse(IPRangeChecker.isInRange(from("192.168.0.2"), Arrays.asList("192.168.0.1")));
    }

    @Test
    void ipv6AddressesAndRanges() {
        assertTrue(IPRangeChecker.isInRange(from("2001:db8:0:1::17"), Arrays.asList("2001:db8::/32")));
        assertFalse(IPRangeChecker.isInRange(from("2001:db9::1"), Arrays.asList("2001:db8::/32")));
        // The full and compressed forms of the IPv6 loopback count as the same address.
        assertTrue(IPRangeChecker.isInRange(from("0:0:0:0:0:0:0:1"), Arrays.asList("::1")));
        // The IPv6 loopback is not matched by the IPv4 loopback entry.
        assertFalse(IPRangeChecker.isInRange(from("::1"), Arrays.asList("127.0.0.1", "10.0.0.0/8")));
        assertTrue(IPRangeChecker.isInRange(from("::ffff:10.0.0.7"), Arrays.asList("10.0.0.0/8")));
    }

    @Test
    void noEntriesAllowAllAndAnInvalidEntryAllowsNothing() {
        // An empty list allows any address.
        assertTrue(IPRangeChecker.isInRange(from("203.0.113.9"), Collections.emptyList()));
        // A host name and a prefix of 33, beyond IPv4's 32 bits, are both invalid, and with no
        // valid entry left the address is refused.
        assertFalse(IPRangeChecker.isInRange(from("203.0.113.9"), Arrays.asList("example.com", "203.0.113.0/33")));
    }
}

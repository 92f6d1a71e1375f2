/*
 * Moves SAML messages between servlet requests and responses and the XML layer in SamlXml, in both
 * directions. Reading picks SAMLResponse before SAMLRequest and treats a GET as the Redirect
 * binding, where the payload is base64 then raw-inflated; any other method is treated as POST,
 * where it is base64 only. The bytes go to SamlXml.parse, and the resulting Incoming keeps the
 * request so that relay state and the query signature can be checked afterwards. Sending either
 * builds a signed query and redirects, or signs the XML, base64-encodes it and writes a
 * self-submitting HTML form.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.SecurityException;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.owasp.encoder.Encode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The HTTP-Redirect binding (deflated, base64, the signature in the query) and the HTTP-POST binding
 * (base64 in an auto-submitting form, the signature in the XML), both ways.
 */
final class SamlBindings {

    private static final Logger logger = LoggerFactory.getLogger(SamlBindings.class);
    static final String SAML_REQUEST = "SAMLRequest";
    static final String SAML_RESPONSE = "SAMLResponse";
    static final String RELAY_STATE = "RelayState";
    private static final String SIG_ALG = "SigAlg";
    private static final String SIGNATURE = "Signature";
    /**
     * Cap on inflated Redirect payloads: 1 << 20 is 1,048,576 bytes, checked after each chunk that
     * inflate writes.
     */
    private static final int MAX_INFLATED_BYTES = 1 << 20;
    /**
     * Only these URIs are accepted as SigAlg on an incoming query; any other value makes
     * isQuerySignatureValid return false before any key is tried.
     */
    private static final List<String> QUERY_SIGNATURE_ALGORITHMS = List.of(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256,
            SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA384, SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA512,
            SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA1);

    private SamlBindings() {
    }

    static String relayStateParameter(String configuredName) {
        // A null, empty or blank name falls back to RelayState; otherwise the trimmed name is
        // used, so " rs " reads the parameter rs.
        return configuredName == null || configuredName.trim().isEmpty() ? RELAY_STATE : configuredName.trim();
    }

    /**
     * A SAML message that came in with a request.
     */
    static final class Incoming {
        /**
         * Either SAMLResponse or SAMLRequest; it is also the first name in the query string that
         * isQuerySignatureValid rebuilds.
         */
        final String parameterName;
        /**
         * True when the request was a GET, which is how read decided that the payload had to be
         * inflated.
         */
        final boolean redirect;
        /**
         * The decoded (and, for Redirect, inflated) bytes as UTF-8 text, taken from the same bytes
         * as message.
         */
        final String xml;
        final XMLObject message;
        private final HttpServletRequest request;

        private Incoming(String parameterName, boolean redirect, String xml, XMLObject message, HttpServletRequest request) {
            this.parameterName = parameterName;
            this.redirect = redirect;
            this.xml = xml;
            this.message = message;
            this.request = request;
        }

        String binding() {
            return redirect ? "HTTP-Redirect" : "HTTP-POST";
        }

        String relayState(String configuredName) {
            return request.getParameter(relayStateParameter(configuredName));
        }

        boolean hasQuerySignature() {
            // A Signature parameter on a POST does not count; only Redirect messages carry their
            // signature in the query.
            return redirect && request.getParameter(SIGNATURE) != null;
        }

        /**
         * Whether the query carries a valid signature over message, relay state and SigAlg, made with the
         * key of one of the certificates.
         */
        boolean isQuerySignatureValid(String relayStateName, List<X509Certificate> certificates, boolean checkValidity) {
            // Works on the raw query string rather than getParameter, because the signature covers
            // the values exactly as sent, and re-encoding decoded values could differ from the
            // sender's encoding, for example %2f against %2F.
            Map<String, String> raw = rawParameters(request.getQueryString());
            String sigAlg = decode(raw.get(SIG_ALG));
            String signature = decode(raw.get(SIGNATURE));
            // A missing SigAlg, Signature or message parameter leaves nothing to verify, so the
            // result is false rather than an exception.
            if (sigAlg == null || signature == null || raw.get(parameterName) == null) {
                return false;
            }
            if (!QUERY_SIGNATURE_ALGORITHMS.contains(sigAlg)) {
                logger.warn("Signature algorithm {} is not taken", sigAlg);
                return false;
            }
            String relayName = relayStateParameter(relayStateName);
            // Rebuilds the signed string in the fixed order message, relay state, SigAlg, using
            // raw values: SAMLRequest=abc, RelayState=x and SigAlg=s give
            // SAMLRequest=abc&RelayState=x&SigAlg=s, and the relay state part is left out when the
            // query lacks it.
            StringBuilder signed = new StringBuilder(parameterName).append('=').append(raw.get(parameterName));
            if (raw.get(relayName) != null) {
                signed.append('&').append(relayName).append('=').append(raw.get(relayName));
            }
            signed.append('&').append(SIG_ALG).append('=').append(raw.get(SIG_ALG));
            byte[] signatureBytes;
            try {
                // The MIME decoder tolerates line breaks in the base64; base64 that cannot be
                // decoded yields false.
                signatureBytes = Base64.getMimeDecoder().decode(signature);
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Certificates are tried in turn and the first that verifies wins; an empty list
            // yields false.
            for (X509Certificate certificate : certificates) {
                if (checkValidity) {
                    // With checkValidity on, an expired or not-yet-valid certificate is skipped
                    // without logging instead of failing the whole check.
                    try {
                        certificate.checkValidity();
                    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                        continue;
                    }
                }
                try {
                    if (XMLSigningUtil.verifyWithURI(new BasicX509Credential(certificate), sigAlg, signatureBytes,
                            signed.toString().getBytes(StandardCharsets.UTF_8))) {
                        return true;
                    }
                } catch (SecurityException e) {
                    // An error from one certificate is only logged, and the next certificate is
                    // tried.
                    logger.debug("Query signature does not verify: {}", e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * @return the SAMLResponse or SAMLRequest of the request, or null if it has none
     */
    static Incoming read(HttpServletRequest req) throws SAMLWrapperException {
        // SAMLResponse wins when both parameters are present; with neither, null tells the caller
        // that no SAML message arrived.
        String name = req.getParameter(SAML_RESPONSE) != null ? SAML_RESPONSE : req.getParameter(SAML_REQUEST) != null ? SAML_REQUEST : null;
        if (name == null) {
            return null;
        }
        // The HTTP method alone picks the binding: GET means Redirect and a deflated payload, any
        // other method means POST and plain base64.
        boolean redirect = "GET".equalsIgnoreCase(req.getMethod());
        byte[] xml;
        try {
            byte[] decoded = Base64.getMimeDecoder().decode(req.getParameter(name));
            xml = redirect ? inflate(decoded) : decoded;
        } catch (IllegalArgumentException e) {
            // Only base64 errors are wrapped here; inflate and SamlXml.parse throw
            // SAMLWrapperException themselves.
            throw new SAMLWrapperException(name + " is not base64: " + e.getMessage(), e);
        }
        return new Incoming(name, redirect, new String(xml, StandardCharsets.UTF_8), SamlXml.parse(xml), req);
    }

    /**
     * Sends the message to the destination: by Redirect with a signed query, or by POST with a signed XML,
     * when a signing credential is given. The pass-through parameters go along unsigned.
     */
    static void send(HttpServletResponse resp, SAMLWrapper.Binding binding, String destination, String parameterName,
                     SignableSAMLObject message, String relayStateName, String relayState, Map<String, String> passThrough,
                     X509Credential signingCredential) throws SAMLWrapperException, IOException {
        String relayName = relayStateParameter(relayStateName);
        // No-cache headers keep browsers and proxies from storing the page or redirect that
        // carries the message.
        resp.setHeader("Cache-Control", "no-cache, no-store");
        resp.setHeader("Pragma", "no-cache");
        if (binding == SAMLWrapper.Binding.POST) {
            // For POST the signature lives inside the XML, so signing has to happen before toXml
            // serializes the message.
            if (signingCredential != null) {
                SamlXml.sign(message, signingCredential);
            }
            String encoded = Base64.getEncoder().encodeToString(SamlXml.toXml(message).getBytes(StandardCharsets.UTF_8));
            writePostForm(resp, destination, parameterName, encoded, relayName, relayState, passThrough);
        } else {
            // Redirect embeds no XML signature: the XML is raw-deflated, base64-encoded, then
            // URL-encoded.
            StringBuilder query = new StringBuilder(parameterName).append('=')
                    .append(encode(Base64.getEncoder().encodeToString(deflate(SamlXml.toXml(message)))));
            if (relayState != null) {
                query.append('&').append(encode(relayName)).append('=').append(encode(relayState));
            }
            if (signingCredential != null) {
                // SigAlg is appended before signing because the signature covers the query up to
                // and including SigAlg; the Signature parameter is appended afterwards and is not
                // covered.
                query.append('&').append(SIG_ALG).append('=').append(encode(SamlXml.SIGNATURE_ALGORITHM));
                try {
                    byte[] signature = XMLSigningUtil.signWithURI(signingCredential, SamlXml.SIGNATURE_ALGORITHM,
                            query.toString().getBytes(StandardCharsets.UTF_8));
                    query.append('&').append(SIGNATURE).append('=').append(encode(Base64.getEncoder().encodeToString(signature)));
                } catch (SecurityException e) {
                    throw new SAMLWrapperException("Signing the query failed: " + e.getMessage(), e);
                }
            }
            // Pass-through parameters come after Signature, so they lie outside the signed string
            // that isQuerySignatureValid rebuilds on the receiving side.
            if (passThrough != null) {
                passThrough.forEach((name, value) -> query.append('&').append(encode(name)).append('=').append(encode(value)));
            }
            // A destination that already has a query string gets the parameters after &, otherwise
            // after ?.
            resp.sendRedirect(destination + (destination.contains("?") ? "&" : "?") + query);
        }
    }

    /**
     * A page whose form posts itself to the destination on load (or on a click, without script).
     * The pass-through names and values come HTML-encoded and go in as they are.
     */
    private static void writePostForm(HttpServletResponse resp, String destination, String parameterName, String encodedMessage,
                                      String relayName, String relayState, Map<String, String> passThrough) throws IOException {
        // Destination, message and relay state are attribute-encoded below, while pass-through
        // entries reach hidden exactly as given.
        resp.setContentType("text/html;charset=UTF-8");
        PrintWriter out = resp.getWriter();
        out.println("<!DOCTYPE html>");
        out.println("<html><head><meta charset=\"utf-8\"><title>Single Sign-On</title></head>");
        // The onload handler submits the form without user action; the noscript button further
        // down serves browsers without script.
        out.println("<body onload=\"document.forms[0].submit()\">");
        out.println("<noscript><p>Your browser does not run scripts; press Continue to go on.</p></noscript>");
        out.println("<form method=\"post\" action=\"" + Encode.forHtmlAttribute(destination) + "\">");
        hidden(out, Encode.forHtmlAttribute(parameterName), Encode.forHtmlAttribute(encodedMessage));
        if (relayState != null) {
            hidden(out, Encode.forHtmlAttribute(relayName), Encode.forHtmlAttribute(relayState));
        }
        if (passThrough != null) {
            passThrough.forEach((name, value) -> hidden(out, name, value));
        }
        out.println("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>");
        out.println("</form></body></html>");
        out.flush();
    }

    private static void hidden(PrintWriter out, String name, String value) {
        // Inserts name and value verbatim inside double quotes, so callers must pass text already
        // fit for an HTML attribute.
        out.println("<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\"/>");
    }

    private static byte[] deflate(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The Deflater's nowrap flag produces raw DEFLATE data without a zlib header or checksum,
        // matching inflate; closing the stream at the end of the try block finishes compression,
        // so bytes taken before that would be incomplete.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static byte[] inflate(byte[] deflated) throws SAMLWrapperException {
        // The nowrap flag means raw DEFLATE data without a zlib header, as deflate writes it.
        Inflater inflater = new Inflater(true);
        inflater.setInput(deflated);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output with the input used up, or a dictionary requested, means the data
                // ended before the stream finished; the loop stops and returns what it has,
                // instead of spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, count);
                // The check runs after each write, so at most one 8192-byte buffer beyond the cap
                // is held before the exception.
                if (out.size() > MAX_INFLATED_BYTES) {
                    throw new SAMLWrapperException("The inflated message is larger than " + MAX_INFLATED_BYTES + " bytes");
                }
            }
        } catch (DataFormatException e) {
            throw new SAMLWrapperException("The message is not deflated: " + e.getMessage(), e);
        } finally {
            // end frees the Inflater's native memory on every path, including the size exception.
            inflater.end();
        }
        return out.toByteArray();
    }

    /**
     * The parameters of a query as they were sent, still URL-encoded; the first of a name counts.
     */
    private static Map<String, String> rawParameters(String query) {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            // Pairs with no '=' or an empty name are skipped. Names are decoded so that lookups
            // use plain names, while values stay encoded for the signed string; for a=1&a=2 the
            // value 1 is kept.
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.putIfAbsent(decode(pair.substring(0, equals)), pair.substring(equals + 1));
                }
            }
        }
        return parameters;
    }

    private static String encode(String value) {
        // URLEncoder writes a space as + and leaves letters, digits and '.', '-', '*', '_'
        // unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        // Null passes through so that a missing parameter stays null for callers.
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}

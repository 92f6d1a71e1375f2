/*
 * Answers CertificateCheckResult queries from three flags, a message and an optional certificate
 * captured at construction. Status getters return the stored values, while each detail getter
 * reads the certificate on every call and returns null, or zero for the serial, when no
 * certificate is set. The Jackson annotation leaves null properties out of JSON, so a result
 * without a certificate serializes mostly as its status fields.
 */
package de.priritor.cert.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.cert.api.CertificateCheckResult;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleCertificateCheckResultImpl implements CertificateCheckResult {
    private final boolean valid;
    private final String message;
    private final boolean privateKey;
    private final boolean expired;
    private final X509Certificate certificate;
    /**
     * Renders dates as year-month-day and 24-hour time, with a numeric zone offset such as +0100
     * placed directly after the seconds; each result has its own formatter.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
    private static final Logger logger = LoggerFactory.getLogger(SimpleCertificateCheckResultImpl.class);

    public SimpleCertificateCheckResultImpl(X509Certificate certificate, boolean valid, boolean expired, boolean privateKey, String message) {
        this.valid = valid;
        this.expired = expired;
        this.privateKey = privateKey;
        this.message = message;
        this.certificate = certificate;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isCertSet() {
        // True exactly when a certificate was passed in; check() passes one only after the PEM has
        // parsed.
        return certificate != null;
    }

    @Override
    public boolean hasPrivateKey() {
        return privateKey;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public boolean isExpired() {
        return expired;
    }

    @Override
    public String toString() {
        return "Valid: " + valid +
                "\n Expired:     " + isExpired() +
                "\n Set:         " + isCertSet() +
                "\n Private Key: " + privateKey +
                "\n Message:     " + getMessage() +
                "\n Readable:    " + (certificate == null ? "" : certificate.toString());
    }

    @Override
    public BigInteger getSerialNumber() {
        // Returns BigInteger.ZERO instead of null when no certificate is set, so this property
        // still appears in JSON output.
        return certificate == null ? BigInteger.ZERO : certificate.getSerialNumber();
    }

    @Override
    public String getIssuerDN() {
        return certificate == null ? null : certificate.getIssuerDN().getName();
    }

    @Override
    public String getNotBefore() {
        return certificate == null ? null : dateFormat.format(certificate.getNotBefore());
    }

    @Override
    public String getNotAfter() {
        return certificate == null ? null : dateFormat.format(certificate.getNotAfter());
    }

    @Override
    public String getSubjectDN() {
        return certificate == null ? null : certificate.getSubjectDN().getName();
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate == null ? null : certificate.getPublicKey();
    }

    @Override
    public String getSigAlgName() {
        return certificate == null ? null : certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate == null ? null : certificate.getSigAlgOID();
    }

    @Override
    public String getSignature() {
        // Hex.encode produces lowercase digits, so signature bytes 0x0A 0xFF read as 0aff.
        return certificate == null ? null : new String(Hex.encode(certificate.getSignature()));
    }

    @Override
    public List<String> getSubjectAlternateNames() {
        // Three outcomes: no certificate or no alternative-name extension gives null, a parse
        // failure gives an empty list after a warning, and otherwise the list holds one string per
        // name.
        if(certificate == null){
            return null;
        }
        try {
            Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
            if (sans == null) {
                return null;
            } else {
                // Each entry is a list of a name-type number and its value, joined with colons, so
                // a DNS name example.org becomes 2:example.org.
                return sans.stream().map(current -> current.stream().map(Object::toString).collect(Collectors.joining(":"))).collect(Collectors.toList());
            }
        } catch (CertificateParsingException e) {
            logger.warn("Failed to read SubjectAlternateNames", e);
        }
        return Collections.emptyList();
    }


}

/*
 * Read-only outcome of checking a certificate and optional key: status flags and a message, plus
 * certificate details such as serial, names, validity dates, signature and alternative names.
 */
package de.priritor.cert.api;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.List;

public interface CertificateCheckResult {
    boolean isValid();

    boolean isCertSet();

    boolean hasPrivateKey();

    String getMessage();

    boolean isExpired();

    BigInteger getSerialNumber();

    String getIssuerDN();

    String getNotBefore();

    String getNotAfter();

    String getSubjectDN();

    PublicKey getPublicKey();

    String getSigAlgName();

    String getSigAlgOID();

    String getSignature();

    List<String> getSubjectAlternateNames();
}

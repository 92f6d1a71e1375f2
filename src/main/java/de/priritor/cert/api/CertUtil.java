/*
 * Declares operations for making key pairs and X.509 certificates, for turning certificates and
 * private keys into PEM text and back, and for checking a certificate against a private key.
 */
package de.priritor.cert.api;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface CertUtil {
    CertificateAndKey createCertificate(String subject) throws CertUtilException;

    X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subject, Date notBefore, Date notAfter) throws CertUtilException;

    X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subject) throws CertUtilException;

    X509Certificate createCertificate(KeyPair keyPair, String subject) throws CertUtilException;

    KeyPair createKeyPair() throws CertUtilException;

    /**
     * Takes one string and no passphrase; CertUtilImpl passes it on to the two-argument form with
     * a null passphrase.
     */
    PrivateKey readPrivateKey(String base64) throws CertUtilException;

    String encodeBase64(PrivateKey privateKey) throws CertUtilException;

    String getPEM(X509Certificate cert) throws CertUtilException;

    /**
     * Declares no checked exception, so failures must be reported inside the returned result.
     */
    CertificateCheckResult check(String certificatePEM, String privateKey);

    X509Certificate readCertificate(String pem) throws CertUtilException;

    PrivateKey readPrivateKey(String pem, String passphrase) throws CertUtilException;
}

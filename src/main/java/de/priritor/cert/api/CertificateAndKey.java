/*
 * Pairs a certificate with its private key, each as an object and as PEM text.
 */
package de.priritor.cert.api;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public interface CertificateAndKey {
    X509Certificate getCertificate();

    PrivateKey getPrivateKey();

    String getCertificatePEM();

    String getPrivateKeyPEM();
}

/*
 * Holds a certificate and its private key together with their PEM text, all fixed at construction;
 * createCertificate(String) in CertUtilImpl fills it, and each getter returns exactly what was
 * passed in.
 */
package de.priritor.cert.impl;

import de.priritor.cert.api.CertificateAndKey;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class ImmutableCertificateAndKey implements CertificateAndKey {
    private final X509Certificate certificate;
    private final String certificatePEM;
    private final PrivateKey privateKey;
    private final String privateKeyPEM;

    /**
     * Checks neither that the PEM strings match the objects nor that the key belongs to the
     * certificate, so callers must keep them consistent.
     */
    public ImmutableCertificateAndKey(X509Certificate certificate, String certificatePEM, PrivateKey privateKey, String privateKeyPEM) {
        this.certificate = certificate;
        this.certificatePEM = certificatePEM;
        this.privateKey = privateKey;
        this.privateKeyPEM = privateKeyPEM;
    }

    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }


    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getCertificatePEM() {
        return certificatePEM;
    }

    @Override
    public String getPrivateKeyPEM() {
        return privateKeyPEM;
    }
}

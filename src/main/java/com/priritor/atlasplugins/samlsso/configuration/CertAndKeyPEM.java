/*
 * Pairs a certificate and its private key as PEM strings, which are either set directly or taken
 * from a CertificateAndKey's getters.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import de.priritor.cert.api.CertificateAndKey;

public class CertAndKeyPEM {

    public String cert;
    public String key;

    public CertAndKeyPEM() {
    }

    public CertAndKeyPEM(CertificateAndKey certificateAndKey) {
        this.cert = certificateAndKey.getCertificatePEM();
        this.key = certificateAndKey.getPrivateKeyPEM();
    }
}

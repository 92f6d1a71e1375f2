/*
 * Holds a certificate and private key as PEM text, either filled from a created certificate or
 * bound from JSON.
 */
package de.priritor.reconfigure.rest.certificate;

import de.priritor.cert.api.CertificateAndKey;

public class CertAndKeyPEM {
    public String cert;
    public String key;

    public CertAndKeyPEM(){

    }

    public CertAndKeyPEM(CertificateAndKey certAndKey){
        this.cert = certAndKey.getCertificatePEM();
        this.key = certAndKey.getPrivateKeyPEM();
    }
}

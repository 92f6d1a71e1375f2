/*
 * Collects the outcome of a certificate check in mutable fields and turns them into a
 * SimpleCertificateCheckResultImpl. Each setter returns the builder for chaining and simply
 * overwrites its field, so the last call wins: valid() followed by inValid() leaves valid false.
 * Fields that are never set default to false, an empty message and no certificate.
 */
package de.priritor.cert.impl;

import de.priritor.cert.api.CertificateCheckResult;

import java.security.cert.X509Certificate;

public class CertificateCheckResultBuilder {
    private boolean valid = false;
    private boolean expired = false;
    private String message = "";
    private boolean privateKey = false;
    private X509Certificate certificate;


    public CertificateCheckResultBuilder(){

    }

    public CertificateCheckResultBuilder valid(){
        this.valid = true;
        return this;
    }

    public CertificateCheckResultBuilder privateKey(){
        this.privateKey = true;
        return this;
    }

    public CertificateCheckResultBuilder noPrivateKey(){
        this.privateKey = false;
        return this;
    }

    public CertificateCheckResultBuilder inValid(){
        this.valid = false;
        return this;
    }

    public CertificateCheckResultBuilder expired(boolean expired){
        this.expired = expired;
        return this;
    }

    public CertificateCheckResultBuilder message(String message){
        this.message = message;
        return this;
    }

    public CertificateCheckResultBuilder certificate(X509Certificate certificate){
        this.certificate = certificate;
        return this;
    }

    /**
     * Can be called more than once; each call copies the current field values into a new result.
     */
    public CertificateCheckResult build() {
        return new SimpleCertificateCheckResultImpl(certificate, valid, expired, privateKey, message);
    }

}

/*
 * Copies the parts of a certificate check result into plain fields and a string-keyed map so they
 * can be returned as JSON. The status flags go into final fields, while the certificate details go
 * into the info map. Big numbers are turned into strings, and RSA keys are split into readable
 * parts.
 */
package de.priritor.reconfigure.rest.certificate;

import de.priritor.cert.api.CertificateCheckResult;

import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

/**
 * Transfer object containing the parts of the result
 * of the check of a certificate and key that would not
 * survive json conversion.
 */
public class CertificateCheckResultTransferObject {
    public final String message;
    public final boolean certSet;
    public final boolean valid;
    public final boolean expired;
    public final boolean hasPrivateKey;
    /**
     * Keys are fixed names. Values may be null, since most entries are put without a null check;
     * only serialNumber, modulus and publicExponent are added just when present.
     */
    public final Map<String, Object> info;
    public CertificateCheckResultTransferObject(CertificateCheckResult result){
        message = result.getMessage();
        certSet = result.isCertSet();
        valid = result.isValid();
        expired = result.isExpired();
        hasPrivateKey = result.hasPrivateKey();
        info = new HashMap<>();
        if(result.getSerialNumber() != null){
            info.put("serialNumber", result.getSerialNumber().toString());
        }
        info.put("issuerDN", result.getIssuerDN());
        info.put("notBefore", result.getNotBefore());
        info.put("notAfter", result.getNotAfter());
        info.put("subjectDN", result.getSubjectDN());
        // RSA keys are reported as algorithm, encoding format, and hex modulus and exponent. Any
        // other non-null key falls back to its toString, and a null key adds no publicKey entry at
        // all.
        if(result.getPublicKey() instanceof RSAPublicKey){
            RSAPublicKey rsaPk = (RSAPublicKey) result.getPublicKey();
            info.put("publicKey", rsaPk.getAlgorithm());
            info.put("format", rsaPk.getFormat());
            if(rsaPk.getModulus() != null){
                info.put("modulus", rsaPk.getModulus().toString(16));
            }
            if (rsaPk.getPublicExponent() != null){
                // toString(16) gives lowercase hex without a prefix, e.g. an exponent of 65537
                // becomes "10001".
                info.put("publicExponent",rsaPk.getPublicExponent().toString(16));
            }
        }else if(result.getPublicKey() != null){
            info.put("publicKey", result.getPublicKey().toString());
        }
        info.put("sigAlgName", result.getSigAlgName());
        info.put("sigAlgOID", result.getSigAlgOID());
        info.put("signature", result.getSignature());
        info.put("subjectAlternateNames", result.getSubjectAlternateNames());
    }

}

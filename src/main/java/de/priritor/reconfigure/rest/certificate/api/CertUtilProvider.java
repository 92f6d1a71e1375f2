package de.priritor.reconfigure.rest.certificate.api;

import de.priritor.cert.api.CertUtil;

/**
 * If there ist no private key, no certificate and no keystore
 * available, this is necessary to create self signed certificates.
 * Each application implements this differently, see the respective
 * Implementations for details.
 */
public interface CertUtilProvider {
    /**
     * Returns the certutil
     * @return the current certutil
     */
    CertUtil getCertUtil();

    /**
     * Returns the application name
     * @return the application name
     */
    String getCommonName();
}

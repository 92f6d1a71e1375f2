/*
 * Supplies certificate handling with a CertUtil and a common name. The CertUtil is fetched once
 * from the injected SAMLWrapper at construction. The common name is built on each call from the
 * application's absolute base URL, so a changed base URL shows up on the next call.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.cert.api.CertUtil;
import de.priritor.reconfigure.rest.certificate.api.CertUtilProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SamlCertUtilProvider implements CertUtilProvider {

	private final CertUtil certUtil;
	private final ApplicationProperties applicationProperties;

	@Autowired
	public SamlCertUtilProvider(@ComponentImport SAMLWrapper samlWrapper, @ComponentImport ApplicationProperties applicationProperties){
		this.certUtil = samlWrapper.getCertUtil();
		this.applicationProperties = applicationProperties;
	}

	@Override
	public String getCommonName() {
		return "Certificate for " + this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
	}

	@Override
	public CertUtil getCertUtil() {
		return certUtil;
	}
}

/*
 * Plain field holder for how to get metadata: inline XML or a URL, plus certificate options.
 */
package com.priritor.atlasplugins.samlsso.servlet;

public class MetadataFetchingInformation{
    public String metadataXML;
    public String metadataURL;
    public boolean ignoreCertificate;
    public boolean useMetadataxml;
    public String metadataSignatureCertificate;
}

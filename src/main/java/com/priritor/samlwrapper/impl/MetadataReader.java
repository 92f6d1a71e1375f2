/*
 * Turns IdP metadata into IdPMetadata values: fetch downloads the bytes, and read parses them,
 * checks the root type, an optional root signature and every validUntil, then flattens the tree to
 * EntityDescriptors. Each entity with a SAML 2.0 IdP role is mapped by idpMetadata to certificates
 * as PEM, attribute names, endpoints and a map copy of its DOM built by node and name. The
 * CertUtil from the constructor is the only instance state; the static helpers share only
 * PREFIXES.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertUtilException;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Fetches IdP metadata and reads it: an EntityDescriptor or an EntitiesDescriptor (nested ones too),
 * optionally signed, each entity with an IDPSSODescriptor becoming one IdPMetadata.
 */
final class MetadataReader {

    /**
     * Fixed prefixes for known namespaces, so data map keys do not depend on the document's own
     * prefixes: an element in the metadata namespace written as m:KeyDescriptor is keyed
     * md:KeyDescriptor. Map.of takes at most ten pairs, which is the number listed here.
     */
    private static final Map<String, String> PREFIXES = Map.of(
            SAMLConstants.SAML20MD_NS, "md",
            SAMLConstants.SAML20_NS, "saml",
            "http://www.w3.org/2000/09/xmldsig#", "ds",
            "http://www.w3.org/2001/04/xmlenc#", "xenc",
            "urn:oasis:names:tc:SAML:metadata:ui", "mdui",
            "urn:oasis:names:tc:SAML:metadata:attribute", "mdattr",
            "urn:oasis:names:tc:SAML:metadata:rpi", "mdrpi",
            "urn:oasis:names:tc:SAML:metadata:algsupport", "alg",
            "urn:mace:shibboleth:metadata:1.0", "shibmd",
            "http://www.w3.org/XML/1998/namespace", "xml");

    private final CertUtil certUtil;

    MetadataReader(CertUtil certUtil) {
        this.certUtil = certUtil;
    }

    /**
     * Fetches the metadata; with ignoreTlsCertificate, any TLS certificate and host name is trusted.
     */
    static byte[] fetch(String url, boolean ignoreTlsCertificate) throws MetadataException {
        // Connecting may take up to 10 seconds and each read up to 60; a timeout surfaces as an
        // IOException and is wrapped below.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS);
        if (ignoreTlsCertificate) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {trustAll}, null);
                builder.sslSocketFactory(context.getSocketFactory(), trustAll).hostnameVerifier((host, session) -> true);
            } catch (GeneralSecurityException e) {
                throw new MetadataException("Setting up TLS failed: " + e.getMessage(), e);
            }
        }
        Request request;
        try {
            // Request.Builder throws for a URL it cannot accept, so both exceptions become a
            // MetadataException naming the URL.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new MetadataException("The metadata URL " + url + " is not valid");
        }
        // try-with-resources closes the response on every path, including the status failure
        // thrown inside the block.
        try (okhttp3.Response response = builder.build().newCall(request).execute()) {
            ResponseBody body = response.body();
            // Any non-2xx status or a missing body fails with the code, e.g. "... failed: HTTP
            // 404".
            if (!response.isSuccessful() || body == null) {
                throw new MetadataException("Fetching metadata from " + url + " failed: HTTP " + response.code());
            }
            return body.bytes();
        } catch (IOException e) {
            throw new MetadataException("Fetching metadata from " + url + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * @param signatureCertificatePEM when set, the metadata must carry a valid signature made with this
     *                                certificate's key
     */
    List<IdPMetadata> read(byte[] xml, String signatureCertificatePEM) throws MetadataException {
        XMLObject root;
        try {
            // Parse errors are rethrown as MetadataException, so callers of read handle one
            // exception type.
            root = SamlXml.parse(xml);
        } catch (SAMLWrapperException e) {
            throw new MetadataException(e.getMessage(), e);
        }
        // Limiting the root to these two types also makes the casts in collect and the
        // SignableSAMLObject cast below hold.
        if (!(root instanceof EntityDescriptor) && !(root instanceof EntitiesDescriptor)) {
            throw new MetadataException("The metadata is a " + root.getElementQName().getLocalPart()
                    + ", not an EntityDescriptor or EntitiesDescriptor");
        }
        // When isNullOrEmpty holds for the PEM, no signature is checked; otherwise only the root's
        // signature is checked here.
        if (!StringUtil.isNullOrEmpty(signatureCertificatePEM)) {
            X509Certificate certificate;
            try {
                certificate = certUtil.readCertificate(signatureCertificatePEM);
            } catch (CertUtilException e) {
                throw new MetadataException("The certificate for the metadata signature cannot be read: " + e.getMessage(), e);
            }
            // The last argument sits where ResponseValidator passes the IdP's
            // isCheckCertificateValidity setting.
            if (!SamlXml.isValidlySigned((SignableSAMLObject) root, List.of(certificate), false)) {
                throw new MetadataException("The metadata is not signed with the key of the given certificate");
            }
        }
        List<EntityDescriptor> entities = new ArrayList<>();
        // collect rejects the whole document if any level has passed its validUntil, before any
        // entity is mapped.
        collect(root, entities);
        List<IdPMetadata> result = new ArrayList<>();
        for (EntityDescriptor entity : entities) {
            // Only roles listing the SAML 2.0 protocol count; SP-only entities in an aggregate are
            // skipped silently.
            IDPSSODescriptor idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
            if (idp != null) {
                result.add(idpMetadata(entity, idp));
            }
        }
        // So read either throws or returns at least one IdP.
        if (result.isEmpty()) {
            throw new MetadataException("The metadata describes no SAML 2.0 IdP");
        }
        return result;
    }

    /**
     * Each EntitiesDescriptor contributes its nested groups first, then its own entities, so a
     * group holding entity A and a nested group with B yields [B, A]. validUntil is checked at
     * every node, with no clock skew, so one expired inner entity fails the whole read.
     */
    private static void collect(XMLObject object, List<EntityDescriptor> entities) throws MetadataException {
        DateTime validUntil = object instanceof EntityDescriptor ? ((EntityDescriptor) object).getValidUntil()
                : ((EntitiesDescriptor) object).getValidUntil();
        if (validUntil != null && validUntil.isBeforeNow()) {
            throw new MetadataException("The metadata expired at " + validUntil);
        }
        if (object instanceof EntityDescriptor) {
            entities.add((EntityDescriptor) object);
            return;
        }
        EntitiesDescriptor group = (EntitiesDescriptor) object;
        for (EntitiesDescriptor nested : group.getEntitiesDescriptors()) {
            collect(nested, entities);
        }
        for (EntityDescriptor entity : group.getEntityDescriptors()) {
            collect(entity, entities);
        }
    }

    private IdPMetadata idpMetadata(EntityDescriptor entity, IDPSSODescriptor idp) throws MetadataException {
        List<String> certificates = new ArrayList<>();
        for (KeyDescriptor keyDescriptor : idp.getKeyDescriptors()) {
            // Encryption keys are skipped, so signing keys and keys with no use attribute both
            // supply certificates.
            if (keyDescriptor.getUse() == UsageType.ENCRYPTION || keyDescriptor.getKeyInfo() == null) {
                continue;
            }
            try {
                for (X509Certificate certificate : KeyInfoSupport.getCertificates(keyDescriptor.getKeyInfo())) {
                    String pem = certUtil.getPEM(certificate);
                    // Comparing PEM text lists a certificate once even when several KeyDescriptors
                    // carry it.
                    if (!certificates.contains(pem)) {
                        certificates.add(pem);
                    }
                }
            } catch (CertificateException | CertUtilException e) {
                throw new MetadataException("A certificate of " + entity.getEntityID() + " cannot be read: " + e.getMessage(), e);
            }
        }
        Map<String, String> attributeMapping = new LinkedHashMap<>();
        for (Attribute attribute : idp.getAttributes()) {
            // Maps Name to FriendlyName, or to Name when there is none; a repeated Name keeps its
            // first position but the last value.
            attributeMapping.put(attribute.getName(), attribute.getFriendlyName() != null ? attribute.getFriendlyName() : attribute.getName());
        }
        // Logout endpoints are kept whole because both their Location and ResponseLocation are
        // passed on.
        Endpoint postLogout = endpoint(idp.getSingleLogoutServices(), SAMLConstants.SAML2_POST_BINDING_URI);
        Endpoint redirectLogout = endpoint(idp.getSingleLogoutServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        Map<String, Object> data = new LinkedHashMap<>();
        Element element = entity.getDOM();
        // Without a cached DOM the data map stays empty; otherwise its single key is the element's
        // normalised name, e.g. md:EntityDescriptor.
        if (element != null) {
            data.put(name(element), node(element));
        }
        return new IdPMetadata(entity.getEntityID(),
                location(endpoint(idp.getSingleSignOnServices(), SAMLConstants.SAML2_POST_BINDING_URI)),
                location(endpoint(idp.getSingleSignOnServices(), SAMLConstants.SAML2_REDIRECT_BINDING_URI)),
                location(postLogout), location(redirectLogout),
                postLogout == null ? null : postLogout.getResponseLocation(),
                redirectLogout == null ? null : redirectLogout.getResponseLocation(),
                certificates, attributeMapping, data);
    }

    private static Endpoint endpoint(List<? extends Endpoint> endpoints, String binding) {
        // First endpoint in document order with this Binding, or null; endpoints with no Binding
        // never match.
        return endpoints.stream().filter(endpoint -> binding.equals(endpoint.getBinding())).findFirst().orElse(null);
    }

    private static String location(Endpoint endpoint) {
        return endpoint == null ? null : endpoint.getLocation();
    }

    /**
     * An element as a map: attributes, child elements, and _value (see IdPMetadata#getData()).
     */
    private static Map<String, Object> node(Element element) {
        Map<String, Object> node = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // Namespace declarations are left out; other attributes are stored as strings under
            // normalised names such as use or xml:lang.
            if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
                node.put(name(attribute), attribute.getValue());
            }
        }
        // Children are grouped by normalised name in first-seen order; text between elements is
        // ignored.
        Map<String, List<Element>> byName = new LinkedHashMap<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                byName.computeIfAbsent(name(child), key -> new ArrayList<>()).add((Element) child);
            }
        }
        // A leaf keeps only its trimmed text, so <md:OrganizationName xml:lang="en"> X
        // </md:OrganizationName> gives {xml:lang=en, _value=X}.
        if (byName.isEmpty()) {
            node.put("_value", element.getTextContent().trim());
            return node;
        }
        Map<String, Object> children = new LinkedHashMap<>();
        byName.forEach((name, elements) -> {
            // Groups of leaves become lists even with one element, as do groups of two or more;
            // only a lone element with children becomes a map. One md:OrganizationName thus gives
            // a one-item list, a lone md:IDPSSODescriptor a map.
            boolean leaves = elements.stream().noneMatch(MetadataReader::hasChildElements);
            Object entry;
            if (leaves || elements.size() > 1) {
                List<Object> list = new ArrayList<>();
                elements.forEach(child -> list.add(node(child)));
                entry = list;
            } else {
                entry = node(elements.get(0));
            }
            // Each entry is stored both beside the attributes and in the _value map, which thus
            // holds the children alone.
            children.put(name, entry);
            node.put(name, entry);
        });
        node.put("_value", children);
        return node;
    }

    private static boolean hasChildElements(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name with the usual prefix of its namespace, whatever prefix the document uses.
     */
    private static String name(Node node) {
        // Nodes built without namespace awareness have no local name, so the full node name is
        // used.
        String local = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
        String namespace = node.getNamespaceURI();
        if (namespace == null) {
            return local;
        }
        // An unknown namespace keeps the document's prefix; with none, the local name alone is
        // returned.
        String prefix = PREFIXES.getOrDefault(namespace, node.getPrefix());
        return prefix == null ? local : prefix + ":" + local;
    }
}

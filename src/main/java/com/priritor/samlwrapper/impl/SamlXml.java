/*
 * Wraps OpenSAML for the binding layer: building objects from QNames, marshalling and serializing
 * them, parsing bytes with a hardened parser pool, signing, checking signatures and creating
 * decrypters. The static initializer runs OpenSAML's InitializationService before the parser pool
 * field is created, and the builder, marshaller and unmarshaller lookups here rely on that
 * initialisation. sign leaves the object marshalled, so a later toXml serializes the signed DOM
 * instead of marshalling again. isValidlySigned needs the object's DOM, as a parsed object has.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.exception.SAMLWrapperException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.SecurityException;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.EncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The OpenSAML work of the engine: building, writing and reading SAML objects, XML signatures and
 * decryption. Reading never loads a DTD or an external entity.
 */
final class SamlXml {

    private static final Logger logger = LoggerFactory.getLogger(SamlXml.class);
    /**
     * Used both for XML signatures in sign and for the Redirect query signature in
     * SamlBindings.send.
     */
    static final String SIGNATURE_ALGORITHM = SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;

    static {
        // Runs once when the class loads; a failure surfaces as IllegalStateException inside an
        // ExceptionInInitializerError, and any later use of the class fails with
        // NoClassDefFoundError.
        try {
            InitializationService.initialize();
        } catch (InitializationException e) {
            throw new IllegalStateException("Initialising OpenSAML failed", e);
        }
    }

    /**
     * Static initializers run in textual order, so placing this after the static block builds the
     * pool only once OpenSAML is initialised.
     */
    private static final BasicParserPool parserPool = createParserPool();

    private SamlXml() {
    }

    private static BasicParserPool createParserPool() {
        BasicParserPool pool = new BasicParserPool();
        pool.setNamespaceAware(true);
        pool.setExpandEntityReferences(false);
        pool.setXincludeAware(false);
        pool.setIgnoreComments(true);
        Map<String, Boolean> features = new HashMap<>();
        // Refusing any DOCTYPE keeps DTDs, and the entities they could declare, out of parsing;
        // the next features also turn off external entities and external DTD loading.
        features.put("http://apache.org/xml/features/disallow-doctype-decl", true);
        features.put("http://xml.org/sax/features/external-general-entities", false);
        features.put("http://xml.org/sax/features/external-parameter-entities", false);
        features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        features.put(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        pool.setBuilderFeatures(features);
        try {
            // The pool has to be initialised before parse can use it; a failure here stops the
            // class from loading.
            pool.initialize();
        } catch (ComponentInitializationException e) {
            throw new IllegalStateException("Initialising the XML parser failed", e);
        }
        return pool;
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        // The cast is unchecked: T must match what the registered builder produces, or a
        // ClassCastException appears at the caller's assignment; getBuilderOrThrow fails when no
        // builder is registered for the name.
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(name).buildObject(name);
    }

    static Element marshal(XMLObject object) throws SAMLWrapperException {
        try {
            return XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object);
        } catch (MarshallingException e) {
            throw new SAMLWrapperException("Writing " + object.getElementQName().getLocalPart() + " failed: " + e.getMessage(), e);
        }
    }

    static String toXml(XMLObject object) throws SAMLWrapperException {
        // An object that already has a DOM, as a parsed or signed one does, is serialized from
        // that DOM, keeping the signed form; otherwise it is marshalled first.
        Element element = object.getDOM() != null ? object.getDOM() : marshal(object);
        return SerializeSupport.nodeToString(element);
    }

    /**
     * Reads XML into a SAML object; a DOCTYPE is refused.
     */
    static XMLObject parse(byte[] xml) throws SAMLWrapperException {
        try {
            Document document = parserPool.parse(new ByteArrayInputStream(xml));
            Element root = document.getDocumentElement();
            Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(root);
            // A root element with no registered unmarshaller is rejected here.
            if (unmarshaller == null) {
                throw new SAMLWrapperException("Unknown XML element " + root.getNodeName());
            }
            return unmarshaller.unmarshall(root);
        } catch (XMLParserException | UnmarshallingException e) {
            throw new SAMLWrapperException("Reading the XML failed: " + e.getMessage(), e);
        }
    }

    static XMLObject parse(String xml) throws SAMLWrapperException {
        return parse(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs the object (enveloped signature, RSA-SHA256, exclusive C14N, the certificate in KeyInfo) and
     * leaves it marshalled.
     */
    static void sign(SignableSAMLObject object, X509Credential credential) throws SAMLWrapperException {
        // Order matters: the signature is configured and attached, the object is marshalled so
        // that the Signature element exists in the DOM, and only then does signObject compute the
        // value.
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory keyInfoFactory = new X509KeyInfoGeneratorFactory();
        // Puts the signing certificate itself into KeyInfo.
        keyInfoFactory.setEmitEntityCertificate(true);
        try {
            signature.setKeyInfo(keyInfoFactory.newInstance().generate(credential));
        } catch (SecurityException e) {
            throw new SAMLWrapperException("Writing the KeyInfo failed", e);
        }
        object.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        marshal(object);
        try {
            Signer.signObject(signature);
        } catch (SignatureException e) {
            throw new SAMLWrapperException("Signing failed: " + e.getMessage(), e);
        }
    }

    /**
     * Whether the object's own signature is valid and made with the key of one of the certificates.
     * The signature must follow the SAML profile (one reference, to the signed element itself, enveloped)
     * and the element's ID must stand only once in the document, so that no other element can be passed
     * off as the signed one.
     *
     * @param checkValidity refuse certificates that are expired or not yet valid
     */
    static boolean isValidlySigned(SignableSAMLObject object, List<X509Certificate> certificates, boolean checkValidity) {
        Signature signature = object.getSignature();
        if (signature == null) {
            return false;
        }
        try {
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            logger.warn("Signature does not follow the SAML signature profile: {}", e.getMessage());
            return false;
        }
        Element element = object.getDOM();
        String id = object.getSignatureReferenceID();
        // Counting starts at the document root, not at the signed element, so a duplicate anywhere
        // counts: an ID that also stands on another element gives 2, and the object is rejected.
        if (element == null || id == null || countIds(element.getOwnerDocument().getDocumentElement(), id) != 1) {
            logger.warn("The signed element's ID {} does not stand exactly once in the document", id);
            return false;
        }
        // The first certificate whose key verifies wins; an empty list yields false, and with
        // checkValidity on, out-of-date certificates are logged and skipped.
        for (X509Certificate certificate : certificates) {
            if (checkValidity) {
                try {
                    certificate.checkValidity();
                } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                    logger.warn("Certificate {} is not valid now: {}", certificate.getSubjectX500Principal(), e.getMessage());
                    continue;
                }
            }
            try {
                SignatureValidator.validate(signature, new BasicX509Credential(certificate));
                return true;
            } catch (SignatureException e) {
                logger.debug("Signature does not verify with certificate {}: {}", certificate.getSubjectX500Principal(), e.getMessage());
            }
        }
        return false;
    }

    /**
     * Counts attributes named ID, Id or id whose value equals id, on the element and recursively
     * on every descendant element.
     */
    private static int countIds(Element element, String id) {
        int count = 0;
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            // An attribute from a parser without namespace support has no local name, so its full
            // name is compared instead; otherwise the local name is used and a prefix does not
            // matter.
            String name = attribute.getLocalName() == null ? attribute.getName() : attribute.getLocalName();
            if (("ID".equals(name) || "Id".equals(name) || "id".equals(name)) && id.equals(attribute.getValue())) {
                count++;
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                count += countIds((Element) child, id);
            }
        }
        return count;
    }

    /**
     * A decrypter for elements encrypted to the SP's key; the key may stand inline, beside the data, or
     * be referred to.
     */
    static Decrypter decrypter(X509Credential spCredential) {
        // Chained in this order, each resolver looks for the EncryptedKey in a different place:
        // inline, beside the encrypted data, or through a retrieval method.
        List<EncryptedKeyResolver> resolvers = List.of(new InlineEncryptedKeyResolver(),
                new EncryptedElementTypeEncryptedKeyResolver(), new SimpleRetrievalMethodEncryptedKeyResolver());
        // The SP credential is the only key offered for unwrapping the EncryptedKey; null for the
        // data-key resolver leaves the data key to come from such an EncryptedKey.
        Decrypter decrypter = new Decrypter(null, new StaticKeyInfoCredentialResolver(spCredential), new ChainingEncryptedKeyResolver(resolvers));
        // Each decrypted element becomes the root of its own new document, so countIds, which
        // searches the owner document, sees only the decrypted element and its descendants.
        decrypter.setRootInNewDocument(true);
        return decrypter;
    }
}

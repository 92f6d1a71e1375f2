// Replacement of an identity provider for tries and tests: the SAML message work of SamlIdentityProvider (OpenSAML).
package examplehost.idp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.common.SAMLObjectContentReference;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.opensaml.xmlsec.signature.support.Signer;
import org.owasp.encoder.Encode;
import org.w3c.dom.Element;

final class SamlMessages {

    static {
        try {
            InitializationService.initialize();
        } catch (Exception e) {
            throw new IllegalStateException("Initialising OpenSAML failed", e);
        }
    }

    private SamlMessages() {
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        return (T) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(name).buildObject(name);
    }

    static String toXml(XMLObject object) throws Exception {
        Element element = object.getDOM() != null ? object.getDOM()
                : XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object);
        return SerializeSupport.nodeToString(element);
    }

    static XMLObject parse(byte[] xml) throws Exception {
        Element root = XMLObjectProviderRegistrySupport.getParserPool().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(root).unmarshall(root);
    }

    /** Enveloped RSA-SHA256 signature with the certificate in KeyInfo; leaves the object marshalled. */
    static void sign(SignableSAMLObject object, BasicX509Credential credential) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential);
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
        keyInfo.setEmitEntityCertificate(true);
        signature.setKeyInfo(keyInfo.newInstance().generate(credential));
        object.setSignature(signature);
        ((SAMLObjectContentReference) signature.getContentReferences().get(0)).setDigestAlgorithm(SignatureConstants.ALGO_ID_DIGEST_SHA256);
        XMLObjectProviderRegistrySupport.getMarshallerFactory().getMarshaller(object).marshall(object);
        Signer.signObject(signature);
    }

    static boolean verify(SignableSAMLObject object, X509Certificate certificate) {
        try {
            new SAMLSignatureProfileValidator().validate(object.getSignature());
            SignatureValidator.validate(object.getSignature(), new BasicX509Credential(certificate));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The message of an HTTP request: deflated for Redirect (GET), plain for POST. */
    static byte[] decode(String value, boolean redirect) throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(value);
        if (!redirect) {
            return bytes;
        }
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true))) {
            return in.readAllBytes();
        }
    }

    /** Whether the Redirect query is signed (SigAlg, Signature) over message, RelayState and SigAlg with the certificate's key. */
    static boolean verifyQuery(String rawQuery, String messageParameter, X509Certificate certificate) {
        Map<String, String> raw = rawParameters(rawQuery);
        if (raw.get("SigAlg") == null || raw.get("Signature") == null) {
            return false;
        }
        String signed = messageParameter + "=" + raw.get(messageParameter)
                + (raw.containsKey("RelayState") ? "&RelayState=" + raw.get("RelayState") : "") + "&SigAlg=" + raw.get("SigAlg");
        try {
            return XMLSigningUtil.verifyWithURI(new BasicX509Credential(certificate), urlDecode(raw.get("SigAlg")),
                    Base64.getMimeDecoder().decode(urlDecode(raw.get("Signature"))), signed.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    static Map<String, String> rawParameters(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                parameters.putIfAbsent(urlDecode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : pair.substring(equals + 1));
            }
        }
        return parameters;
    }

    static Map<String, String> parameters(String query) {
        Map<String, String> parameters = new LinkedHashMap<>();
        rawParameters(query).forEach((name, value) -> parameters.put(name, urlDecode(value)));
        return parameters;
    }

    static String urlDecode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String deflateAndEncode(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** An HTML page whose form posts the message (and relay state) to the URL on load. */
    static String postForm(String url, String parameter, String xml, String relayState) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">\n")
                .append("<form method=\"post\" action=\"").append(Encode.forHtmlAttribute(url)).append("\">\n")
                .append("<input type=\"hidden\" name=\"").append(parameter).append("\" value=\"")
                .append(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))).append("\"/>\n");
        if (relayState != null) {
            html.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(Encode.forHtmlAttribute(relayState)).append("\"/>\n");
        }
        return html.append("<input type=\"submit\" value=\"Continue\"/>\n</form></body></html>\n").toString();
    }
}

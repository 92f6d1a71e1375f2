// Replacement of an identity provider for tries and tests: a SAML 2.0 IdP on 127.0.0.1 that answers each AuthnRequest (Redirect or POST) with a signed, optionally encrypted, Response for the user it is told, and takes and sends logout requests.
package examplehost.idp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.priritor.cert.api.CertificateAndKey;
import de.priritor.cert.impl.CertUtilImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.ext.saml2mdui.DisplayName;
import org.opensaml.saml.ext.saml2mdui.UIInfo;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.Extensions;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;

/**
 * Endpoints: {@code /sso} takes an AuthnRequest and answers with a page that posts the Response to the
 * request's AssertionConsumerServiceURL; {@code /slo} takes a LogoutRequest (answered with a LogoutResponse
 * posted to the SP's logout URL) or a LogoutResponse; {@code /initiate-logout} sends a LogoutRequest for the
 * last session to the SP; {@code /metadata} is the IdP's metadata. There is no login form: the user it is
 * told is logged in at once. Once it knows the SP certificate, requests must be signed with its key.
 */
public class SamlIdentityProvider {

    private final String entityId;
    private final CertificateAndKey signingKey;
    private final BasicX509Credential credential;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private volatile String nameId = "user";
    private volatile Map<String, List<String>> attributes = Collections.emptyMap();
    private volatile X509Certificate spCertificate;
    private volatile boolean encryptAssertions;
    private volatile String spLogoutUrl;
    private volatile String audience;
    private volatile Duration clockOffset = Duration.ZERO;
    /**
     * Only the latest sign-on is remembered, whatever the SP or user, and each new Response
     * overwrites it. initiate-logout can therefore end only that one session, whereas an IdP keeps
     * sessions per user and SP.
     */
    private volatile String lastNameId;
    private volatile String lastSessionIndex;
    private volatile String lastAcsUrl;
    private final List<String> loggedOutNameIds = new CopyOnWriteArrayList<>();
    private final List<String> receivedLogoutStatuses = new CopyOnWriteArrayList<>();

    public SamlIdentityProvider(String entityId) throws Exception {
        this.entityId = entityId;
        this.signingKey = new CertUtilImpl().createCertificate("CN=" + entityId.replaceAll("[^A-Za-z0-9.-]", "-"));
        this.credential = new BasicX509Credential(signingKey.getCertificate(), signingKey.getPrivateKey());
    }

    /**
     * For tries: {@code SamlIdentityProvider <entity id> <port> <NameID> [attribute=value ...]}; prints its URLs and
     * certificate, and serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SamlIdentityProvider <entity id> <port> <NameID> [attribute=value ...]");
            System.exit(2);
        }
        SamlIdentityProvider idp = new SamlIdentityProvider(args[0]);
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            attributes.computeIfAbsent(pair[0], name -> new ArrayList<>()).add(pair.length > 1 ? pair[1] : "");
        }
        idp.setUser(args[2], attributes);
        idp.start(Integer.parseInt(args[1]));
        System.out.println("SAML IdP " + idp.getEntityId() + ": SSO " + idp.getSsoUrl() + ", SLO " + idp.getSloUrl()
                + ", metadata " + idp.getBaseUrl() + "/metadata\n" + idp.getCertificatePEM());
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        // Serves plain HTTP on the loopback address only, where an IdP serves HTTPS; with port 0 a
        // free port is picked, and getBaseUrl reports it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sso", exchange -> answer(exchange, this::singleSignOn));
        server.createContext("/slo", exchange -> answer(exchange, this::singleLogout));
        server.createContext("/initiate-logout", exchange -> answer(exchange, this::initiateLogout));
        server.createContext("/metadata", exchange -> answer(exchange, this::metadata));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getSsoUrl() {
        return getBaseUrl() + "/sso";
    }

    public String getSloUrl() {
        return getBaseUrl() + "/slo";
    }

    public String getEntityId() {
        return entityId;
    }

    public String getCertificatePEM() {
        return signingKey.getCertificatePEM();
    }

    /** The user the next Responses are for. */
    public void setUser(String nameId, Map<String, List<String>> attributes) {
        this.nameId = nameId;
        this.attributes = new LinkedHashMap<>(attributes);
    }

    /** The SP certificate: requests must then be signed with its key, and assertions can be encrypted to it. */
    public void setServiceProviderCertificate(X509Certificate certificate) {
        this.spCertificate = certificate;
    }

    public void setEncryptAssertions(boolean encryptAssertions) {
        this.encryptAssertions = encryptAssertions;
    }

    /** Where LogoutRequests and LogoutResponses for the SP are posted to; by default the AssertionConsumerServiceURL of the last AuthnRequest. */
    public void setServiceProviderLogoutUrl(String url) {
        this.spLogoutUrl = url;
    }

    /** The Audience put into assertions; null for the Issuer of the AuthnRequest. */
    public void setAudience(String audience) {
        this.audience = audience;
    }

    /** How far this IdP's clock is off. */
    public void setClockOffset(Duration clockOffset) {
        this.clockOffset = clockOffset;
    }

    /** The NameIDs the SP asked this IdP to log out. */
    public List<String> getLoggedOutNameIds() {
        return new ArrayList<>(loggedOutNameIds);
    }

    /** The status codes of the LogoutResponses the SP sent. */
    public List<String> getReceivedLogoutStatuses() {
        return new ArrayList<>(receivedLogoutStatuses);
    }

    private interface Handler {
        String handle(HttpExchange exchange, Map<String, String> parameters, boolean redirect) throws Exception;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int code = 200;
        String body;
        try {
            boolean redirect = "GET".equals(exchange.getRequestMethod());
            String query = redirect ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = handler.handle(exchange, SamlMessages.parameters(query), redirect);
        } catch (RequestRefusedException e) {
            code = 400;
            body = e.getMessage();
        } catch (Exception e) {
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class RequestRefusedException extends Exception {
        RequestRefusedException(String message) {
            super(message);
        }
    }

    private XMLObject readMessage(HttpExchange exchange, Map<String, String> parameters, String name, boolean redirect) throws Exception {
        XMLObject message = SamlMessages.parse(SamlMessages.decode(parameters.get(name), redirect));
        X509Certificate sp = spCertificate;
        if (sp != null) {
            boolean signed = redirect ? SamlMessages.verifyQuery(exchange.getRequestURI().getRawQuery(), name, sp)
                    : ((SignableSAMLObject) message).getSignature() != null && SamlMessages.verify((SignableSAMLObject) message, sp);
            if (!signed) {
                throw new RequestRefusedException("The " + message.getElementQName().getLocalPart() + " is not signed with the SP key");
            }
        }
        return message;
    }

    private String singleSignOn(HttpExchange exchange, Map<String, String> parameters, boolean redirect) throws Exception {
        if (parameters.get("SAMLRequest") == null) {
            throw new RequestRefusedException("No SAMLRequest");
        }
        XMLObject message = readMessage(exchange, parameters, "SAMLRequest", redirect);
        if (!(message instanceof AuthnRequest)) {
            throw new RequestRefusedException("Not an AuthnRequest");
        }
        // IsPassive, ForceAuthn and RequestedAuthnContext of the request are ignored and the
        // status is always Success, unlike an IdP, which answers NoPassive or authenticates again
        // where those ask for it.
        AuthnRequest request = (AuthnRequest) message;
        DateTime now = new DateTime().plus(clockOffset.toMillis());
        String sessionIndex = newId();
        String spEntityId = request.getIssuer().getValue();
        // The AssertionConsumerServiceURL is taken from the request as it stands. There is no SP
        // metadata to check it against or to fall back on, so a request that names none gets a
        // null Destination and Recipient.
        String acsUrl = request.getAssertionConsumerServiceURL();

        Assertion assertion = SamlMessages.build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID(newId());
        assertion.setVersion(SAMLVersion.VERSION_20);
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        Subject subject = SamlMessages.build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameIdElement = SamlMessages.build(NameID.DEFAULT_ELEMENT_NAME);
        // The NameID value is always the configured one and only the Format is copied from the
        // NameIDPolicy, so a transient or persistent format does not produce a generated value as
        // an IdP would.
        nameIdElement.setValue(nameId);
        if (request.getNameIDPolicy() != null && request.getNameIDPolicy().getFormat() != null) {
            nameIdElement.setFormat(request.getNameIDPolicy().getFormat());
        }
        subject.setNameID(nameIdElement);
        SubjectConfirmation confirmation = SamlMessages.build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = SamlMessages.build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setNotOnOrAfter(now.plusMinutes(5));
        data.setRecipient(acsUrl);
        data.setInResponseTo(request.getID());
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);
        Conditions conditions = SamlMessages.build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minusMinutes(1));
        conditions.setNotOnOrAfter(now.plusMinutes(5));
        AudienceRestriction restriction = SamlMessages.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audienceElement = SamlMessages.build(Audience.DEFAULT_ELEMENT_NAME);
        audienceElement.setAudienceURI(audience != null ? audience : spEntityId);
        restriction.getAudiences().add(audienceElement);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);
        AuthnStatement authnStatement = SamlMessages.build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex(sessionIndex);
        assertion.getAuthnStatements().add(authnStatement);
        AttributeStatement attributeStatement = SamlMessages.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        attributes.forEach((name, values) -> {
            Attribute attribute = SamlMessages.build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(name);
            for (String value : values) {
                XSString valueElement = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                        .getBuilderOrThrow(XSString.TYPE_NAME).buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                valueElement.setValue(value);
                attribute.getAttributeValues().add(valueElement);
            }
            attributeStatement.getAttributes().add(attribute);
        });
        assertion.getAttributeStatements().add(attributeStatement);
        SamlMessages.sign(assertion, credential);

        Response response = SamlMessages.build(Response.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(now);
        response.setDestination(acsUrl);
        response.setInResponseTo(request.getID());
        response.setIssuer(issuer());
        response.setStatus(status(StatusCode.SUCCESS));
        if (encryptAssertions && spCertificate != null) {
            DataEncryptionParameters dataParameters = new DataEncryptionParameters();
            dataParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128_GCM);
            KeyEncryptionParameters keyParameters = new KeyEncryptionParameters();
            keyParameters.setEncryptionCredential(new BasicX509Credential(spCertificate));
            keyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
            Encrypter encrypter = new Encrypter(dataParameters, keyParameters);
            encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
            response.getEncryptedAssertions().add(encrypter.encrypt(assertion));
        } else {
            response.getAssertions().add(assertion);
        }
        SamlMessages.sign(response, credential);

        lastNameId = nameId;
        lastSessionIndex = sessionIndex;
        lastAcsUrl = acsUrl;
        return SamlMessages.postForm(acsUrl, "SAMLResponse", SamlMessages.toXml(response), parameters.get("RelayState"));
    }

    private String singleLogout(HttpExchange exchange, Map<String, String> parameters, boolean redirect) throws Exception {
        if (parameters.get("SAMLResponse") != null) {
            XMLObject message = readMessage(exchange, parameters, "SAMLResponse", redirect);
            if (!(message instanceof LogoutResponse)) {
                throw new RequestRefusedException("Not a LogoutResponse");
            }
            // The LogoutResponse is not matched to a LogoutRequest this IdP sent: its InResponseTo
            // is not read, and only the top-level status code is recorded.
            String status = ((LogoutResponse) message).getStatus().getStatusCode().getValue();
            receivedLogoutStatuses.add(status);
            return "Logout response: " + status;
        }
        if (parameters.get("SAMLRequest") == null) {
            throw new RequestRefusedException("No SAMLRequest or SAMLResponse");
        }
        XMLObject message = readMessage(exchange, parameters, "SAMLRequest", redirect);
        if (!(message instanceof LogoutRequest)) {
            throw new RequestRefusedException("Not a LogoutRequest");
        }
        LogoutRequest request = (LogoutRequest) message;
        // The NameID is only recorded. No session is ended, neither NameID nor SessionIndex is
        // compared with the last sign-on, and the reply is always Success.
        loggedOutNameIds.add(request.getNameID().getValue());
        LogoutResponse response = SamlMessages.build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        response.setID(newId());
        response.setVersion(SAMLVersion.VERSION_20);
        response.setIssueInstant(new DateTime().plus(clockOffset.toMillis()));
        response.setDestination(spLogoutUrl());
        response.setInResponseTo(request.getID());
        response.setIssuer(issuer());
        response.setStatus(status(StatusCode.SUCCESS));
        return signedForm(response, parameters.get("RelayState"));
    }

    private String initiateLogout(HttpExchange exchange, Map<String, String> parameters, boolean redirect) throws Exception {
        if (lastNameId == null) {
            throw new RequestRefusedException("Nobody is logged in");
        }
        LogoutRequest request = SamlMessages.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId());
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime().plus(clockOffset.toMillis()));
        request.setDestination(spLogoutUrl());
        request.setIssuer(issuer());
        NameID nameIdElement = SamlMessages.build(NameID.DEFAULT_ELEMENT_NAME);
        nameIdElement.setValue(lastNameId);
        request.setNameID(nameIdElement);
        SessionIndex index = SamlMessages.build(SessionIndex.DEFAULT_ELEMENT_NAME);
        index.setSessionIndex(lastSessionIndex);
        request.getSessionIndexes().add(index);
        SamlMessages.sign(request, credential);
        // Logout requests to the SP always go by the POST binding, whatever bindings the SP
        // supports, since no SP metadata is held.
        return SamlMessages.postForm(spLogoutUrl(), "SAMLRequest", SamlMessages.toXml(request), null);
    }

    private String signedForm(StatusResponseType response, String relayState) throws Exception {
        if (spLogoutUrl() == null) {
            throw new RequestRefusedException("The IdP knows no SP logout URL");
        }
        SamlMessages.sign(response, credential);
        return SamlMessages.postForm(spLogoutUrl(), "SAMLResponse", SamlMessages.toXml(response), relayState);
    }

    private String spLogoutUrl() {
        return spLogoutUrl != null ? spLogoutUrl : lastAcsUrl;
    }

    private String metadata(HttpExchange exchange, Map<String, String> parameters, boolean redirect) throws Exception {
        EntityDescriptor entity = SamlMessages.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entity.setEntityID(entityId);
        IDPSSODescriptor idp = SamlMessages.build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
        idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        Extensions extensions = SamlMessages.build(Extensions.DEFAULT_ELEMENT_NAME);
        UIInfo uiInfo = SamlMessages.build(UIInfo.DEFAULT_ELEMENT_NAME);
        DisplayName displayName = SamlMessages.build(DisplayName.DEFAULT_ELEMENT_NAME);
        displayName.setValue("Example IdP");
        displayName.setXMLLang("en");
        uiInfo.getDisplayNames().add(displayName);
        extensions.getUnknownXMLObjects().add(uiInfo);
        idp.setExtensions(extensions);
        // The metadata holds one KeyDescriptor, for signing only, and lists no NameIDFormat; this
        // IdP decrypts nothing the SP sends.
        KeyDescriptor key = SamlMessages.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        key.setUse(UsageType.SIGNING);
        KeyInfo keyInfo = SamlMessages.build(KeyInfo.DEFAULT_ELEMENT_NAME);
        KeyInfoSupport.addCertificate(keyInfo, signingKey.getCertificate());
        key.setKeyInfo(keyInfo);
        idp.getKeyDescriptors().add(key);
        for (String binding : new String[] {SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI}) {
            SingleLogoutService logout = SamlMessages.build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
            logout.setBinding(binding);
            logout.setLocation(getSloUrl());
            idp.getSingleLogoutServices().add(logout);
        }
        for (String binding : new String[] {SAMLConstants.SAML2_REDIRECT_BINDING_URI, SAMLConstants.SAML2_POST_BINDING_URI}) {
            SingleSignOnService sso = SamlMessages.build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
            sso.setBinding(binding);
            sso.setLocation(getSsoUrl());
            idp.getSingleSignOnServices().add(sso);
        }
        entity.getRoleDescriptors().add(idp);
        return SamlMessages.toXml(entity);
    }

    private Issuer issuer() {
        Issuer issuer = SamlMessages.build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    private static Status status(String code) {
        Status status = SamlMessages.build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = SamlMessages.build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        status.setStatusCode(statusCode);
        return status;
    }

    private String newId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder("_idp");
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        return id.toString();
    }
}

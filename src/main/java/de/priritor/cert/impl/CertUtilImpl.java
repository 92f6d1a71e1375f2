/*
 * Implements the certificate operations with the JDK security API and Bouncy Castle. Each new
 * certificate is self-signed: the subject also serves as issuer, and the certificate is signed
 * with SHA256withRSA and converted to a JDK X509Certificate. Reading goes through PEMParser, which
 * returns Bouncy Castle holder objects that are then converted to JDK types. check() chains the
 * reader methods, a validity test and an RSA round trip, and records each outcome in a
 * CertificateCheckResultBuilder instead of throwing.
 */
package de.priritor.cert.impl;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertUtilException;
import de.priritor.cert.api.CertificateAndKey;
import de.priritor.cert.api.CertificateCheckResult;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.bc.BcPEMDecryptorProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtilImpl implements CertUtil {

    /**
     * Used for every certificate built here, so createCertificate expects an RSA private key.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Added to the current date by the three-argument createCertificate to get notAfter.
     */
    private static final int YEARS_VALID = 10;
    /**
     * RSA modulus size in bits used by createKeyPair.
     */
    private static final int KEY_SIZE = 2048;
    /**
     * Static, so all instances share it; it is pinned to its own Bouncy Castle provider instance
     * for turning holders into X509Certificate objects.
     */
    private static final JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider());
    /**
     * Uses the default provider lookup, unlike certConverter.
     */
    private final JcaPEMKeyConverter keyConverter =  new JcaPEMKeyConverter();
    private static final Logger logger = LoggerFactory.getLogger(CertUtilImpl.class);

    public CertUtilImpl() {
    }


    /**
     * Makes a fresh key pair and a certificate for it, then stores both objects with their PEM
     * strings; the key text comes from encodeBase64, which writes PEM.
     */
    @Override
    public CertificateAndKey createCertificate(String subject) throws CertUtilException {
        KeyPair keyPair = createKeyPair();
        X509Certificate certificate = createCertificate(keyPair, subject);
        return new ImmutableCertificateAndKey(certificate, getPEM(certificate), keyPair.getPrivate(), encodeBase64(keyPair.getPrivate()));
    }

    @Override
    public X509Certificate createCertificate(KeyPair keyPair, String subject) throws CertUtilException {
        return createCertificate(keyPair.getPublic(), keyPair.getPrivate(), subject);
    }

    /**
     * Validity starts now and ends YEARS_VALID calendar years later; Calendar.add keeps the time
     * of day, so a certificate made at 09:30 expires at 09:30 on the same date ten years on.
     */
    @Override
    public X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subject) throws CertUtilException {
        Date notBefore = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(notBefore);
        cal.add(Calendar.YEAR, YEARS_VALID);
        Date notAfter = cal.getTime();
        return createCertificate(publicKey, privateKey, subject, notBefore, notAfter);
    }

    /**
     * Builds a self-signed certificate: the subject name is also the issuer and privateKey signs
     * it, so privateKey must belong to publicKey for the certificate to verify against its own
     * key.
     */
    @Override
    public X509Certificate createCertificate(PublicKey publicKey, PrivateKey privateKey, String subject, Date notBefore, Date notAfter) throws CertUtilException {
        // The subject is parsed as X.500 name text such as CN=test,O=Example; a malformed name
        // throws from X500Name and is not wrapped in CertUtilException.
        X500Name issuer = new X500Name(subject);
        // The serial is the current time in milliseconds since the epoch, so it is positive and
        // grows with creation time.
        BigInteger serial = BigInteger.valueOf(System.currentTimeMillis());
        // Re-parses the key's standard X.509 encoding into the ASN.1 structure that the builder
        // needs.
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(issuer, serial, notBefore, notAfter, issuer, publicKeyInfo);
        ContentSigner signer;
        try {
            signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(privateKey);
        } catch (OperatorCreationException e) {
            throw new CertUtilException(e);
        }
        // The certificate body is assembled and signed here with the content signer.
        X509CertificateHolder holder = certificateBuilder.build(signer);
        try {
            // A conversion failure arrives as CertificateException and is wrapped like the other
            // checked failures here.
            return certConverter.getCertificate(holder);
        } catch (CertificateException e) {
            throw new CertUtilException(e);
        }
    }

    @Override
    public KeyPair createKeyPair() throws CertUtilException {
        try {
            // A fresh SecureRandom is passed for each generation; NoSuchAlgorithmException arises
            // only if no provider offers RSA.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(KEY_SIZE, new SecureRandom());
            return keyGen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * Writes the key as a full PEM block with BEGIN and END lines, not as bare base64;
     * readPrivateKey(String) reads this output back.
     */
    @Override
    public String encodeBase64(PrivateKey privateKey) throws CertUtilException {
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        try {
            pemWriter.writeObject(privateKey);
            // JcaPEMWriter buffers its output, so close() must run before toString(), or the
            // StringWriter may still lack the text.
            pemWriter.close();
        } catch (IOException e) {
            throw new CertUtilException(e);
        }
        return stringWriter.toString();
    }

    @Override
    public String getPEM(X509Certificate cert) throws CertUtilException {
        StringWriter writer = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(writer);
        try {
            pemWriter.writeObject(cert);
            pemWriter.close();
        } catch (IOException e) {
            throw new CertUtilException(e);
        }
        return writer.toString();
    }
    @Override
    public X509Certificate readCertificate(String pemString) throws CertUtilException {
        // Normalize the BEGIN/END markers so the PEM parser sees them on their own lines
        String pemStringWithLines = pemString;
        // Without the MULTILINE flag, ^ matches only at the very start of the string, so a header
        // is recognised only if it is the first text; any run of dashes around the words is
        // accepted.
        Pattern patternBegin = Pattern.compile("^-+BEGIN CERTIFICATE-+");
        Matcher matcherBegin = patternBegin.matcher(pemStringWithLines);
        if(!matcherBegin.find()){
            // Bare base64 input gains a header: a body starting MIIB becomes the header line, a
            // newline, then MIIB.
            pemStringWithLines = BEGIN_CERTIFICATE + pemStringWithLines;
        }else{
            // Replacing the marker with BEGIN_CERTIFICATE adds a newline after it, so a header
            // glued to MIIB on one line becomes two lines.
            pemStringWithLines = matcherBegin.replaceAll(BEGIN_CERTIFICATE);
        }
        // $ without MULTILINE matches at the end of input or just before one final line break, so
        // a trailing newline after the footer still counts as a match.
        Pattern patternEnd = Pattern.compile("-+END CERTIFICATE-+$");
        Matcher matcherEnd = patternEnd.matcher(pemStringWithLines);
        if(!matcherEnd.find()){
            // END_CERTIFICATE starts with a newline, which puts the appended footer on its own
            // line after the body.
            pemStringWithLines = pemStringWithLines + END_CERTIFICATE;
        }else{
            pemStringWithLines = matcherEnd.replaceAll(END_CERTIFICATE);
        }
        StringReader stringReader = new StringReader(pemStringWithLines);
        return readCertificate(stringReader);
    }

    /**
     * Parses only the first PEM object in the reader and ignores any later ones; closing the
     * parser also closes the reader.
     */
    private X509Certificate readCertificate(Reader reader) throws CertUtilException {
        try {
            PEMParser pr = new PEMParser(reader);
            Object readObject = pr.readObject();
            pr.close();

            // readObject returns null when the text holds no PEM block at all.
            if(readObject==null){
                throw new CertUtilException("PEMParser returned null");
            }
            logger.debug("Object read from PEM is a {}",readObject.getClass().getCanonicalName());
            // A key or any other object in the first block is rejected here rather than converted.
            if(!(readObject instanceof X509CertificateHolder)){
                throw new CertUtilException("Read Object is no X509CertificateHolder but a " + readObject.getClass().getCanonicalName());
            }

            X509CertificateHolder holder = (X509CertificateHolder) readObject;

            return certConverter.getCertificate(holder);
        } catch (IOException | CertificateException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * Expects PEM text, not bare base64, and passes a null password on to the Reader form.
     */
    @Override
    public PrivateKey readPrivateKey(String base64) throws CertUtilException {
        return readPrivateKey(base64, null);
    }

    @Override
    public PrivateKey readPrivateKey(String pemString, String password) throws CertUtilException {
        return readPrivateKey(new StringReader(pemString),password);

    }

    /**
     * Accepts three shapes from the first PEM block: an unencrypted PKCS#8 key, a traditional key
     * pair, and a traditional encrypted key pair that is decrypted with the password. Any other
     * object, including an encrypted PKCS#8 block, is rejected with CertUtilException.
     */
    private PrivateKey readPrivateKey(Reader reader, String password) throws CertUtilException {
        try {
            PEMParser pr = new PEMParser(reader);
            Object readObject = pr.readObject();
            pr.close();

            if(readObject==null){
                throw new CertUtilException("PEMParser returned null");
            }
            logger.debug("Object read from PEM is a {}",readObject.getClass().getCanonicalName());
            //Check for unencrypted private key
            if(readObject instanceof PrivateKeyInfo) {
                PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) readObject;
                return keyConverter.getPrivateKey(privateKeyInfo);
            //Check for encrypted key pair
            }else if(readObject instanceof PEMEncryptedKeyPair){
                PEMEncryptedKeyPair encryptedKeyPair = (PEMEncryptedKeyPair) readObject;
                // The password is used only on this branch; a wrong password comes out of
                // decryptKeyPair as an IOException subtype and is wrapped below.
                PEMDecryptorProvider decProvider = new BcPEMDecryptorProvider(password.toCharArray());
                PEMKeyPair keyPair = encryptedKeyPair.decryptKeyPair(decProvider);
                PrivateKeyInfo privateKeyInfo = keyPair.getPrivateKeyInfo();
                return keyConverter.getPrivateKey(privateKeyInfo);

            }else if(readObject instanceof PEMKeyPair){
                // For a key pair only the private half is kept, and the public half in the block
                // is dropped.
                PrivateKeyInfo privateKeyInfo = ((PEMKeyPair)readObject).getPrivateKeyInfo();
                return keyConverter.getPrivateKey(privateKeyInfo);

            }else{
                throw new CertUtilException("Read Object is no PrivateKeyInfo or PEMEncryptedKeyPair but a " + readObject.getClass().getCanonicalName());
            }
        } catch (IOException e) {
            throw new CertUtilException(e);
        }
    }

    /**
     * Never throws: every failure becomes an invalid result whose message is the exception's
     * message. Fields are set step by step, and later builder calls overwrite earlier ones.
     */
    @Override
    public CertificateCheckResult check(String certificatePEM, String privateKeyPEM) {
        CertificateCheckResultBuilder checkBuilder = new CertificateCheckResultBuilder();

        try {
            // Missing or blank certificate text gives an invalid result with no certificate and an
            // empty message.
            if (certificatePEM == null || certificatePEM.trim().isEmpty()) {
                checkBuilder.inValid();
                return checkBuilder.build();
            }
            X509Certificate cert = readCertificate(certificatePEM);
            checkBuilder.certificate(cert);
            // A parsed certificate counts as valid even when it is out of date; checkExpired only
            // sets the expired flag and a message and never touches valid.
            checkBuilder.valid();
            checkExpired(cert, checkBuilder);

            // Without key text the result stays valid and reports no private key.
            if (privateKeyPEM != null && !privateKeyPEM.trim().isEmpty()) {
                checkBuilder.privateKey();
                // Read through the password-less form, so the key must be unencrypted PEM.
                PrivateKey privateKey = readPrivateKey(privateKeyPEM);
                // Compare keys
                PublicKey publicKey = cert.getPublicKey();
                // Tests whether key and certificate match by a round trip: a fixed text is
                // encrypted with the certificate's public key and decrypted with the private key,
                // and it comes back only if the two keys belong together.
                Cipher encCipher = Cipher.getInstance("RSA");
                encCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                // getBytes uses the platform charset, which does not matter here because both
                // sides compare the same bytes.
                byte[] source = "thisIsAtestString".getBytes();
                byte[] encrypted = encCipher.doFinal(source);
                Cipher decCipher = Cipher.getInstance("RSA");
                decCipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] decrypted = decCipher.doFinal(encrypted);
                checkBuilder.privateKey();
                // If decryption throws instead of returning, the outer catch marks the result
                // invalid with that exception's message rather than this one.
                if (Arrays.equals(source, decrypted)) {
                    checkBuilder.valid();
                } else {
                    checkBuilder.inValid().message("Certificate and key do not match");
                }
            } else {
                checkBuilder.noPrivateKey();
            }
        } catch (Exception e) {
            // Catches runtime errors too. A failure after the certificate was parsed keeps the
            // certificate and any private-key flag already set, but clears valid.
            logger.info("Certificate check failed", e);
            checkBuilder.inValid().message(e.getMessage());
        }
        return checkBuilder.build();
    }

    /**
     * Checks against the current time; expired and not-yet-valid certificates both set expired to
     * true and share the same message prefix.
     */
    private void checkExpired(X509Certificate cert, CertificateCheckResultBuilder checkBuilder) {
        try {
            cert.checkValidity();
            checkBuilder.expired(false);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            checkBuilder.message("Certificate is expired or not yet valid: " + e.getMessage());
            checkBuilder.expired(true);
        }
    }

    /**
     * Carries its own trailing newline, so a replaced or prepended header is always followed by a
     * line break.
     */
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n";
    /**
     * The leading newline keeps the footer off the last base64 line.
     */
    private static final String END_CERTIFICATE = "\n-----END CERTIFICATE-----";

}

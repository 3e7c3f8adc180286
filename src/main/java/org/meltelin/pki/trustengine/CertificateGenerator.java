/*
 * Turns one component's configuration into either a signed X.509 certificate or a PKCS#10 request,
 * and first walks up its issuer references so each issuer's certificate is produced before it is
 * needed. genCertAndReqs recurses through the shared components map, creating a new generator for
 * each ancestor. createCertificateOrCSR then chooses between a certificate (self-issued or
 * issuer-signed) and a request signed with the component's own key. Both outputs get their subject
 * from parsed RDN strings and their extensions from createExtensions. That method either copies
 * CRL distribution points and authority access from the issuer's certificate or builds them from
 * config. A component whose certificate file exists is skipped, and a request is not rebuilt when
 * its file exists.
 */
package org.meltelin.pki.trustengine;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.meltelin.pki.trustengine.config.compconf.fragment.CertEnums;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.AuthorityInformationAccessInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.SubjectAlternativeNameExtensionInfo;
import org.meltelin.pki.trustengine.custom.BCStyleExtended;
import org.meltelin.pki.trustengine.util.LoadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates certificate signing requests (CSRs) and certificates based on the input of either
 * a
 *  <ul>
 *      <li>component config</li>
 *      <li>component config, component private key and CA config/private key</li>
 *  </ul>
 *
 *  This is done by populating a JcaX509v3CertificateBuilder, if possible using a preexisting CA cert as issuer.
 */
public class CertificateGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateGenerator.class);
    /**
     * All components in the current pki config, required for reference resolving
     */
    private final Map<String, CompBase> components;
    /**
     * Each generator has its own source, which supplies the random certificate serial numbers.
     */
    private final SecureRandom secureRandom;
    /**
     * This is the largest recDepth that genCertAndReqs accepts; with 64, depths 0 to 64 run, so at
     * most 65 components in one issuer chain, and the call at depth 65 throws.
     */
    private int maxDepth = 64;
    /**
     * Local config of the component to generate
     */
    private final CompBase base;

    /**
     * Certificate generator for the component described by {@code base}.
     *
     * @param base the component to generate
     * @param components of the current PKI config, required for reference resolving
     */
    public CertificateGenerator(CompBase base, Map<String, CompBase> components) {

        // Passing 0 leaves maxDepth at its default of 64.
        this(base, components, 0);
    }

    /**
     * To avoid stack overflows during recursion a maximum depth can be specified.
     *
     * @param maxDepth maximum recursion depth of {@code genCertAndReqs}; {@code 0} keeps the default.
     */
    public CertificateGenerator(CompBase base, Map<String, CompBase> components, int maxDepth) {

        // The components map is kept by reference, not copied, so later lookups see whatever the
        // caller's map holds at that time.
        if (base == null) throw new IllegalArgumentException("base cannot be null.");
        if (components == null) throw new IllegalArgumentException("components can't be null.");

        this.base = base;
        this.secureRandom = new SecureRandom();
        this.components = components;
        // Only a nonzero value overrides the default; a negative value makes the first depth check
        // in genCertAndReqs fail at once, since 0 > -1.
        if (maxDepth != 0) {

            this.maxDepth = maxDepth;
        }

    }

    /**
     * Copies one extension from the issuer certificate into the list, keeping the issuer's
     * criticality instead of a fixed value.
     */
    private void copyExtension(ASN1ObjectIdentifier extensionType, X509Certificate issuerCertificate,
                               List<Extension> extensions) {

        // getExtensionValue returns the DER encoding of the OCTET STRING that wraps the extension
        // value, or null when the issuer certificate lacks the extension; getInstance unwraps it
        // so the new Extension holds the same inner bytes.
        byte[] encodedAttribute = issuerCertificate.getExtensionValue(extensionType.getId());
        ASN1OctetString data = ASN1OctetString.getInstance(encodedAttribute);
        Set<String> criticalExtensions = issuerCertificate.getCriticalExtensionOIDs();
        boolean isCritical = criticalExtensions.contains(extensionType.getId());
        // When the issuer has no such extension, nothing is added and the subject certificate
        // simply goes without it.
        if (null != encodedAttribute) {

            extensions.add(new Extension(extensionType, isCritical, data));
        }
    }

    /**
     * Builds authority information access entries from config, one per configured entry in
     * configuration order.
     */
    private AccessDescription[] createAccessDescriptions() {

        List<AccessDescription> list = new ArrayList<>();

        List<AuthorityInformationAccessInfo> aiaExtension = this.base.getConfig().getCert().getExtensions().getAuthorityInformationAccess();
        for (AuthorityInformationAccessInfo accessInfo : aiaExtension) {

            String type = accessInfo.getType();
            String uri = accessInfo.getUri();
            ASN1ObjectIdentifier aiaId;

            // Matching is exact and case sensitive, so 'OCSP' is rejected by the default branch
            // just like any unknown value.
            switch (type) {

                case "ocsp":

                    aiaId = AccessDescription.id_ad_ocsp;
                    break;

                case "issuer":

                    aiaId = AccessDescription.id_ad_caIssuers;
                    break;

                default:

                    throw new IllegalArgumentException(String.format("Value '%s' not supported for AIA Type. Supported values are 'ocsp' or 'issuer'.", type));
            }

            // The URI is stored unchecked as a uniformResourceIdentifier general name.
            AccessDescription accessDescription = new AccessDescription(aiaId, new GeneralName(GeneralName.uniformResourceIdentifier, uri));
            list.add(accessDescription);
        }

        // Returning null rather than an empty array tells createExtensions to leave out the
        // authority information access extension entirely.
        if (list.isEmpty()) {
            return null;
        }

        return list.toArray(new AccessDescription[0]);
    }

    /**
     * Creates certificate or certificate signing request according to pki config
     * and all required input files in component path. A certificate is created when
     * the config specifies either a self signed certificate or an issuerRef; otherwise
     * a certificate signing request is created.
     *
     * @return {@code true} on successful generation or omission of existing file or
     *         {@code false} if generation failed.
     */
    public boolean createCertificateOrCSR() throws GeneralSecurityException, IOException, OperatorException {

        // Decision order: an existing certificate file wins over everything; next, a component
        // that is neither self-signed nor has an issuerRef gets a request; every other component
        // gets a certificate.
        if (!base.certFile.exists()) {
            if (!base.getConfig().getCert().getSelfSigned() && StringUtils.isBlank(base.getConfig().getIssuerRef())) {
                // no issuer available; generate a csr signed with the own key

                if (base.certRequestFile.exists()) {

                    LOG.debug("Skipping certification request generation for '{}'. Request file already exists.", base.getComponentName());
                    return true;
                }

                // generateCertificateRequest either returns a request or throws, so this branch
                // normally ends in true.
                PKCS10CertificationRequest certRequest = generateCertificateRequest();
                if (certRequest != null) {

                    base.persistCertRequest(certRequest);
                    return true;
                }
            } else {

                // Reached for self-signed components and for any component with an issuerRef; a
                // null result means the issuer certificate or signer key file was missing.
                X509Certificate cert = generateCertificate();
                if (cert != null) {

                    base.persistCert(cert);
                    return true;
                }
            }
        } else {

            LOG.debug("Skipping certificate generation for '{}'. Cert file already exists.", base.getComponentName());
            return true;
        }
        // Reached only when a generator returned null; the caller then sees false but no
        // exception.
        LOG.debug("Certificate generation fell through for component '{}'.", base.getComponentName());
        return false;
    }

    /**
     * Builds CRL distribution points from the configured full-name URIs.
     */
    private DistributionPoint[] createCrlDistributionPoints() {

        List<DistributionPoint> uriList = new ArrayList<>();

        // A null fullName list is tolerated and yields no points; each URI becomes its own
        // DistributionPoint carrying only a full name, with no reasons and no CRL issuer.
        List<String> uris = base.getConfig().getCert().getExtensions().getCrlDistributionPoints().getFullName();
        if (uris != null) {

            for (String uri : uris) {
                DistributionPointName dpName = new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri)));
                uriList.add(new DistributionPoint(dpName, null, null));
            }
        }

        // Returning null when there are no URIs lets createExtensions skip the CRL distribution
        // points extension.
        if (uriList.isEmpty()) {

            return null;
        }

        return uriList.toArray(new DistributionPoint[0]);
    }

    /**
     * Assembles the extension list shared by certificates and requests; issuerCertificate is null
     * for requests and for self-issued certificates.
     */
    private List<Extension> createExtensions(PublicKey publicKey, X509Certificate issuerCertificate) throws NoSuchAlgorithmException, IOException {

        List<Extension> extensions = new ArrayList<>();

        String certType = this.base.getConfig().getCert().getType();

        // we treat an "issuer" as a "ca"; in particular for hinting matching extensions.
        if ("issuer".equals(certType)) {

            certType = "ca";
        }

        // add subject key identifier (recommended)
        boolean criticalKeyIdentifier = false;
        // The subject key identifier is computed from the public key and added for every
        // certificate and request.
        extensions.add(new Extension(Extension.subjectKeyIdentifier, criticalKeyIdentifier, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(publicKey).getEncoded()));

        // Only 'ca' (or 'issuer', rewritten above) gets basicConstraints; other types get no
        // basicConstraints extension at all, rather than one with cA false.
        if (certType.equals("ca")) {
            // add basic constraints
            boolean criticalCaConstraints = true;
            // A positive value sets cA with that path length, so 2 permits up to two further CA
            // certificates beneath this one; zero or a negative value falls to
            // BasicConstraints(true), which sets cA with no length limit.
            int chainLengthConstraint = base.getConfig().getCert().getExtensions().getBasicConstraints().getPathLenConstraint();
            if (chainLengthConstraint > 0) {
                // we add a basic constraint with chainLengthConstraint and criticality
                extensions.add(new Extension(
                        Extension.basicConstraints, criticalCaConstraints,
                        new BasicConstraints(chainLengthConstraint).getEncoded()));
            } else {
                // we add a basic constraint with true and criticality
                extensions.add(new Extension(
                        Extension.basicConstraints, criticalCaConstraints,
                        new BasicConstraints(true).getEncoded()));
            }
        }

        // add key usage
        int keyUsageInt = getKeyUsage();
        // A mask of 0 has no bits set, so the keyUsage extension is omitted rather than encoded
        // empty; any nonzero mask is marked critical.
        if (keyUsageInt != 0) {
            boolean criticalKeyUsage = true;
            KeyUsage keyUsage = new KeyUsage(keyUsageInt);
            extensions.add(new Extension(
                    Extension.keyUsage, criticalKeyUsage, keyUsage.getEncoded()));
        }

        // we add extended key usage if necessary
        boolean criticalKeyPurpose = false;
        // An empty or all-blank purpose list yields an empty array and no extended key usage
        // extension.
        KeyPurposeId[] keyPurpose = createKeyPurposeIds();
        if (keyPurpose.length > 0) {

            extensions.add(new Extension(Extension.extendedKeyUsage, criticalKeyPurpose,
                    new ExtendedKeyUsage(keyPurpose).getEncoded()));
        }

        List<ASN1Encodable> subjectAlternativeNames = extractAlternativeNames();
        // Alternative names of every type go into one SEQUENCE, so the extension value is a single
        // GeneralNames structure.
        if (!subjectAlternativeNames.isEmpty()) {
            boolean criticalNames = false;
            DERSequence subjectAlternativeNamesExtension = new DERSequence(
                    subjectAlternativeNames.toArray(new ASN1Encodable[0]));
            extensions.add(new Extension(Extension.subjectAlternativeName, criticalNames, subjectAlternativeNamesExtension.getEncoded()));
        }

        // copy cRLDistributionPoints and authorityInfoAccess extension of an issuing CA when it is not self signed
        if (!this.base.getConfig().getCert().getSelfSigned() && issuerCertificate != null) {
            // cRLDistributionPoints - we copy if the component has a parent
            copyExtension(Extension.cRLDistributionPoints, issuerCertificate, extensions);

            // copy authority info
            copyExtension(Extension.authorityInfoAccess, issuerCertificate, extensions);
        } else {
            // add configured cRLDistributionPoints for self signed certs and requests
            DistributionPoint[] crlDistributionPoints = createCrlDistributionPoints();
            // This branch runs for self-signed certificates, for requests and for self-issued
            // certificates, since issuerCertificate is null or selfSigned is set in each of these.
            if (crlDistributionPoints != null) {
                boolean criticalCrlDistPoints = false;
                extensions.add(new Extension(
                        Extension.cRLDistributionPoints, criticalCrlDistPoints,
                        new CRLDistPoint(crlDistributionPoints).getEncoded()));
            }

            // add configured authority info
            AccessDescription[] accessDescriptions = createAccessDescriptions();
            if (accessDescriptions != null) {
                boolean criticalAuthorityInformationAccess = false;
                extensions.add(new Extension(Extension.authorityInfoAccess, criticalAuthorityInformationAccess,
                        new AuthorityInformationAccess(accessDescriptions).getEncoded()));
            }
        }

        // List order fixes the order of extensions in the output: key identifier, basic
        // constraints, key usage, extended key usage, alternative names, then CRL points and
        // authority access.
        return extensions;
    }

    /**
     * Maps configured purpose strings to key purpose identifiers, accepting three names or any
     * dotted OID.
     */
    private KeyPurposeId[] createKeyPurposeIds() {

        List<String> purposeStrings = this.base.getConfig().getCert().getExtensions().getExtendedKeyUsage().getPurpose();
        List<KeyPurposeId> purposeList = new ArrayList<>();
        for (String s : purposeStrings) {
            // Entries are trimmed and blanks skipped, and the three names match case
            // insensitively, so ' Server-Authentication ' maps to id_kp_serverAuth.
            String p = s.trim();

            if (StringUtils.isNotBlank(p)) {

                switch (p.toLowerCase()) {

                    case "client-authentication":
                        purposeList.add(KeyPurposeId.id_kp_clientAuth);
                        break;

                    case "server-authentication":
                        purposeList.add(KeyPurposeId.id_kp_serverAuth);
                        break;

                    case "email-protection":
                        purposeList.add(KeyPurposeId.id_kp_emailProtection);
                        break;

                    default:
                        try {

                            // Anything else must parse as a dotted OID, which is wrapped as a key
                            // purpose; ASN1ObjectIdentifier throws IllegalArgumentException for
                            // malformed text, which is caught below.
                            ASN1ObjectIdentifier newKeyPurposeIdOID = new ASN1ObjectIdentifier(p);
                            purposeList.add(KeyPurposeId.getInstance(newKeyPurposeIdOID));
                        } catch (IllegalArgumentException e) {

                            // The error message lists the CertEnums.Purpose constants, lowercased
                            // and with underscores turned into hyphens.
                            StringBuilder purposesBuilder = new StringBuilder();
                            // stream over purposes
                            Arrays.stream(CertEnums.Purpose.values()).forEach(purpose -> {

                                // Each name gets ', ' appended, so the builder ends with one
                                // separator too many; the next step removes it by deleting the
                                // last comma and the space after it.
                                purposesBuilder
                                        .append(purpose
                                                .name()
                                                .toLowerCase()
                                                .replace('_', '-'))
                                        .append(", ");

                            });

                            // delete trailing ','
                            purposesBuilder.delete(
                                    purposesBuilder.lastIndexOf(","),
                                    purposesBuilder.lastIndexOf(",") + 2);

                            throw new IllegalArgumentException(String.format("Certificate purpose '%s' not supported. Supported values are %s or any valid OID.", p, purposesBuilder));
                        }

                }
            }
        }
        // Order follows the configuration, and duplicates are kept as given.
        return purposeList.toArray(new KeyPurposeId[0]);
    }

    private X500Name createSubjectName() {

        return createSubjectName(this.base.getConfig().getSubject());
    }

    /**
     * Builds an X500Name from a list of RDN strings in the order given.
     */
    private X500Name createSubjectName(List<String> rdnStrings) {

        X500NameBuilder nameBuilder = new X500NameBuilder();
        // Each string may hold several RDNs, all added in sequence, and null entries are skipped;
        // an empty list yields an empty X500Name.
        for (String rdnString : rdnStrings) {

            if (rdnString != null) {

                // BCStyleExtended parses the text form into RDNs; a multi-valued RDN keeps its
                // values together, while a single-valued one is added by its only attribute.
                RDN[] rdns = BCStyleExtended.INSTANCE.fromString(rdnString);

                for (RDN rdn : rdns) {
                    if (rdn.isMultiValued()) {

                        nameBuilder.addMultiValuedRDN(rdn.getTypesAndValues());
                    } else {

                        nameBuilder.addRDN(rdn.getFirst());
                    }
                }
            }

        }
        return nameBuilder.build();
    }

    /**
     * Collects the configured subject alternative names as GeneralName objects.
     */
    private List<ASN1Encodable> extractAlternativeNames() {

        List<ASN1Encodable> subjectAlternativeNames = new ArrayList<>();

        SubjectAlternativeNameExtensionInfo sanConfig = this.base.getConfig().getCert().getExtensions().getSubjectAlternativeName();

        // Each list is iterated directly, and names are added grouped by type in the fixed order
        // DNS, directory, IP, other, RFC 822.
        List<String> sanDnsStrings = sanConfig.getDns();
        List<String> sanDirStrings = sanConfig.getDirectory();
        List<String> sanIpStrings = sanConfig.getIp();
        // For other entries without ';', substringBefore returns the whole entry as the OID and
        // substringAfter returns an empty value.
        List<String> sanOtherStrings = sanConfig.getOther();
        List<String> rfc822Strings = sanConfig.getRfc822Name();

        sanDnsStrings.forEach(dnsString -> subjectAlternativeNames
                .add(new GeneralName(GeneralName.dNSName, dnsString)));

        // The string constructor parses directory entries as X.500 names and IP entries into
        // address octets, so malformed text throws here.
        sanDirStrings.forEach(dirString -> subjectAlternativeNames
                .add(new GeneralName(GeneralName.directoryName, dirString)));

        sanIpStrings.forEach(ipString -> subjectAlternativeNames
                .add(new GeneralName(GeneralName.iPAddress, ipString)));

        // GeneralName has no string form for otherName, so an entry is written "<type oid>;<value>"
        // and the value is taken as a UTF8String.
        sanOtherStrings.forEach(otherString -> subjectAlternativeNames
                .add(new GeneralName(GeneralName.otherName, new OtherName(
                        new ASN1ObjectIdentifier(StringUtils.substringBefore(otherString, ";")),
                        new DERUTF8String(StringUtils.substringAfter(otherString, ";"))))));

        rfc822Strings.forEach(rfc822String -> subjectAlternativeNames
                .add(new GeneralName(GeneralName.rfc822Name, rfc822String)));

        return subjectAlternativeNames;
    }

    /**
     * Generates all required certificates and CSRs based on the configuration of this component and all of its ancestors.
     * @return {@code true} if generation was successful, else false
     */
    public boolean genCertAndReqs() throws GeneralSecurityException, IOException, OperatorException {

        // Starts the recursion at depth 0.
        return genCertAndReqs(0);
    }

    /**
     *
     * @param recDepth current recursion depth; exceeding the maximum depth throws to avoid infinite recursion
     */
    private boolean genCertAndReqs(int recDepth) throws GeneralSecurityException, IOException, OperatorException {

        // Checked before any work, so an issuer cycle such as A issued by B and B issued by A is
        // stopped once the chain of generators passes maxDepth.
        if (recDepth > this.maxDepth) {

            LOG.error("Maximum recursion depth of " + this.maxDepth +
                    " exceeded at component " + this.base.getComponentName() +
                    ". Potential issuer cycle?");
            throw new IllegalStateException("Recursion depth exceeded at component "
                    + this.base.getComponentName() + ". Issuer cycle?");
        }

        String issuerRef = this.base.getConfig().getIssuerRef();

        // self signed CA cert does not need issuer ref
        if ((!base.getConfig().getCert().getSelfSigned()) && StringUtils.isNotBlank(issuerRef)
                && !issuerRef.equals(base.getComponentName())) {
            // continue generating ancestors (by using reference, don't generate self referencing CertificateGenerator)
            if (components.containsKey(issuerRef)) {

                // Each ancestor gets its own generator, sharing the same components map and depth
                // limit, and runs fully before this component, so an issuer's certificate file
                // exists by the time generateCertificate loads it. Its boolean result is
                // discarded.
                CompBase issuerBase = components.get(issuerRef);
                CertificateGenerator issuerGenerator = new CertificateGenerator(issuerBase, components, this.maxDepth);
                issuerGenerator.genCertAndReqs(recDepth + 1);
            } else {

                // An unknown issuerRef only logs here; unless the certificate file already exists,
                // createCertificateOrCSR then takes the certificate branch, and
                // generateCertificate throws IllegalStateException when the lookup fails.
                LOG.warn("Could not find issuer with issuerRef: " + issuerRef + " in component " + this.base.getComponentName() + ". Use empty issuerRef to generate a CSR without errors.");
            }
        }

        // generate current cert or request
        return createCertificateOrCSR();
    }

    /**
     * Builds and signs the certificate, or returns null when the issuer certificate or signing key
     * file is missing.
     */
    private X509Certificate generateCertificate() throws GeneralSecurityException, IOException, OperatorException {

        String issuerRef = this.base.getConfig().getIssuerRef();

        // This is only logged, not thrown: such a component still resolves to itself below and is
        // built as self-issued, signed with its own key.
        if (base.getComponentName().equals(issuerRef) && !this.base.getConfig().getCert().getSelfSigned()) {

            LOG.error("Component \"" + base.getComponentName() + "\" refers to itself as issuer but should not self-sign.");
        }

        // without issuerRef the component must be self signed
        if (StringUtils.isBlank(issuerRef)) {

            // A blank issuerRef is an error unless selfSigned is set, in which case the
            // component's own name becomes the issuer so the lookups below resolve to itself.
            if (!this.base.getConfig().getCert().getSelfSigned()) {

                throw new IllegalArgumentException("issuerRef was blank while generating for component " + this.base.getComponentName() + ".");
            } else {

                // we self sign
                issuerRef = this.base.getComponentName();
            }

        }

        PublicKey publicKey = this.base.loadPublicKey();
        // Validity is computed before the issuer is checked, so a missing validity end throws even
        // when signing would later fail.
        Calendar begin = getValidityPeriodBegin();
        Calendar end = getValidityPeriodEnd();
        X500Name name = createSubjectName();
        // A random positive value between 1 and 2147483647, as RFC 5280 requires a positive serial.
        BigInteger serialNo = BigInteger.valueOf(this.secureRandom.nextInt(Integer.MAX_VALUE) + 1L);

        JcaX509v3CertificateBuilder certBuilder = null;

        // A self-signed component must also be present in components under its own name, since its
        // own private key file is found through this lookup.
        CompBase issuerComponent = this.components.get(issuerRef);
        if (issuerComponent == null) {

            throw new IllegalStateException("Issuer " + issuerRef +
                    " referenced in component " + this.base.getComponentName() + "not found.");
        }

        X509Certificate issuerCertificate = null;
        // For a self-issued certificate, the subject name doubles as the issuer name and no issuer
        // certificate is loaded, so createExtensions uses the configured CRL and access entries.
        if (issuerRef.equals(this.base.getComponentName())) {

            certBuilder = new JcaX509v3CertificateBuilder(name, serialNo, begin.getTime(),
                    end.getTime(), name, publicKey);
        } else {

            File issuerCertFile = issuerComponent.certFile;

            if (issuerCertFile.exists()) {

                // Building from the issuer certificate takes the issuer name from that
                // certificate's subject, so the issuer's file must already exist; genCertAndReqs
                // arranges this by generating ancestors first.
                issuerCertificate = (X509Certificate) LoadUtils.loadCertificate(issuerCertFile);

                certBuilder = new JcaX509v3CertificateBuilder(issuerCertificate, serialNo, begin.getTime(),
                        end.getTime(), name, publicKey);

            } else {

                LOG.warn("Required certificate file of referenced component " + issuerRef + "does not exist.");
            }
        }

        // A missing issuer certificate file ends generation with null, which
        // createCertificateOrCSR reports as false.
        if (certBuilder == null) {

            LOG.info("Certificate builder error for component " + issuerRef + ".");
            return null;
        }
        // add extensions
        List<Extension> extensions = createExtensions(publicKey, issuerCertificate);

        for (Extension extension : extensions) {
            certBuilder.addExtension(extension);
        }

        // sign with private key
        File signerPrivateKeyFile = issuerComponent.privateKeyFile;
        // The signing key is the issuer component's private key, which for a self-issued
        // certificate is the component's own key.
        if (signerPrivateKeyFile.exists()) {

            PrivateKey signerPrivateKey = LoadUtils.loadPrivateKey(signerPrivateKeyFile);
            // The signature algorithm is a JCA name taken from this component's config, not the
            // issuer's, and must suit the issuer's key type.
            String signatureAlgorithm = this.base.getConfig().getSignature().getAlgorithm();
            X509CertificateHolder certificateHolder =
                    certBuilder.build(new JcaContentSignerBuilder(signatureAlgorithm)
                            .build(signerPrivateKey));

            return new JcaX509CertificateConverter().getCertificate(certificateHolder);
        } else {

            LOG.info("Can't access signer " + issuerComponent.getComponentName() +
                    " for component " + this.base.getComponentName() + ".");
        }
        return null;
    }

    /**
     * Builds a PKCS#10 request for this component from its own key pair and configured extensions.
     */
    private PKCS10CertificationRequest generateCertificateRequest() throws IOException, OperatorCreationException, NoSuchAlgorithmException {

        PublicKey publicKey = this.base.loadPublicKey();
        // The request is signed with the subject's own private key, so both key files must be
        // loadable.
        PrivateKey privateKey = this.base.loadPrivateKey();

        X500Name name = createSubjectName();
        JcaPKCS10CertificationRequestBuilder certReqBuilder = new JcaPKCS10CertificationRequestBuilder(name, publicKey);

        // add extensions
        List<Extension> extensionList = createExtensions(publicKey, null);
        // Because null is passed as the issuer, the request carries the configured CRL points and
        // authority access; the whole list is sent as one PKCS #9 extensionRequest attribute.
        Extensions extensions = new Extensions(extensionList.toArray(new Extension[0]));

        certReqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);

        String signatureAlgorithm = this.base.getConfig().getSignature().getAlgorithm();

        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
        ContentSigner signer = csBuilder.build(privateKey);
        return certReqBuilder.build(signer);
    }


    /**
     * Gets the key usage int consumable for both, the JCA and the BC API.
     *
     * @return KeyUsage bit mask to be added to certificate.
     */
    private int getKeyUsage() {

        // The configured value is used as the combined bit mask as is, for example
        // KeyUsage.digitalSignature and KeyUsage.keyEncipherment OR-ed together.
        return base.getConfig().getCert().getExtensions().getKeyUsage().getUsage();
    }

    private Calendar getValidityPeriodBegin() {

        // Without a configured start, validity begins at local midnight of the current day, so
        // certificates made on the same day share a start time.
        Calendar beginCalendar = Calendar.getInstance();
        roundFloor(beginCalendar);

        String configuredBegin = this.base.getConfig().getCert().getValidity().getFrom();
        if (StringUtils.isNotBlank(configuredBegin)) {

            // The configured day is floored to its 00:00:00.000 in the default time zone.
            beginCalendar.setTime(parseDate(configuredBegin));
            roundFloor(beginCalendar);
        }
        return beginCalendar;
    }

    private Calendar getValidityPeriodEnd() {

        Calendar endCalendar = Calendar.getInstance();
        // There is no default end; a blank value throws below.
        String configuredEnd = base.getConfig().getCert().getValidity().getTo();
        if (StringUtils.isNotBlank(configuredEnd)) {

            endCalendar.setTime(parseDate(configuredEnd));
            // The end is pushed to 23:59:59.000 of the configured day, so that whole day is still
            // covered.
            roundCeiling(endCalendar);
            return endCalendar;
        }

        throw new IllegalStateException("Invalid config: End of validity period not configured in component " + base.getComponentName() + ".");
    }

    private Date parseDate(String dateString) {

        Date date;
        try {

            // A new formatter is created per call in the default time zone; its default lenient
            // parsing rolls out-of-range fields over, and parse ignores any text after a matching
            // date.
            date = new SimpleDateFormat("yyyy-MM-dd").parse(dateString.trim());
        } catch (ParseException e) {

            throw new IllegalArgumentException(String.format("Date '%s' in component "
                    + base.getComponentName() + " could not be parsed. Expecting 'yyyy-MM-dd' formatted date.", dateString), e);
        }
        return date;
    }

    private void roundCeiling(Calendar calendar) {

        // Milliseconds are set to 0, not 999, so validity ends one second before the next
        // midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private void roundFloor(Calendar calendar) {

        // Only the time fields are set, so the date part stays unchanged.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}

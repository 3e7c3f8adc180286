/*
 * Bundles one certificate's extension settings, each held as its own object that starts as a
 * default instance, with authority information access kept as a list that starts empty. Getters
 * return the stored objects themselves, not copies, so callers can fill them in place. Setters
 * replace the reference and store null as given, after which the matching getter returns null.
 */
package org.meltelin.pki.trustengine.config.compconf.fragment;

import java.util.ArrayList;
import java.util.List;

import org.meltelin.pki.trustengine.config.compconf.fragment.extension.AuthorityInformationAccessInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.BasicConstraintsExtensionInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.CRLDistributionPointsExtensionInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.ExtendedKeyUsageExtensionInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.KeyUsageExtensionInfo;
import org.meltelin.pki.trustengine.config.compconf.fragment.extension.SubjectAlternativeNameExtensionInfo;

public class ExtensionsInfo {

    /**
     * Each field is initialised where it is declared, next to its accessors, so no constructor is
     * needed for the defaults.
     */
    private SubjectAlternativeNameExtensionInfo subjectAlternativeName = new SubjectAlternativeNameExtensionInfo();

    public SubjectAlternativeNameExtensionInfo getSubjectAlternativeName() {
        return subjectAlternativeName;
    }

    public void setSubjectAlternativeName(SubjectAlternativeNameExtensionInfo subjectAlternativeName) {
        this.subjectAlternativeName = subjectAlternativeName;
    }

    /**
     * The default instance starts with a null path length limit.
     */
    private BasicConstraintsExtensionInfo basicConstraints = new BasicConstraintsExtensionInfo();

    public BasicConstraintsExtensionInfo getBasicConstraints() {
        return basicConstraints;
    }

    public void setBasicConstraints(BasicConstraintsExtensionInfo basicConstraints) {
        this.basicConstraints = basicConstraints;
    }

    /**
     * Built with its no-argument constructor, like the other defaults here.
     */
    private CRLDistributionPointsExtensionInfo crlDistributionPoints = new CRLDistributionPointsExtensionInfo();

    public CRLDistributionPointsExtensionInfo getCrlDistributionPoints() {
        return crlDistributionPoints;
    }

    public void setCrlDistributionPoints(CRLDistributionPointsExtensionInfo crlDistributionPoints) {
        this.crlDistributionPoints = crlDistributionPoints;
    }

    /**
     * A mutable ArrayList, so entries can be added through the getter; the setter may install any
     * List, and adds then depend on that list.
     */
    private List<AuthorityInformationAccessInfo> authorityInformationAccess = new ArrayList<>();

    public List<AuthorityInformationAccessInfo> getAuthorityInformationAccess() {
        return authorityInformationAccess;
    }

    public void setAuthorityInformationAccess(List<AuthorityInformationAccessInfo> authorityInformationAccess) {
        this.authorityInformationAccess = authorityInformationAccess;
    }

    /**
     * The default instance starts with a null usage value.
     */
    private KeyUsageExtensionInfo keyUsage = new KeyUsageExtensionInfo();

    public KeyUsageExtensionInfo getKeyUsage() {
        return keyUsage;
    }

    public void setKeyUsage(KeyUsageExtensionInfo keyUsage) {
        this.keyUsage = keyUsage;
    }

    /**
     * The default instance has an empty purpose set, so getPurpose returns an empty list until
     * purposes are set.
     */
    private ExtendedKeyUsageExtensionInfo extendedKeyUsage = new ExtendedKeyUsageExtensionInfo();

    public ExtendedKeyUsageExtensionInfo getExtendedKeyUsage() {
        return extendedKeyUsage;
    }

    public void setExtendedKeyUsage(ExtendedKeyUsageExtensionInfo extendedKeyUsage) {
        this.extendedKeyUsage = extendedKeyUsage;
    }
}

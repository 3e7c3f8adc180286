package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

import java.util.List;

public class CRLDistributionPointsExtensionInfo {

    /**
     * URIs of the distribution points. Null means none were configured.
     */
    private List<String> fullName = null;

    public List<String> getFullName() {
        return fullName;
    }

    public void setFullName(List<String> fullName) {
        this.fullName = fullName;
    }

}

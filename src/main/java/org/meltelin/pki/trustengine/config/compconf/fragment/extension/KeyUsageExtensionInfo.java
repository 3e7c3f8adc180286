package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

public class KeyUsageExtensionInfo {

    /**
     * Null means no usage value was configured. The value is not checked here.
     */
    private Integer usage = null;

    public Integer getUsage() {
        return usage;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }

}

package org.meltelin.pki.trustengine.config.compconf.fragment.extension;

public class BasicConstraintsExtensionInfo {

    /**
     * Null means no constraint was configured. No range check is made here.
     */
    private Integer pathLenConstraint = null;

    public Integer getPathLenConstraint() {
        return pathLenConstraint;
    }

    public void setPathLenConstraint(Integer pathLenConstraint) {
        this.pathLenConstraint = pathLenConstraint;
    }

}

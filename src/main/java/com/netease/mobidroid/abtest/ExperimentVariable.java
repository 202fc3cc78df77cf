package com.netease.mobidroid.abtest;

/**
 * The experiment and version that a cached A/B variable comes from; the da_abtest event reports them.
 */
public class ExperimentVariable {
    private final String experimentId;
    private final String versionId;

    public ExperimentVariable(String experimentId, String versionId) {
        this.experimentId = experimentId;
        this.versionId = versionId;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getVersionId() {
        return versionId;
    }
}

/*
 * Mutable holder for revision data: a git flag and the core, client, revision and version strings.
 * The flag starts as false and the strings start empty, so a getter returns null only after its
 * setter was given null.
 */
package com.dorrotec.sim3g.suportdats.model;

public class RevisionInfo {

    boolean isGit = false;
    String coreVersion = "";
    String clientVersion = "";
    String revision = "";
    String version = "";


    public boolean isGit() {
        return isGit;
    }

    public void setGit(boolean git) {
        isGit = git;
    }

    public String getCoreVersion() {
        return coreVersion;
    }

    public void setCoreVersion(String coreVersion) {
        this.coreVersion = coreVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

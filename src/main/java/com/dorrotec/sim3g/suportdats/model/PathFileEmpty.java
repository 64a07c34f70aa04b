/*
 * Mutable pair of a path and a source file name, both stored exactly as given, with no checks.
 */
package com.dorrotec.sim3g.suportdats.model;

public class PathFileEmpty {

    String path;
    String srcFile;

    public PathFileEmpty(String path, String srcFile) {
        this.path = path;
        this.srcFile = srcFile;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }
}

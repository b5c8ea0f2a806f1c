/*
 * Holds the remote launcher manifest, filled from JSON by Gson through the SerializedName keys.
 * The root carries a schema number and two sections. The launcher section describes the newest app
 * build and where its package is. The data section describes the game data set with its base
 * address, file list and required files. In the launch flow, launcher.versionCode is compared with
 * the running build to force an update, and data.version with the locally recorded data version to
 * offer a download.
 */
package com.valvidex.launcher.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LauncherManifest {

    /**
     * Stays 2 when the manifest omits the key, because Gson builds the object through its implicit
     * no-argument constructor, which runs the field initializers.
     */
    @SerializedName("schema")
    private int schema = 2;

    /**
     * Null when the key is missing, so callers check it before use, as the launch flow does.
     */
    @SerializedName("launcher")
    private LauncherInfo launcher;

    @SerializedName("data")
    private DataInfo data;

    public int getSchema() { return schema; }
    public LauncherInfo getLauncher() { return launcher; }
    public DataInfo getData() { return data; }

    public void setSchema(int schema) { this.schema = schema; }
    public void setLauncher(LauncherInfo launcher) { this.launcher = launcher; }
    public void setData(DataInfo data) { this.data = data; }

    /**
     * Describes the newest launcher build. versionCode is compared numerically with the installed
     * build, so 83 against 82 triggers the forced update, and apkUrl and versionName are passed to
     * the update screen.
     */
    public static class LauncherInfo {
        @SerializedName("versionCode")
        private int versionCode;

        @SerializedName("versionName")
        private String versionName;

        @SerializedName("apkUrl")
        private String apkUrl;

        @SerializedName("apkSha256")
        private String apkSha256;

        public int getVersionCode() { return versionCode; }
        public String getVersionName() { return versionName; }
        public String getApkUrl() { return apkUrl; }
        public String getApkSha256() { return apkSha256; }

        public void setVersionCode(int code) { this.versionCode = code; }
        public void setVersionName(String name) { this.versionName = name; }
        public void setApkUrl(String url) { this.apkUrl = url; }
    }

    /**
     * Describes the game data set. version is compared with the version recorded on disk, which
     * reads as 0 when nothing is recorded, so on a fresh install any positive version counts as
     * newer.
     */
    public static class DataInfo {
        @SerializedName("version")
        private int version;
        
        @SerializedName("baseUrl")
        private String baseUrl;

        /**
         * Kept as a long so values beyond the int range fit.
         */
        @SerializedName("extractedSize")
        private long extractedSize;

        /**
         * Starts as an empty list, so a manifest without this key can still be iterated.
         */
        @SerializedName("files")
        private List<DataFile> files = new ArrayList<>();

        @SerializedName("requiredFiles")
        private List<RequiredFile> requiredFiles = new ArrayList<>();

        public int getVersion() { return version; }
        public String getBaseUrl() { return baseUrl; }
        public long getExtractedSize() { return extractedSize; }
        /**
         * Returns the stored list itself, not a copy, so changes made by callers alter this
         * manifest.
         */
        public List<DataFile> getFiles() { return files; }
        public List<RequiredFile> getRequiredFiles() { return requiredFiles; }

        public void setBaseUrl(String url) { this.baseUrl = url; }
        public void setExtractedSize(long size) { this.extractedSize = size; }
        public void setFiles(List<DataFile> files) { this.files = files; }
        public void setRequiredFiles(List<RequiredFile> files) { this.requiredFiles = files; }
    }

    /**
     * One downloadable file, listed with the SHA-256 digest and size the manifest declares for it.
     */
    public static class DataFile {
        @SerializedName("name")
        private String name;

        @SerializedName("sha256")
        private String sha256;

        @SerializedName("size")
        private long size;

        public String getName() { return name; }
        public String getSha256() { return sha256; }
        public long getSize() { return size; }

        public void setName(String name) { this.name = name; }
        public void setSha256(String sha256) { this.sha256 = sha256; }
        public void setSize(long size) { this.size = size; }
    }

    /**
     * A path with its declared size; unlike DataFile it carries no digest.
     */
    public static class RequiredFile {
        @SerializedName("path")
        private String path;

        @SerializedName("size")
        private long size;

        public String getPath() { return path; }
        public long getSize() { return size; }

        public void setPath(String path) { this.path = path; }
        public void setSize(long size) { this.size = size; }
    }
}

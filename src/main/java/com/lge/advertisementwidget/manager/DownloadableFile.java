/*
 * Describes one download as a URL, a target directory, a file name and a Long id. Equality and
 * hashing are based on the id plus the save path only, so two files with different URLs or names
 * can be equal. Instances are mutable through setters, and the three-argument constructor gives
 * the id 0.
 */
package com.lge.advertisementwidget.manager;

public class DownloadableFile {
    private String mUrl;
    private String mSavePath;
    private String mSaveName;
    private Long mId;

    public DownloadableFile() {

    }

    public DownloadableFile(String url, String savePath, String saveName) {
        // Files made this way all share id 0, so among them equality depends on the save path
        // alone.
        this(url, savePath, saveName, 0l);
    }

    public DownloadableFile(String url, String savePath, String saveName, Long id) {
        mUrl = url;
        mSavePath = savePath;
        mSaveName = saveName;
        mId = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String path) {
        this.mSavePath = path;
    }

    public String getSaveName() {
        return mSaveName;
    }

    public void setSaveName(String saveName) {
        this.mSaveName = saveName;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    @Override
    public int hashCode() {
        // Uses the id's int value as the hash; a null id, which equals also accepts, hashes to 0.
        return mId == null ? 0 : mId.intValue();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DownloadableFile other = (DownloadableFile) obj;
        if (mId == null ? other.getId() != null : !mId.equals(other.getId()))
            return false;
        if (mSavePath == null) {
            if (other.mSavePath != null)
                return false;
        } else if (!mSavePath.equals(other.getSavePath()))
            return false;
        return true;
    }
}

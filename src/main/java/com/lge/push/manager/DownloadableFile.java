package com.lge.push.manager;

/**
 * Describes a download target. Equality and hashing are based on the id and the save path, not on
 * the URL.
 */
public class DownloadableFile {

    private String mUrl;
    private String mSavePath;
    private String mSaveName;
    private Long mId;

    public DownloadableFile() {
    }

    public DownloadableFile(String url, String savePath, String saveName) {
        // When no id is given it defaults to 0, so files built this way share one hash code.
        this(url, savePath, saveName, 0L);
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

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getSavePath() {
        return mSavePath;
    }

    public void setSavePath(String mSavePath) {
        this.mSavePath = mSavePath;
    }

    public String getSaveName() {
        return mSaveName;
    }

    public void setSaveName(String mSaveName) {
        this.mSaveName = mSaveName;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }

    /**
     * The hash uses only mId, which keeps it consistent with equals; a null mId hashes to 0.
     */
    @Override
    public int hashCode() {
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
        // Two null ids are equal. Otherwise the Long values are compared with equals(), not by
        // reference.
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

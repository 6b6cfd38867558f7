/*
 * Describes a file to fetch from a URL into a save path under a save name, with an optional Long
 * id, and equality and hashing rest on the id and save path only.
 */
package com.lge.advertisementwidget.model;

/**
 * Representation of a downloadable file
 *
 */
public class DownloadableFile {

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        this.mId = id;
    }

    private String mUrl;
    private String mSavePath;
    private String mSaveName;
    private Long mId;

    public DownloadableFile() {
    }

    /**
     * Defaults the id to 0L, while the no-argument constructor leaves it null.
     */
    public DownloadableFile(String url, String savePath, String saveName) {
        this(url, savePath, saveName, 0L);
    }

    public DownloadableFile(String url, String savePath, String saveName, Long id) {
        this.mUrl = url;
        this.mSavePath = savePath;
        this.mSaveName = saveName;
        this.mId = id;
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

    public void setSavePath(String savePath) {
        this.mSavePath = savePath;
    }

    public String getSaveName() {
        return mSaveName;
    }

    public void setSaveName(String saveName) {
        this.mSaveName = saveName;
    }

    /**
     * Keeps only the id's low 32 bits, so 4294967301L hashes to 5, and ids that equals treats as
     * equal always hash alike.
     */
    @Override
    public int hashCode() {
        // Uses the id's int value as the hash; a null id, which equals also accepts, hashes to 0.
        return mId == null ? 0 : mId.intValue();
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            DownloadableFile other = (DownloadableFile) obj;
            // Two files match when their ids are both null or equal and their save paths are both
            // null or equal; URL and save name are ignored, so the same id and path with different
            // URLs compare equal.
            if (mId == null ? other.getId() != null : !mId.equals(other.getId())) {
                result = false;
            } else if (mSavePath == null) {
                if (other.mSavePath != null) {
                    result = false;
                }
            } else if (!mSavePath.equals(other.getSavePath())) {
                result = false;
            }
        }
        return result;
    }


}

/*
 * Holds a theme sent by the server: a title, four colours kept as the strings received, and an
 * optional logo as raw bytes. ActivationService fills and commits it when a theme arrives, and
 * deletes it when the server sends none.
 */
package com.norsato.core.activation;

/**
 * Contains details about a device's theme
 */
public final class Theme {
    private String        mTitle;
    private String        mPrimaryColor;
    private String        mSecondaryColor;
    private String        mBackgroundColor;
    private String        mTextColor;
    /**
     * Stays null when the theme reply has no logo. Otherwise the bytes are stored and returned by
     * reference, without a copy.
     */
    private byte[]        mLogo;

    // Getters and setters
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getPrimaryColor() {
        return mPrimaryColor;
    }

    public void setPrimaryColor(String mPrimaryColor) {
        this.mPrimaryColor = mPrimaryColor;
    }

    public String getSecondaryColor() {
        return mSecondaryColor;
    }

    public void setSecondaryColor(String mSecondaryColor) {
        this.mSecondaryColor = mSecondaryColor;
    }

    public String getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setBackgroundColor(String mBackgroundColor) {
        this.mBackgroundColor = mBackgroundColor;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public void setTextColor(String mTextColor) {
        this.mTextColor = mTextColor;
    }

    public byte[] getLogo() {
        return mLogo;
    }

    public void setLogo(byte[] logo) {
        mLogo = logo;
    }

}

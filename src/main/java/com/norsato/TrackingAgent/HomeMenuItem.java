package com.norsato.TrackingAgent;

/**
 * Represents an item on the menu pane on the Home screen.
 */
public class HomeMenuItem
{
    private final int mTitleID;
    private final int mImageID;

    /**
     * Constructor.
     *
     * @param titleID The resource ID for the title
     * @param imageID The resource ID for the image
     */
    public HomeMenuItem(int titleID, int imageID)
    {
        mTitleID = titleID;
        mImageID = imageID;
    }

    /**
     * The string resource ID of the title; it also tells the items apart.
     */
    public int getName()
    {
        return mTitleID;
    }

    /**
     * The drawable resource ID of the icon.
     */
    public int getIcon()
    {
        return mImageID;
    }
}

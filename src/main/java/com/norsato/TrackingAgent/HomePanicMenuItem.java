package com.norsato.TrackingAgent;

/**
 * Represents the panic item on the menu pane on the Home screen.
 */
public final class HomePanicMenuItem extends HomeMenuItem
{
    /**
     * Constructor.
     * 
     * @param titleID The resource ID for the title
     * @param imageID The resource ID for the image
     */
    public HomePanicMenuItem(int titleID, int imageID)
    {
        // Passes both resource IDs straight through. This subclass adds no state of its own.
        super (titleID, imageID);
    }
}

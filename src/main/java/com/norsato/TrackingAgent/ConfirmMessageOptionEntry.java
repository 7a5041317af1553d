/*
 * Mutable holder for one answer option of a confirm message: its UUID, the alpha code the user
 * picks, and the option text.
 */
package com.norsato.TrackingAgent;

import java.util.UUID;

public class ConfirmMessageOptionEntry
{
    public ConfirmMessageOptionEntry()
    {

    }

    private UUID mId;
    private String mAlphaCode;
    private String mText;

    public UUID getId()
    {
        return mId;
    }

    public void setId(UUID id)
    {
        mId = id;
    }

    public String getAlphaCode()
    {
        return mAlphaCode;
    }

    public void setAlphaCode(String text)
    {
        mAlphaCode = text;
    }

    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        mText = text;
    }
}

/*
 * Mutable holder for one confirm message in a list: recipient id, title, message text, creation
 * and expiry times, and any previous response with its time. It has only plain getters and setters
 * with no validation. ConfirmMessageArrayAdapter reads the title, message, creation date and
 * expiry date unconditionally. The previous response may be null or empty.
 */
package com.norsato.TrackingAgent;

import java.util.Date;
import java.util.UUID;

public class ConfirmMessageEntry
{
	public ConfirmMessageEntry()
	{

	}

	private UUID mRecipientId;
	private String mTitle;
	private String mMessage;
	private Date mCreatedOn;
	private Date mExpiresOn;
	private String mPreviousResponse;
	private Date mPreviouslyRespondedOn;
	
	public UUID getRecipientId()
	{
		return mRecipientId;
	}
	
	public void setRecipientId(UUID id)
	{
		mRecipientId = id;
	}

	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}

	public String getMessage()
	{
		return mMessage;
	}
	
	public void setMessage(String message)
	{
		mMessage = message;
	}
	
	public Date getCreatedOn()
	{
		return mCreatedOn;
	}

	public void setCreatedOn(Date createdOn)
	{
		mCreatedOn = createdOn;
	}
	
	public Date getExpiresOn()
	{
		return mExpiresOn;
	}
	
	public void setExpiresOn(Date expiresOn)
	{
		mExpiresOn = expiresOn;
	}
	
	public String getPreviousResponse()
	{
		return mPreviousResponse;
	}

	public void setPreviousResponse(String previousResponse)
	{
		this.mPreviousResponse = previousResponse;
	}

	public Date getPreviouslyRespondedOn()
	{
		return mPreviouslyRespondedOn;
	}

	public void setPreviouslyRespondedOn(Date previouslyRespondedOn)
	{
		this.mPreviouslyRespondedOn = previouslyRespondedOn;
	}
}

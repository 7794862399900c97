/*
 * Mutable receipt state: a vision link, its status from SignatureCapture, and at most one progress
 * dialog, which starts as null.
 */
package com.lorrilia.helpers;

import android.app.ProgressDialog;

import com.lorrilia.techanywhere.SignatureCapture;

public class ReceiptParams
{
	private String visionLink;
	private SignatureCapture.VISION_LINK_STATUS linkStatus;
	private ProgressDialog dialog;

	public ReceiptParams(String visionLink, SignatureCapture.VISION_LINK_STATUS linkStatus)
	{
		this.visionLink = visionLink;
		this.linkStatus = linkStatus;
		this.dialog = null;
	}

	public String getVisionLink(){ return this.visionLink; }
	public SignatureCapture.VISION_LINK_STATUS getLinkStatus(){ return this.linkStatus; }
	public ProgressDialog getDialog(){ return this.dialog; }

	public void setVisionLink(String visionLink){ this.visionLink = visionLink; }
	public void setLinkStatus(SignatureCapture.VISION_LINK_STATUS linkStatus){ this.linkStatus = linkStatus; }
	/**
	 * Cancels the dialog already held before storing the new one, so an old dialog is never left
	 * showing; passing null cancels it and clears the field.
	 */
	public void setDialog(ProgressDialog dialog)
	{
		if(this.dialog != null) this.dialog.cancel();

		this.dialog = dialog;
	}
}

/*
 * Launches Login on creation. When it returns result code 1, creates a vision job from the
 * workOrderId and woTechRn extras with a new notification; otherwise stores notificationId -1 in
 * the extras and posts a not-logged-in notification. Finishes itself either way.
 */
package com.lorrilia.techanywhere;

import android.content.Intent;
import android.os.Bundle;

public class LoginWrapper extends BaseActivity
{
	Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bundle = getIntent().getExtras();
		Intent intent = new Intent(this, Login.class);
		startActivityForResult(intent, 0);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1)
		{
			int notificationId = Information.buildCreatingVisionJobNotification(this, -1);
			Information.createVisionJob(this, bundle.getString("workOrderId"),
					bundle.getString("woTechRn"), notificationId, false);
		}
		else
		{
			bundle.putInt("notificationId", -1);
			Sync.buildCreateVisionNotificationWhenNotLoggedIn(this, bundle);
			
		}
		finish();
	}
}

/*
 * Schedules, on any broadcast it receives, a job that runs DetectActivityService once any network
 * connection is available. The job id is fixed, so JobScheduler replaces a pending job with the
 * same id instead of queuing duplicates.
 */
package com.lorrilia.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ServiceStarter extends BroadcastReceiver {

    public final static int SERVICE_STARTER_JOB_INFO_ID=1999;
    public final static int GPS_STARTER_ID=2000;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JobScheduler jobScheduler=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(jobScheduler==null) return;
            ComponentName componentName=new ComponentName(context, DetectActivityService.class);
            JobInfo jobInfo=new JobInfo.Builder(ServiceStarter.SERVICE_STARTER_JOB_INFO_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(jobInfo);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

}

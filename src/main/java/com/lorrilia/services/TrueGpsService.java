/*
 * Runs as a foreground service that records location fixes into the local fleet location history
 * and pushes them out. Provider, interval and distance are chosen from the user's detected
 * activity. onCreate checks fine-location permission, builds provider settings from the current
 * activity, registers the listener, goes foreground and registers a receiver for
 * CHANGE_LOCATION_LISTENER. That receiver re-registers the listener using the activity in the
 * "newActivity" extra. Each fix is combined with the last stored activity and its probability, a
 * timestamp, battery level, speed and the tech number, then inserted and sent. onDestroy
 * unregisters the receiver and stops updates.
 */
package com.lorrilia.services;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorrilia.database.DBFleetLocationHistory;
import com.lorrilia.techanywhere.AdvancedOptions;
import com.lorrilia.techanywhere.FleetIntegration;
import com.lorrilia.techanywhere.R;
import com.lorrilia.techanywhere.TechAnywhereDroid;
import com.google.android.gms.location.DetectedActivity;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TrueGpsService extends Service {

    public static final String CHANGE_LOCATION_LISTENER="TRUE_GPS_CHANGE_LOCATION_LISTENER";

    private BroadcastReceiver broadcastReceiver;
    private final LocationListener trueLocationListener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Reads the activity last stored in persistent_dictionary; -1 means no value was
            // stored yet.
            String[] whereArgs={"DetectedActivity"};
            Cursor cursor=TechAnywhereDroid.getDatabase(TrueGpsService.this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", whereArgs);
            int DetectedActivity;
            if(cursor.moveToFirst()) DetectedActivity=cursor.getInt(0);
            else DetectedActivity=-1;
            cursor.close();
            // The same argument array is reused for the probability lookup, which also falls back
            // to -1.
            whereArgs[0]="DetectedActivityProbability";
            cursor=TechAnywhereDroid.getDatabase(TrueGpsService.this).rawQuery("SELECT value FROM persistent_dictionary WHERE key = ?", whereArgs);
            int DetectedActivityProbability;
            if(cursor.moveToFirst()) DetectedActivityProbability=cursor.getInt(0);
            else DetectedActivityProbability=-1;
            cursor.close();
            String techRn=AdvancedOptions.getTechRn(TrueGpsService.this);
            String dateFormat;
            // Before API 24 the "XXX" offset pattern is unavailable, so "Z" is used and a colon is
            // inserted before the last two characters: an offset "-0500" becomes "-05:00",
            // matching the newer branch.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N) {
                Locale loc=Locale.getDefault();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", loc);
                dateFormat = dateFormatter.format(Calendar.getInstance().getTime());
                dateFormat = dateFormat.substring(0, dateFormat.length() - 2) + ":" + dateFormat.substring(dateFormat.length() - 2);
            } else {
                Locale loc=Locale.getDefault();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss XXX", loc);
                dateFormat = dateFormatter.format(Calendar.getInstance().getTime());
            }
            // Without a stored tech number no record is written. The value must also parse as a
            // long further down.
            if(techRn.equals("")) return;
            int batteryLevelPercent=0;
            // BATTERY_PROPERTY_CAPACITY exists from API 21 (the level after KITKAT_WATCH); on
            // older devices the level stays 0.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) {

                BatteryManager mBatteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);
                batteryLevelPercent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
            double latitude=location.getLatitude();
            double longitude=location.getLongitude();
            // -1 marks "no bearing", since real bearings lie in 0 to 360.
            float bearing=-1;
            if(location.hasBearing()) bearing=location.getBearing();
            // getSpeed is in metres per second; 2.237 converts to miles per hour, so 10 m/s
            // becomes 22.37 mph.
            double speedMph=location.getSpeed()*2.237;
            DBFleetLocationHistory dbFleetLocationHistory=new DBFleetLocationHistory(-1, DetectedActivity, DetectedActivityProbability,
                    latitude, longitude, bearing, speedMph, Long.parseLong(techRn), dateFormat, false, batteryLevelPercent);
            dbFleetLocationHistory.insertRecordIntoDatabase(TrueGpsService.this);
            // Each fix triggers a send right after its row is inserted.
            FleetIntegration.sendDBFleetData(TrueGpsService.this,null);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Without permission the service never goes foreground and registers no receiver.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) return;
        // allowMediumToFine is false here, so an unrecognised activity still gets the fine
        // provider at 30 seconds rather than no provider.
        ProviderInfoClass providerInfoClass=new ProviderInfoClass(DetectedActivitiesIntentService.getCurrentActivityType(this), false);
        LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        if(locationManager == null) return;
        // getBestProvider returns null when no enabled provider meets the criteria; then nothing
        // is registered.
        if(providerInfoClass.getProvider()==null) return;
        if(trueLocationListener==null) return;
        locationManager.requestLocationUpdates(providerInfoClass.getProvider(), providerInfoClass.getMinTime(), providerInfoClass.getMinDistance(), trueLocationListener);
        Notification notification=new NotificationCompat.Builder(this, "techanywhere_default_channel")
                .setSmallIcon(R.drawable.tech_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(""))
                .setColor(getResources().getColor(R.color.LORRILIA_BLUE))
                .setContentTitle("DBFleet Service")
                .setContentText("")
                .setOngoing(true)
                .build();
        // Keeps the service in the foreground with an ongoing notification while updates run.
        startForeground(TechAnywhereDroid.notificationGps, notification);
        registerBroadcastReceiver();
    }

    /**
     * Asks for the best enabled provider with fine accuracy, high power and speed support, and no
     * cost allowed.
     */
    public String getFineProvider(){
        LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        Criteria criteria=new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return locationManager.getBestProvider(criteria, true);
    }

    /**
     * Asks for the best enabled provider with coarse accuracy, medium power and speed support.
     */
    public String getMediumProvider(){
        LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        Criteria criteria=new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);
        return locationManager.getBestProvider(criteria, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver exists only if onCreate ran to the end, hence the null check.
        if(broadcastReceiver!=null) unregisterReceiver(broadcastReceiver);
        LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
        if(locationManager!=null) locationManager.removeUpdates(trueLocationListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means a killed service is not recreated; all setup happens in onCreate.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerBroadcastReceiver(){
        broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocationManager locationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
                // Current updates are stopped before the new request, so the listener does not
                // keep the old settings.
                locationManager.removeUpdates(trueLocationListener);
                int newActivity=intent.getIntExtra("newActivity", -1);
                ProviderInfoClass providerInfoClass=new ProviderInfoClass(newActivity, true);
                // For an unknown or missing activity, such as the default -1, the provider is
                // null, and updates stay stopped until the next broadcast.
                if(providerInfoClass.getProvider()==null) return;
                // Permission is checked again because it can be revoked while the service runs.
                if(ContextCompat.checkSelfPermission(TrueGpsService.this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) return;
                locationManager.requestLocationUpdates(providerInfoClass.getProvider(), providerInfoClass.getMinTime(), providerInfoClass.getMinDistance(), trueLocationListener);
            }
        };
        IntentFilter intentFilter=new IntentFilter(TrueGpsService.CHANGE_LOCATION_LISTENER);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Maps an activity to a provider, minimum interval (ms) and minimum distance (metres). On
     * foot, running and walking use medium at 60 s; in vehicle uses fine at 30 s; still uses
     * medium at 15 minutes and 125 m. Anything else gets no provider when allowMediumToFine is
     * true, or fine at 30 s otherwise.
     */
    private class ProviderInfoClass{
        private long minTime;
        private float minDistance;
        private final String provider;

        public ProviderInfoClass(int activityNum, boolean allowMediumToFine){
            if(activityNum==DetectedActivity.ON_FOOT||activityNum==DetectedActivity.RUNNING||
                    activityNum==DetectedActivity.WALKING){
                provider=getMediumProvider();
                minTime=60000;
                minDistance=0;
            } else if(activityNum==DetectedActivity.IN_VEHICLE){
                provider=getFineProvider();
                minTime=30000;
                minDistance=0;
            } else if(activityNum==DetectedActivity.STILL){
                provider=getMediumProvider();
                // 15 * 60 * 1000 = 900000 ms, so a still device reports at most once every 15
                // minutes and only after moving 125 m.
                minTime=15*60*1000;
                minDistance=125;
            } else {
                if(allowMediumToFine) {
                    provider=null;
                    minTime=0;
                    minDistance=0;
                }else {
                    provider = getFineProvider();
                    minTime=30000;
                    minDistance=0;
                }
            }
        }

        public String getProvider(){
            return provider;
        }

        public long getMinTime(){
            return minTime;
        }

        public float getMinDistance(){
            return minDistance;
        }

    }

    /**
     * Builds an authentication callback that sends fleet data on success and ignores errors and
     * cancellation.
     */
    private AuthenticationCallback getAuthSilentCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                FleetIntegration.sendDBFleetData(TrueGpsService.this, null);
            }

            @Override
            public void onError(MsalException exception) {

            }

            @Override
            public void onCancel() {

            }
        };
    }

}

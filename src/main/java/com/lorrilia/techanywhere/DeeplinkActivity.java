/*
 * Relaunches the app through its package's launch intent with the package restriction cleared,
 * then finishes so this activity does not stay on the back stack.
 */
package com.lorrilia.techanywhere;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DeeplinkActivity extends Activity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String packageName = "com.lorrilia.techanywhere";
        final PackageManager manager = getPackageManager();
        final Intent intent = manager.getLaunchIntentForPackage(packageName);
        intent.setPackage(null);
        startActivity(intent);
        finish();
    }

}

/*
 * Stand-in for SystemUI's application class, not the host's code: a plain Application under the class
 * name the module hooks, attached to the SystemUI context it is made with. As in the host, it is its own
 * application context.
 */
package com.android.systemui;

import android.app.Application;
import android.content.Context;

public class SystemUIApplication extends Application {
    public SystemUIApplication(Context base) {
        attachBaseContext(base);
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}

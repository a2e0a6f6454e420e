/*
 * Application subclass that installs MultiDex once the base context is attached. On creation it
 * caches resources and the application context in static fields, stores LeakCanary's no-op
 * RefWatcher, and initializes AdManager and several singletons at startup.
 */
package com.mivorio.dev640283.app695426;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

public class MivorioApplication extends AirBopApplication {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Runs before onCreate so that classes in secondary dex files can load when onCreate
        // touches them.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = RefWatcher.DISABLED;
        resources = getResources();
        appContext = getApplicationContext();
        // Reading the holders forces the singletons to be created at startup
        AppComponent component = AppComponent.Holder.INSTANCE;
        component = AppComponent.Holder.INSTANCE;
        component = AppComponent.Holder.INSTANCE;
        component = AppComponent.Holder.INSTANCE;
        AdManager.initialize();
        AppService service = AppService.Holder.INSTANCE;
        service = AppService.Holder.INSTANCE;
    }

    private static Context appContext;
    private static Resources resources;
    private RefWatcher sharedInstance;
}

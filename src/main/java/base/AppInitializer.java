package base;

import android.app.Application;

/** Keeps the application for code that runs before any component hands it a context. */
public final class AppInitializer {
    private static Application application;

    private AppInitializer() {
    }

    public static void initialize(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}

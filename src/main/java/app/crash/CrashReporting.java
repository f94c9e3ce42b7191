/*
 * When crash reporting is switched on in CrashConfig, registers one callback per report feature
 * flag, and each callback starts its component only when that flag reports true. A false value
 * stops nothing that was started earlier. Sub-flags such as CrashShield and ThreadCheck are read
 * once, at the moment the CrashReport callback runs, not watched for later changes.
 */
package app.crash;

import app.crash2.CrashShield;

import features.FeatureFlags;

import anr.NativeCrashReporter;

import crashreport.CrashListener;

import errorreport.AnrWatcher;

import threadcheck.ThreadChecker;

import settings.CrashConfig;

public final class CrashReporting {
    public static final CrashReporting INSTANCE = new CrashReporting();

    /**
     * Nothing is registered when CrashConfig is disabled, so none of the handlers below can run.
     */
    public static final void initialize() {
        if (CrashConfig.isEnabled()) {
            FeatureFlags.INSTANCE.onChange(FeatureFlags.Feature.CrashReport, CrashReporting::handleCrashReport);
            FeatureFlags.INSTANCE.onChange(FeatureFlags.Feature.ErrorReport, CrashReporting::handleErrorReport);
            FeatureFlags.INSTANCE.onChange(FeatureFlags.Feature.AnrReport, CrashReporting::handleAnrReport);
        }
    }

    /**
     * CrashGuard is enabled before CrashShield is installed, and both run only after CrashListener
     * has started.
     */
    private static final void handleCrashReport(boolean enabled) {
        if (enabled) {
            CrashListener.INSTANCE.start();
            if (FeatureFlags.INSTANCE.isEnabled(FeatureFlags.Feature.CrashShield)) {
                CrashGuard.INSTANCE.enable();
                CrashShield.install();
            }

            if (FeatureFlags.INSTANCE.isEnabled(FeatureFlags.Feature.ThreadCheck)) {
                ThreadChecker.INSTANCE.check();
            }
        }

    }

    private CrashReporting() {
    }

    /**
     * An enabled ErrorReport flag starts AnrWatcher, and that is all this handler does.
     */
    private static final void handleErrorReport(boolean enabled) {
        if (enabled) {
            AnrWatcher.INSTANCE.start();
        }

    }

    /**
     * An enabled AnrReport flag installs NativeCrashReporter.
     */
    private static final void handleAnrReport(boolean enabled) {
        if (enabled) {
            NativeCrashReporter.INSTANCE.install();
        }

    }
}

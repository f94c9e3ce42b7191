/*
 * Gathers stored crash reports, uploads up to five of them as a JSON array under "anr_reports",
 * and then runs AnrSetup.init. start runs its body once per process: when SdkSettings is enabled
 * it calls sendReports, and it calls AnrSetup.init either way. sendReports reads every report file
 * from ReportStore, keeps those that are valid, and sorts them with compareReports. It then hands
 * the upload to ReportStore, whose callback onUploadResponse calls send on the reports when the
 * server answers success true. Each method passes any Throwable to Crashes.handleError, and
 * returns at once while Crashes flags this class as crashing.
 */
package app.anr;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.CrashConfig;

import app.crash.CrashReport;
import app.crash.ReportStore;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.crash2.Crashes;

import app.sdk.SdkSettings;
import app.sdk.UploadResponse;

public final class AnrReportManager {
    public static final AnrReportManager INSTANCE = new AnrReportManager();
    /**
     * Set by the first start call through getAndSet, so later calls return before doing any work,
     * even if that first run threw.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private AnrReportManager() {
    }

    /**
     * The synchronized lock plus the flag keep two threads from both uploading and initializing,
     * and sendReports runs before AnrSetup.init so reports already on disk are sent first.
     */
    public static final synchronized void start() {
        if (Crashes.isObjectCrashing(AnrReportManager.class)) {
            return;
        }
        try {
            if (initialized.getAndSet(true)) {
                return;
            }
            SdkSettings sdkSettings = SdkSettings.INSTANCE;
            if (SdkSettings.isEnabled()) {
                sendReports();
            }
            AnrSetup anrSetup = AnrSetup.INSTANCE;
            AnrSetup.init();
        } catch (Throwable th) {
            Crashes.handleError(th, AnrReportManager.class);
        }
    }

    /**
     * Delegates to CrashReport.compareTo and returns 0 when the class is flagged or the comparison
     * throws, so sortedWith, being stable, leaves those reports in their original order.
     */
    private static final int compareReports(CrashReport o1, CrashReport o2) {
        if (Crashes.isObjectCrashing(AnrReportManager.class)) {
            return 0;
        }
        try {
            return o1.compareTo(o2);
        } catch (Throwable th) {
            Crashes.handleError(th, AnrReportManager.class);
            return 0;
        }
    }

    public static final void sendReports() {
        if (Crashes.isObjectCrashing(AnrReportManager.class)) {
            return;
        }
        try {
            CrashConfig crashConfig = CrashConfig.INSTANCE;
            // A disabled config stops the whole upload and leaves the report files untouched.
            if (CrashConfig.isDisabled()) {
                return;
            }
            ReportStore unused = ReportStore.INSTANCE;
            File[] reportFiles = ReportStore.getReportFiles();
            ArrayList arrayList = new ArrayList(reportFiles.length);
            for (File it : reportFiles) {
                CrashReport.Factory factory = CrashReport.Factory.INSTANCE;
                arrayList.add(CrashReport.Factory.fromFile(it));
            }
            Collection arrayList2 = new ArrayList();
            Iterator it2 = arrayList.iterator();
            while (it2.hasNext()) {
                Object next = it2.next();
                // A file that does not yield a valid report is dropped here and never uploaded.
                if (((CrashReport) next).isValid()) {
                    arrayList2.add(next);
                }
            }
            List sortedReports = CollectionsKt.sortedWith(arrayList2,
                    (Comparator<CrashReport>) (o1, o2) -> compareReports(o1, o2));
            JSONArray jsonArray = new JSONArray();
            // Upload at most five reports
            Iterator<Integer> it3 = RangesKt.until(0, Math.min(sortedReports.size(), 5)).iterator();
            while (it3.hasNext()) {
                int nextInt = ((IntIterator) it3).nextInt();
                jsonArray.put(sortedReports.get(nextInt));
            }
            ReportStore unused2 = ReportStore.INSTANCE;
            ReportStore.uploadReports("anr_reports", jsonArray, response -> onUploadResponse(sortedReports, response));
        } catch (Throwable th) {
            Crashes.handleError(th, AnrReportManager.class);
        }
    }

    private static final void onUploadResponse(List validReports, UploadResponse response) {
        if (Crashes.isObjectCrashing(AnrReportManager.class)) {
            return;
        }
        try {
            try {
                // send is called on the reports only when there is no error and the JSON body has
                // success true; a null body or success false leaves them as they are.
                if (response.getError() == null) {
                    JSONObject responseJSON = response.getJsonObject();
                    // A missing success key makes getBoolean throw JSONException, which the inner
                    // catch absorbs, so nothing is sent and Crashes.handleError is not called.
                    if (Intrinsics.areEqual(responseJSON == null ? null : Boolean.valueOf(responseJSON.getBoolean("success")), Boolean.TRUE)) {
                        Iterator it = validReports.iterator();
                        while (it.hasNext()) {
                            ((CrashReport) it.next()).send();
                        }
                    }
                }
            } catch (JSONException e) {
            }
        } catch (Throwable th) {
            Crashes.handleError(th, AnrReportManager.class);
        }
    }
}

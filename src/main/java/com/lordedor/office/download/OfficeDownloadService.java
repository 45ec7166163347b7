/*
 * Asks a version server whether each office module needs a newer APK, then downloads the needed
 * APKs one at a time and hands them to the system installer. prepare starts one thread per module
 * type (0, 1, 2, 3 and -1). Each thread calls check_version, which pushes an APK name onto
 * gNeedsDownloadApkStack when the server answers "need update" and then decrements ref_cnt.
 * prepare spins until ref_cnt reaches zero. startDownload then pops one name at a time, and each
 * finished download pushes its file path onto gDownloadedApkStack before the next pop.
 * installDownloadedApk pops one path per call and opens the installer.
 */
package com.lordedor.office.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lordedor.office.common.OfficePackageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

public class OfficeDownloadService {
    private static final String TAG = "OfficeDownloadService";

    /**
     * Filled with the module name first and the installed version second, then appended to the
     * base URL.
     */
    private static final String VERSION_CHCKE_SCHEMA_FORMAT = "version_check?module=%s&version=%s";

    /**
     * The server's first response line is trimmed and compared case-insensitively against these
     * three answers; anything else is ignored.
     */
    private static final String VERSION_CHECK_RESULT_UPDATE = "need update";
    private static final String VERSION_CHECK_RESULT_SAME = "same";
    private static final String VERSION_CHECK_RESULT_ERROR = "error";

    /**
     * Names of APKs still to download. It is created lazily under the class lock by the check
     * threads and consumed by pop in downloadNInstallViewerApk2.
     */
    private static Stack<String> gNeedsDownloadApkStack = null;
    /**
     * File paths of finished downloads. It stays null until downloadWithViewerApkName first runs,
     * and installDownloadedApk pops from it in reverse download order.
     */
    private static Stack<String> gDownloadedApkStack = null;

    /**
     * Counts version checks still running; prepare busy-waits until it returns to zero.
     */
    private static final AtomicInteger ref_cnt = new AtomicInteger();

    // prepare waits on the calling thread for every check, so a stalled server must not hold it.
    private static final int VERSION_CHECK_TIMEOUT_MILLISECONDS = 5000;

    /**
     * One OfficePackageInfo per office type. A cached entry is re-initialized with the current
     * context instead of being rebuilt. It is used while the request URL is built on the caller's
     * thread, before the worker thread starts.
     */
    private static HashMap<Integer, OfficePackageInfo> mCashedPackageInfo = new HashMap<>();

    /**
     * Maps 0 to hcell, 1 to hshow, 2 to hwrite, 3 to hwp and -1 to shared; any other type yields
     * an empty module name in the URL.
     */
    private static String getSchemaModule(int officeType) {
        String jsonSchemaModule = "";

        switch (officeType) {
            case 2:
                jsonSchemaModule = "hwrite";
                break;

            case 0:
                jsonSchemaModule = "hcell";
                break;

            case 1:
                jsonSchemaModule = "hshow";
                break;

            case 3:
                jsonSchemaModule = "hwp";
                break;

            case -1:
                jsonSchemaModule = "shared";
                break;

            default:
                jsonSchemaModule = "";
                break;

        }

        return jsonSchemaModule;
    }

    private static String getInstalledVerion(Context context, int officeType) {
        OfficePackageInfo officePackageInfo = null;

        if (mCashedPackageInfo.containsKey(officeType)) {
            officePackageInfo = mCashedPackageInfo.get(officeType);
            officePackageInfo.initialize(context);
        } else {
            officePackageInfo = new OfficePackageInfo(context, officeType);
            mCashedPackageInfo.put(officeType, officePackageInfo);
        }

        // Sends "0" when no active service package is found, so the server is asked about version
        // 0.
        return ((officePackageInfo != null) && officePackageInfo.isActiveService()) ? officePackageInfo.getActiveServicePackageVersionName() : "0";
    }

    private static String get_version_request_schema(Context context, int officeType) {
        StringBuilder schema = new StringBuilder();

        String module = getSchemaModule(officeType);
        String version = getInstalledVerion(context, officeType); // 현재 APK 버전

        // The base URL comes from the office.version.url system property. For example, type 1 with
        // nothing installed gives base + "version_check?module=hshow&version=0".
        schema.append(System.getProperty("office.version.url", "https://downloads.example/")
                + String.format(VERSION_CHCKE_SCHEMA_FORMAT, module, version));

        // Only type 2 gets an os_version parameter, and only on SDK 17 or lower, where
        // getBuildSdkVersionString returns "42"; on newer devices it returns an empty string and
        // nothing is appended.
        if (officeType == 2) {
            String os_version = getBuildSdkVersionString();
            if ((os_version != null) && (os_version.length() > 0)) {
                schema.append("&os_version=" + os_version); // hwrite only
            }
        }

        return schema.toString();
    }

    private static void check_version(String request_url) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection con = null;

        try {
            // 버전 체크
            URL url = new URL(request_url);
            // This is a static setting, so it applies to every HttpURLConnection in the process,
            // not just this one.
            HttpURLConnection.setFollowRedirects(true);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(VERSION_CHECK_TIMEOUT_MILLISECONDS);
            con.setReadTimeout(VERSION_CHECK_TIMEOUT_MILLISECONDS);

            // A non-200 response adds nothing to the stack, the same outcome as a "same" answer.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    inputStream = con.getInputStream();
                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);

                    String line = bufferedReader.readLine();
                    if ((line != null) && !line.trim().equals("")) {
                        if (line.trim().equalsIgnoreCase(VERSION_CHECK_RESULT_UPDATE)) {
                            // For "need update", the second line is read and dropped, and the
                            // third line is taken as the APK name to download.
                            line = bufferedReader.readLine();
                            line = bufferedReader.readLine();
                            // Up to five check threads can push at once, so creating and pushing
                            // onto the shared stack is done under the class lock.
                            synchronized (OfficeDownloadService.class) {
                                if (gNeedsDownloadApkStack == null) {
                                    gNeedsDownloadApkStack = new Stack<String>();
                                }
                                gNeedsDownloadApkStack.push(line); // push!!
                            }
                        } else if (line.trim().equalsIgnoreCase(VERSION_CHECK_RESULT_SAME)) {
                        } else if (line.trim().equalsIgnoreCase(VERSION_CHECK_RESULT_ERROR)) {
                            // Reads and discards the detail line that follows an "error" answer.
                            line = bufferedReader.readLine();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
            // Runs on every exit path, including exceptions and timeouts, so prepare's wait loop
            // always ends once every started check finishes.
            ref_cnt.decrementAndGet();
        }
    }

    /**
     * The request URL is built here on the calling thread; only the network exchange runs on the
     * new thread.
     */
    private static void prepare_version_check(final Activity activity, final int offictType) {
        final String schema = get_version_request_schema(activity.getApplicationContext(), offictType);
        Thread version_check_thread = new Thread() {
            public void run() {
                check_version(schema);
            }
        };
        version_check_thread.start();
    }

    /**
     * Blocks the caller until all five checks finish; each connection has 5 s connect and read
     * timeouts. Returns false when at least one name is still on the download stack.
     */
    public static boolean prepare(Activity activity, boolean startDownload) {

        if (gNeedsDownloadApkStack != null) {
            // Drops names left over from an earlier prepare so results do not accumulate.
            gNeedsDownloadApkStack.clear();
        }

        // checks for viewer & check status
        ref_cnt.set(0);
        // Each increment happens before its thread starts, and the wait loop begins only after all
        // five threads are started, so the count cannot read zero while a check is pending.
        ref_cnt.incrementAndGet();
        prepare_version_check(activity, 0);
        ref_cnt.incrementAndGet();
        prepare_version_check(activity, 1);
        ref_cnt.incrementAndGet();
        prepare_version_check(activity, 2);
        ref_cnt.incrementAndGet();
        prepare_version_check(activity, 3);
        ref_cnt.incrementAndGet();
        prepare_version_check(activity, -1);

        while (ref_cnt.get() != 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (startDownload) {
            // startDownload pops the first name synchronously. With exactly one pending update,
            // the stack is therefore empty by the check below and prepare returns true.
            startDownload(activity);
        }

        if ((gNeedsDownloadApkStack != null) && (gNeedsDownloadApkStack.size() > 0)) {
            return false; // need download...
        } else {
            return true; // nothing to download
        }
    }

    /**
     * Each call installs at most one APK, using request code 10011. It returns true only when no
     * downloaded path is left.
     */
    public static boolean installDownloadedApk(Activity activity) {
        boolean is_last = false;

        if (gDownloadedApkStack.isEmpty()) {
            // all jobs is done
            is_last = true;
        } else {
            String apkFile = gDownloadedApkStack.pop(); // pop!!
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(apkFile)),
                    "application/vnd.android.package-archive");
            activity.startActivityForResult(intent, 10011);
            is_last = false;
        }

        return is_last;
    }

    /**
     * Drives the download chain. It is called once by startDownload and again from each successful
     * download's onPostExecute. After the last name has been popped, it starts the first install.
     * With init_size 0 it does nothing.
     */
    public static void downloadNInstallViewerApk2(Activity activity,
                                                  Stack<String> viewer_stack, int init_size) {

        // 먼저 설치된 것들부터 바로바로 ...
        if ((init_size > 0) && viewer_stack.isEmpty()) {
            // 모두 다 한번씩 설치는 끝낸 상황
            installDownloadedApk(activity);
        } else {
            // 아직 내려 받아야할게 남아 있어요. 남은 projects 들 받으러 가감!
            if (init_size != 0) {
                String viewerApkName = "";
                // Pop order is the reverse of push order, so the module whose check finished last
                // is downloaded first.
                viewerApkName = viewer_stack.pop(); // pop!!
                downloadWithViewerApkName(activity, viewerApkName, viewer_stack,
                        init_size);
            }

        }

    }

    public static void startDownload(Activity activity) {
        if ((gNeedsDownloadApkStack != null) && (!gNeedsDownloadApkStack.isEmpty())) {
            downloadNInstallViewerApk2(activity, gNeedsDownloadApkStack,
                    gNeedsDownloadApkStack.size());
        }
    }

    public static void downloadWithViewerApkName(final Activity activity,
                                                 String ViewerApkName, final Stack<String> viewer_stack,
                                                 final int init_size) {

        if (gDownloadedApkStack == null) {
            gDownloadedApkStack = new Stack<String>();
        }

        String downloadfilename = ViewerApkName;
        // The download URL is the office.download.url base (or its default) followed by the APK
        // name from the version response.
        String downloadfullpath = System.getProperty("office.download.url", "https://downloads.example/static-apc/")
                + ViewerApkName;

        HttpDownloadAsyncTask downtask = new HttpDownloadAsyncTask(activity,
                downloadfilename) {
            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(HttpDownloadResult result) {
                super.onPostExecute(result);
                try {
                    // On either success code, a non-blank path is pushed and the chain continues.
                    // A blank path still continues the chain without pushing. Any other code shows
                    // a toast and stops the chain, leaving the remaining names on the stack.
                    if (result.resultCode == HttpDownloadResult.SUCCESS
                            || result.resultCode == HttpDownloadResult.SUCCESS_ALREADY_DOWNLOADED) {
                        String viewer = result.filePath;

                        if ((viewer != null) && !viewer.trim().equals("")) {
                            gDownloadedApkStack.push(viewer); // push!!!
                            downloadNInstallViewerApk2(activity, viewer_stack,
                                    init_size);
                        } else {
                            downloadNInstallViewerApk2(activity, viewer_stack,
                                    init_size);
                        }

                    } else {
                        Toast.makeText(activity,
                                "download error : " + result, Toast.LENGTH_LONG)
                                .show();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        };

        // Passes the download URL, the file name and the external cache directory as the task's
        // three parameters.
        String downloadFilePath = activity.getExternalCacheDir().getAbsolutePath();

        downtask.execute(downloadfullpath, downloadfilename, downloadFilePath);
    }

    private static String getBuildSdkVersionString() {
        return ((Build.VERSION.SDK_INT <= 17) ? "42" : "");
    }

}

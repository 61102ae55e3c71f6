/*
 * Connects Android to native code for a browser-based login: it keeps static references to the
 * current activity, binds a browser's Custom Tabs service, opens https URLs and reports the result
 * through the native auth method. init must run first, because most methods read the static
 * activity. The service connection warms the browser and opens a session, PrewarmURL turns that
 * session into the Custom Tabs intent that LaunchURL prefers, and LaunchURL falls back to a plain
 * view intent without it. loginState becomes IN_PROGRESS on launch, and it lets only one of
 * LoginCompleted or a resume-triggered LoginCanceled reach auth. Encrypted key-value storage is
 * also exposed.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EOSSDK {
    /**
     * On connect the client is stored, warmed up and asked for a session; a failed warmup is only
     * logged, but a null session leaves customTabsSession null so PrewarmURL later reports
     * CUSTOM_TAB_EXCEPTION.
     */
    static final CustomTabsServiceConnection customTabsConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(
                @NonNull ComponentName name,
                @NonNull CustomTabsClient client) {
            customTabsClient = client;
            boolean warmUpSuccess = customTabsClient.warmup(0);

            if (!warmUpSuccess) {
                EOSLog.Eos.Warning("Custom Tab Client warmup failed");
            } else {
                EOSLog.EosInternal.Log("Custom Tab Client warmup successful");
            }

            customTabsSession = customTabsClient.newSession(null);
            if (customTabsSession == null) {
                EOSLog.Eos.Error("Custom Tab Session failed");
                return;
            }

            EOSLog.EosInternal.Log("Custom Tab Session successful");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EOSLog.EosInternal.Log("Custom Tab service disconnected");
            // Clearing customTabsIntent as well makes LaunchURL use the plain browser intent until
            // a new session exists and PrewarmURL builds a fresh intent from it.
            customTabsClient = null;
            customTabsSession = null;
            customTabsIntent = null;
        }
    };
    /**
     * Set by init and dereferenced by the storage, launch, prewarm and package-query methods, so
     * those need init to have run first.
     */
    @SuppressLint("StaticFieldLeak")
    static Activity activity;
    @SuppressLint("StaticFieldLeak")
    static Context applicationContext;
    @SuppressLint("StaticFieldLeak")
    static WebView webView;
    static CustomTabsSession customTabsSession;
    static CustomTabsIntent customTabsIntent;
    static CustomTabsClient customTabsClient;
    /**
     * Starts at NONE; LoginCanceled and LoginCompleted act only while it is IN_PROGRESS, which
     * LaunchURL sets just before starting a browser.
     */
    static LoginState loginState = LoginState.NONE;
    /**
     * Cache for findCustomTabsPackage; a failed lookup leaves it null, so the search runs again on
     * the next call.
     */
    private static String browserPackageName = null;
    @SuppressLint("StaticFieldLeak")
    static Activity customTabsBoundActivity;
    final static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            // Any resume while a launch is in progress is treated as the user returning without
            // finishing, so LoginCompleted has to run before the app's activity resumes or a
            // cancellation is reported instead.
            LoginCanceled();
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // The custom tabs service is bound through init's activity, so it is unbound with it.
            if (activity == customTabsBoundActivity) {
                customTabsBoundActivity = null;
                activity.unbindService(customTabsConnection);
            }
        }
    };

    public static Activity GetActivity() {
        return activity;
    }

    public static Context GetApplicationContext() {
        return applicationContext;
    }

    /**
     * Receives either the redirect URL carrying the login result or the fixed cancellation string
     * from LoginCanceled.
     */
    public static native void auth(String code);

    public static String GetOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Opens the encrypted preferences file on every call, using a master key from the Android
     * Keystore; a missing key and any failure both return an empty string, so callers cannot tell
     * a stored empty value from an error.
     */
    public static String Keychain_ReadValue(String key) {
        try {
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "EOS_KeychainPreferences",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    activity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            return sharedPreferences.getString(key, "");
        } catch (Exception e) {
            EOSLog.EosInternal.Error("Keychain ReadValue failed. " + e.getMessage());
            return "";
        }
    }

    public static boolean Keychain_WriteValue(String key, String value) {
        try {
            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    "EOS_KeychainPreferences",
                    MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                    activity,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

            // commit writes synchronously and its boolean is returned, so true means the value
            // reached storage; any exception above yields false.
            return sharedPreferences.edit()
                    .putString(key, value)
                    .commit();
        } catch (Exception e) {
            EOSLog.EosInternal.Error("Keychain WriteValue failed. " + e.getMessage());
            return false;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static long LaunchURL(String url) {
        int result;
        // Only https URLs are accepted; http or any other scheme returns INVALID_URL without
        // touching loginState.
        if (url.startsWith("https://")) {
            try {
                isOculusDevice();
                // Non-null only after PrewarmURL succeeded and the service has not disconnected
                // since.
                if (customTabsIntent != null) {
                    loginState = LoginState.IN_PROGRESS;
                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NO_HISTORY keeps the browser activity off the back stack, and NEW_TASK with
                    // MULTIPLE_TASK starts it in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Check if browser can be resolved before launching intent
                    ComponentName resolvedActivity = intent.resolveActivity(activity.getPackageManager());
                    if (resolvedActivity == null) {
                        EOSLog.Eos.Error("No browser found for intent");
                        return LaunchUrlResult.RESOLVE_ACTIVITY_EXCEPTION.Value();
                    }

                    if (resolvedActivity.getClassName().endsWith("ForwardIntentToParent")) {
                        // The intent would only be forwarded to the parent profile, so this profile has no browser
                        int currentUserId = Process.myUid() / 100000;
                        EOSLog.Eos.Error("No browser found in current profile " + currentUserId);
                        return LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
                    }
                    // Set only after both resolve checks pass, so a failed launch leaves the state
                    // as it was and a later resume reports no cancellation.
                    loginState = LoginState.IN_PROGRESS;
                    activity.startActivity(intent);
                }
                // SUCCESS means the browser was started, not that the login finished.
                return LaunchUrlResult.SUCCESS.Value();
            } catch (ActivityNotFoundException e) {
                EOSLog.Eos.Error("Activity not found. " + e.getMessage());
                result = LaunchUrlResult.ACTIVITY_NOT_FOUND_EXCEPTION.Value();
            } catch (Exception e) {
                EOSLog.Eos.Error("Error launching URL. " + e.getMessage());
                result = LaunchUrlResult.GENERIC_EXCEPTION.Value();
            }
        } else {
            EOSLog.Eos.Error("Invalid URL format");
            result = LaunchUrlResult.INVALID_URL.Value();
        }

        return result;
    }

    /**
     * The IN_PROGRESS guard means that after one of the two outcome methods runs, the other does
     * nothing until the next launch.
     */
    public static void LoginCanceled() {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.CANCELED;
            auth("auth?error=cancelled");
        }
    }

    public static void LoginCompleted(String url) {
        if (loginState == LoginState.IN_PROGRESS) {
            loginState = LoginState.COMPLETED;
            auth(url);
        }
    }

    /**
     * Each successful call replaces customTabsIntent; a false mayLaunchUrl is only logged and the
     * intent is still built, so the result is SUCCESS whenever a session exists.
     */
    public static long PrewarmURL(String url) {
        int result;
        if (customTabsSession == null) {
            EOSLog.Eos.Error("No Custom Tab Session available");
            result = LaunchUrlResult.CUSTOM_TAB_EXCEPTION.Value();
        } else {
            boolean canWarmUp = customTabsSession.mayLaunchUrl(Uri.parse(url), null, null);
            EOSLog.Eos.Log(canWarmUp ? "Prewarming URL successful" : "Failed to prewarm URL");
            activity.getResources();
            CustomTabColorSchemeParams colorParams = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(Color.parseColor("#272727"))
                    .build();
            customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                    .setDefaultColorSchemeParams(colorParams)
                    .setShowTitle(true)
                    .build();
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The android-app referrer names this app's package to the browser.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + activity.getPackageName()));

            result = LaunchUrlResult.SUCCESS.Value();
        }

        return result;
    }

    /**
     * Collects packages that handle browsable http views, keeps those that also export the Custom
     * Tabs service action, and returns the first in resolve order.
     */
    static String findCustomTabsPackage() {
        if (browserPackageName != null) {
            return browserPackageName;
        }

        Intent browserIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(Uri.fromParts("http", "", null));

        List<ResolveInfo> resolvedActivityList = queryResolveInfos(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // If no default-category handler matches, the query is repeated without MATCH_DEFAULT_ONLY
        // to widen the search.
        if (resolvedActivityList.isEmpty()) {
            resolvedActivityList = queryResolveInfos(browserIntent, 0);
        }

        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);

            if (canResolveService(serviceIntent)) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        if (packagesSupportingCustomTabs.isEmpty()) {
            browserPackageName = null;
        } else {
            browserPackageName = packagesSupportingCustomTabs.get(0);
        }

        return browserPackageName;
    }

    /**
     * API 33 and later use the ResolveInfoFlags overload; older versions go through a separate
     * method so the deprecation suppression covers only that call.
     */
    static List<ResolveInfo> queryResolveInfos(Intent browserIntent, int resolveFlags) {
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(browserIntent, PackageManager.ResolveInfoFlags.of(resolveFlags));
        } else {
            return queryLegacyResolveInfos(browserIntent, resolveFlags);
        }
    }

    @SuppressWarnings("deprecation")
    //For apps still using android < API 33.
    static List<ResolveInfo> queryLegacyResolveInfos(Intent browserIntent, int resolveFlags) {
        return activity.getPackageManager().queryIntentActivities(browserIntent, resolveFlags);
    }

    static void bindCustomTabsService() {
        String pkg = findCustomTabsPackage();
        if (pkg == null) {
            EOSLog.EosInternal.Log("No package found for binding custom tab service");
        } else if (CustomTabsClient.bindCustomTabsService(activity, pkg, customTabsConnection)) {
            // Recorded so the binding can be released by the next init or when this activity is
            // destroyed.
            customTabsBoundActivity = activity;
            EOSLog.EosInternal.Log("Custom tab bind successful");
        } else {
            EOSLog.EosInternal.Log("Custom tab bind fail");
        }
    }

    /**
     * android.os.SystemProperties is not public API, so its static get method is called by
     * reflection with a receiver that is ignored; only an exact "Oculus" manufacturer gives true,
     * and reflection errors are printed and give false.
     */
    private static boolean isOculusDevice() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = systemProperties.getMethod("get", String.class);
            String manufacturer = (String) getMethod.invoke(systemProperties, "ro.product.manufacturer");
            if (manufacturer != null) {
                return manufacturer.equals("Oculus");
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Mirrors queryResolveInfos: true when the package in the intent has a service for the Custom
     * Tabs action.
     */
    static boolean canResolveService(Intent serviceIntent) {
        PackageManager pm = activity.getPackageManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.resolveService(serviceIntent, PackageManager.ResolveInfoFlags.of(0)) != null;
        } else {
            return canResolveServiceLegacy(serviceIntent);
        }
    }

    @SuppressWarnings("deprecation")
    //For apps still using android < API 33.
    static boolean canResolveServiceLegacy(Intent serviceIntent) {
        return activity.getPackageManager().resolveService(serviceIntent, 0) != null;
    }

    /**
     * May be called again with a new activity; the earlier binding is released first so the shared
     * connection is bound only once.
     */
    public static void init(Activity act) {
        activity = act;
        applicationContext = act.getApplicationContext();
        // A binding that an earlier init made is released before binding again.
        if (customTabsBoundActivity != null) {
            customTabsBoundActivity.unbindService(customTabsConnection);
            customTabsBoundActivity = null;
        }
        // Bind to a browser's custom tabs service so URLs can be prewarmed
        bindCustomTabsService();
        Application application = activity.getApplication();
        // Without an application no lifecycle callbacks are registered, so resumes never report a
        // cancellation and bound activities are never unbound on destroy.
        if (application != null) {
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    /**
     * Watches navigations in the static webView; when the URL carries an auth code it hides and
     * destroys that view and hands the URL to auth directly, without consulting loginState.
     */
    private static class LocalWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Matched as a substring, so the marker may appear anywhere in the URL, including its
            // query.
            if (url.contains("epic/auth?code=")) {
                // Pass the auth redirect to native code and dispose of the web view
                webView.setVisibility(View.INVISIBLE);
                auth(url);
                webView.removeAllViews();
                webView.destroy();
            }

            // Returning false lets the WebView load every URL itself, the intercepted one
            // included.
            return false;
        }
    }
}

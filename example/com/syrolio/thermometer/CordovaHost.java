package com.syrolio.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

/**
 * The plugin's host: Apache Cordova's own Android framework on a Robolectric Activity, with the
 * plugin registered from plugin.xml as the Cordova CLI copies its feature into config.xml. Calls go
 * through PluginManager.exec as the JS bridge makes them; every PluginResult is printed on one line
 * and kept in results.
 */
public class CordovaHost {

    public static final String SERVICE = "cooper_atkins_thermometer";

    public final List<String> results = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger poolTasks = new AtomicInteger();
    private final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>()) {
        @Override
        public void execute(Runnable task) {
            poolTasks.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable thrown) {
            poolTasks.decrementAndGet();
        }
    };
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, threadPool);
    private final PluginManager pluginManager;
    private boolean bluetoothTurningOn;
    private int callbackCount;

    public CordovaHost() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new SystemWebViewEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                String line = callbackId + " " + PluginResult.Status.values()[result.getStatus()] + " "
                        + result.getMessage() + " keepCallback=" + result.getKeepCallback();
                results.add(line);
                System.out.println(line);
            }
        };
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
        cordova.onCordovaInit(pluginManager);
    }

    /** One call as the JS bridge makes it; returns its callback id. */
    public String exec(String action, String argsJson) {
        String callbackId = action + (++callbackCount);
        pluginManager.exec(SERVICE, action, callbackId, argsJson);
        settle();
        return callbackId;
    }

    /** The adapter starts off; when the plugin turns it on, STATE_ON is broadcast as Android does. */
    public void bluetoothOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bluetoothTurningOn = true;
    }

    /** The user's answer to the pending permission request, passed on as CordovaActivity does. */
    public void answerPermissions(boolean allow) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
        settle();
    }

    /** The pending permission request dismissed or interrupted: Android passes empty arrays. */
    void dismissPermissions() throws Exception {
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        settle();
    }

    /** Lets time pass on the main looper's clock and for real. */
    public void pass(long millis) throws InterruptedException {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(millis);
        settle();
    }

    /** Runs what the calls started: Cordova's thread pool tasks, then the main looper's due work. */
    private void settle() {
        while (poolTasks.get() > 0) {
            Thread.yield();
        }
        ShadowLooper.idleMainLooper();
        if (bluetoothTurningOn && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            bluetoothTurningOn = false;
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            ShadowLooper.idleMainLooper();
        }
    }
}

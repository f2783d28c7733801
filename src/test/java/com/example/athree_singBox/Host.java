/*
 * Replays JS calls against singBoxModule under Robolectric and answers the module as a user and
 * the system would. call finds the module method by reflection and runs it on the thread its
 * annotation asks for. settle then answers permission requests and activities for a result through
 * the module's own callbacks, starts and stops the services the code asked for, and prints toasts
 * and notification changes, until a round does nothing. Requests are granted unless their code is
 * in deny, which run fills from "@deny" lines.
 */
package com.example.athree_singBox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the uni-app host's part, under Robolectric: binds a singBoxModule to the entry activity, calls its
 * JS methods as the host's bridge does, and answers what the module asks of Android as a user would.
 * Everything that it prints is also kept in {@link #printed}.
 */
public class Host {
    public final Application app;
    public final Activity activity;
    public final singBoxModule module = new singBoxModule();
    /**
     * Synchronized because callbacks may print from the JS thread while the main looper prints
     * too.
     */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** The last payload that each method's callback got. */
    public final Map<String, Object> lastCallback = new ConcurrentHashMap<>();
    /** Request codes whose permission requests and activities for a result are refused. */
    public final Set<Integer> deny = new HashSet<>();
    /**
     * A single thread for all non-UI calls, so calls run one at a time and in order.
     */
    private final ExecutorService jsThread = Executors.newSingleThreadExecutor(r -> new Thread(r, "JSThread"));
    /**
     * Keyed by service class name; each entry lives until the service is stopped or stops itself.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Robolectric keeps returning the last permission request, so remembering it stops one request
     * being answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Starts from the current count, so toasts shown before this host are not printed.
     */
    private int toasts = ShadowToast.shownToastCount();
    /**
     * The last printed notification text, so only changes get printed.
     */
    private String notificationText = "";

    public Host() {
        // setup takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        app = activity.getApplication();
        // A random 16-hex-digit ANDROID_ID, so each host sees a non-empty id of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /** Calls the JS method of that name and argument count, then lets Android answer; returns its return value. */
    public Object call(String name, Object... args) throws Exception {
        Method method = null;
        for (Method m : singBoxModule.class.getMethods()) {
            // Argument count is what tells overloads apart, such as a batch call with and without
            // its callback; among equal counts the last match wins.
            if (m.getName().equals(name) && m.getParameterCount() == args.length && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) throw new NoSuchMethodException(name + " with " + args.length + " arguments");
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = callback(name);
            } else if (types[i] == String.class && args[i] != null && !(args[i] instanceof String)) {
                // A non-string argument for a String parameter is sent as JSON text; null and
                // strings pass unchanged.
                values[i] = JSON.toJSONString(args[i]);
            } else {
                values[i] = args[i];
            }
        }
        Method target = method;
        Object result;
        // uiThread methods run right here on the test thread, which Robolectric treats as the main
        // thread.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            result = target.invoke(module, values);
        } else {
            Future<Object> future = jsThread.submit(() -> target.invoke(module, values));
            // Idling the main looper every 5 ms lets a JS-thread method that posts to the main
            // thread and waits for it finish instead of hanging.
            while (!future.isDone()) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // An exception from the method comes out wrapped in an ExecutionException.
            result = future.get();
        }
        if (method.getReturnType() != void.class) print("[" + name + "] returns " + JSON.toJSONString(result));
        // Settling after every call lets the permission, consent and service steps that the call
        // set off finish before the next call.
        settle();
        return result;
    }

    /** Runs one line of a calls file: "@deny CODE", or a method name and a JSON array of its arguments. */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("@deny ")) {
            // "@deny 822", for example, makes later VPN consent requests come back canceled.
            deny.add(Integer.parseInt(line.substring(6).trim()));
            return;
        }
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        // The rest of the line must be a JSON array; "switchAppIcon [3, null]" calls the
        // two-argument method with 3 and a callback, and a bare name calls with no arguments.
        JSONArray args = space < 0 ? new JSONArray() : JSON.parseArray(line.substring(space + 1));
        call(name, args.toArray());
    }

    private UniJSCallback callback(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                lastCallback.put(name, data);
                print("[" + name + "] callback " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive callbacks are recorded like one-shot ones, so lastCallback holds the
                // latest status report.
                invoke(data);
            }
        };
    }

    /** Answers permission requests and activities started for a result, runs services and the main looper. */
    public void settle() throws InterruptedException {
        // At most 20 rounds, so requests that keep causing more requests cannot keep settle going
        // forever.
        for (int round = 0; round < 20; round++) {
            Thread.sleep(20);
            // Each round moves the main looper's clock by a second, so delayed posts such as the
            // notification's once-a-second refresh run about once per round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ShadowActivity shadow = shadowOf(activity);
            boolean acted = false;
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                boolean grant = !deny.contains(request.requestCode);
                int[] results = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // Granting in the shadow as well makes a later checkSelfPermission pass, as after
                // a real grant.
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                print("permission " + request.requestCode + (grant ? " granted" : " denied"));
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                acted = true;
            }
            for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
                // The request-permissions activity belongs to the request already handled above,
                // so only other activities are printed.
                if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) print("activity " + describe(started));
            }
            for (ShadowActivity.IntentForResult forResult; (forResult = shadow.getNextStartedActivityForResult()) != null; ) {
                // A negative request code means the activity was started without asking for a
                // result.
                if (forResult.requestCode < 0 || PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) continue;
                boolean grant = !deny.contains(forResult.requestCode);
                Intent consent = VpnService.prepare(activity);
                // On granted consent, prepare returns null from then on, as it does after a user
                // agrees; denied consent leaves it asking.
                if (grant && consent != null && consent.filterEquals(forResult.intent)) ShadowVpnService.setPrepareResult(null);
                print("activity result " + forResult.requestCode + (grant ? " RESULT_OK" : " RESULT_CANCELED"));
                module.onActivityResult(forResult.requestCode, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                acted = true;
            }
            // Started services are built and run here, since Robolectric only records them.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; acted = true) {
                startService(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; acted = true) {
                ServiceController<?> service = services.remove(intent.getComponent().getClassName());
                // Destroying runs onDestroy, as the system would after stopService.
                if (service != null) service.destroy();
            }
            for (Map.Entry<String, ServiceController<?>> service : new HashMap<>(services).entrySet()) {
                // Iterating over a copy lets entries be removed during the scan; a service that
                // called stopSelf is destroyed here.
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                    services.remove(service.getKey()).destroy();
                    acted = true;
                }
            }
            printToastAndNotification();
            // A quiet round ends settle only from round 2 on, so at least three rounds always run.
            if (!acted && round > 1) return;
        }
    }

    private static String describe(Intent intent) {
        String text = (intent.getAction() != null ? intent.getAction() : "")
                + (intent.getData() != null ? " " + intent.getData() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : "");
        // Falls back to the intent's full description when it has no action, data or component.
        return text.isEmpty() ? intent.toString() : text.trim();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        ServiceController<?> running = services.get(intent.getComponent().getClassName());
        if (running != null) {
            // A start for a service that is already running delivers the intent again through
            // onStartCommand on the same instance.
            running.withIntent(intent).startCommand(0, 2);
            return;
        }
        try {
            Class<? extends android.app.Service> type =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> service = Robolectric.buildService(type, intent).create();
            services.put(type.getName(), service);
            service.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void printToastAndNotification() {
        // Only the latest toast's text is printed, so two toasts within one round show as one
        // line.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast " + ShadowToast.getTextOfLatestToast());
        }
        StringBuilder text = new StringBuilder();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            text.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The whole notification list is printed, only when its text changed since the last round;
        // an empty list prints "(none)".
        if (!text.toString().equals(notificationText)) {
            notificationText = text.toString();
            print("notification " + (notificationText.isEmpty() ? "(none)" : notificationText));
        }
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws java.io.IOException {
        // Port 0 lets the system choose a free port, and closing the socket at the end of the try
        // leaves that port with no listener.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return closed.getLocalPort();
        }
    }

    public String output() {
        return String.join("\n", printed);
    }

    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Stops the VPN that the calls left running, so that none outlives this host. */
    public void close() throws Exception {
        // Going through call means settle also destroys the stopped service.
        call("stop");
        jsThread.shutdownNow();
    }
}

/*
 * Runs a script line by line. A line Device does not take is read as "Module.method" with a JSON
 * argument array; the arguments are converted to the method's parameter types and the @ReactMethod
 * is invoked by reflection on a module from SDKPackage. Promise parameters get a JsPromise that
 * prints how it settles. Events print through ReactContext's listener, and every line goes through
 * print into PRINTED and stdout. After each module call 200 ms of device time pass so asynchronous
 * results appear, and the web service is stopped in finally even when a line fails.
 */
package example;

import android.app.Activity;
import android.app.Application;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.modules.SDKPackage;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.webservice.WebServiceStandIn;

/**
 * React Native's part: loads SDKPackage's modules and makes the script's calls the way JavaScript
 * would, printing calls, promise results and events. Device lines go to Device.
 * Not a test: ReactNativeHost runs it through JUnit only to get Robolectric's Android.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionRouting.Session.class, MediaSessionRouting.Controls.class})
public class ScriptRun {

    /** Every line printed so far, for tests that run a script through runScript. */
    public static final List<String> PRINTED = new ArrayList<>();

    // Keyed by getName(), so a later module with the same name replaces an earlier one.
    private final Map<String, NativeModule> modules = new HashMap<>();

    // Synchronized so a line is added to PRINTED and written to stdout as one step, keeping both
    // in the same order when several threads print.
    static synchronized void print(String line) {
        PRINTED.add(line);
        System.out.println(line);
        System.out.flush();
    }

    @Test
    public void run() throws Exception {
        // The path comes from the property set by ReactNativeHost.
        runScript(Files.readAllLines(Paths.get(System.getProperty("example.script"))));
    }

    public void runScript(List<String> lines) throws Exception {
        WebServiceStandIn.useTrustStore();
        WebServiceStandIn standIn = WebServiceStandIn.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            ReactApplicationContext context = new ReactApplicationContext(app);
            // A set-up Activity is made current for modules that use the current activity.
            context.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
            // Every event prints its name and its data as JSON; the listener is cleared in
            // finally.
            ReactContext.setEventListener((name, data) -> print("event " + name + " " + json(data)));
            for (NativeModule module : new SDKPackage().createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            Device device = new Device(app);
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                // Blank lines and lines starting with "#" are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                print("> " + line);
                try {
                    // Device lines take their own time, and any other line is a module call
                    // followed by 200 ms.
                    if (!device.command(line)) {
                        call(line);
                        device.pass(200);
                    }
                } catch (IllegalArgumentException | org.json.JSONException e) {
                    throw new IllegalArgumentException("line " + (i + 1) + ": " + e.getMessage(), e);
                }
            }
        } finally {
            ReactContext.setEventListener(null);
            standIn.stop();
        }
    }

    /** "Module.method [json args]": the promise, if the method takes one, comes last; "Module.NAME" prints a constant. */
    private void call(String line) throws Exception {
        // "Player.seek [1, \"x\"]" gives the name "Player.seek" and the JSON array [1, "x"], while
        // a line without a space has no arguments. The rest must be a JSON array, or a
        // JSONException turns it into a script error.
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1).trim());
        int dot = name.indexOf('.');
        // Without a dot, dot is -1 and substring(dot + 1) is the whole name, so "Player" looks up
        // module Player and member Player.
        NativeModule module = modules.get(dot < 0 ? name : name.substring(0, dot));
        Method method = null;
        // If several public @ReactMethod methods share the name, the last one getMethods returns
        // is used.
        for (Method m : module == null ? new Method[0] : module.getClass().getMethods()) {
            if (m.getName().equals(name.substring(dot + 1)) && m.isAnnotationPresent(ReactMethod.class)) {
                method = m;
            }
        }
        Map<String, Object> constants = module instanceof ReactContextBaseJavaModule m ? m.getConstants() : null;
        // A method takes precedence over a constant of the same name, and a constant is read only
        // when no arguments are given.
        if (method == null && constants != null && constants.containsKey(name.substring(dot + 1)) && args.length() == 0) {
            // A constant the module exports (getConstants), as JavaScript reads it.
            print(name + " = " + json(constants.get(name.substring(dot + 1))));
            return;
        }
        if (method == null) {
            throw new IllegalArgumentException("no @ReactMethod " + name + " (modules: " + modules.keySet() + ")");
        }
        Class<?>[] types = method.getParameterTypes();
        // A trailing Promise is filled with a JsPromise instead of a script argument, so f(String,
        // int, Promise) takes 2 JSON arguments.
        boolean promised = types.length > 0 && types[types.length - 1] == Promise.class;
        int count = types.length - (promised ? 1 : 0);
        if (args.length() != count) {
            throw new IllegalArgumentException(name + " takes " + count + " arguments, not " + args.length());
        }
        Object[] values = new Object[types.length];
        for (int i = 0; i < count; i++) {
            values[i] = convert(args.get(i), types[i], name + " argument " + (i + 1));
        }
        if (promised) {
            values[count] = new JsPromise(name);
        }
        try {
            // An exception thrown inside the module prints as a crash line, and the script goes
            // on.
            method.invoke(module, values);
        } catch (InvocationTargetException e) {
            print("crash " + e.getCause());
        }
    }

    private static Object convert(Object value, Class<?> type, String where) {
        // JSON null is accepted only for non-primitive parameters.
        if (value == JSONObject.NULL) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException(where + " may not be null");
            }
            return null;
        }
        // Numbers are narrowed without checks, so 3.7 passed to an int becomes 3; a value of the
        // wrong kind falls through to the error below.
        if ((type == int.class || type == Integer.class) && value instanceof Number n) {
            return n.intValue();
        } else if ((type == long.class || type == Long.class) && value instanceof Number n) {
            return n.longValue();
        } else if ((type == float.class || type == Float.class) && value instanceof Number n) {
            return n.floatValue();
        } else if ((type == double.class || type == Double.class) && value instanceof Number n) {
            return n.doubleValue();
        } else if ((type == boolean.class || type == Boolean.class) && value instanceof Boolean) {
            return value;
        } else if (type == String.class && value instanceof String) {
            return value;
        } else if (type.isAssignableFrom(WritableMap.class) && value instanceof JSONObject o) {
            return map(o);
        } else if (type.isAssignableFrom(WritableArray.class) && value instanceof JSONArray a) {
            return array(a);
        }
        throw new IllegalArgumentException(where + " should be " + type.getSimpleName() + ", not " + value);
    }

    // JSON Integers become ints and every other number becomes a double, so a Long is also stored
    // as a double. Strings and any other values are stored as their toString.
    private static WritableMap map(JSONObject json) {
        WritableMap map = Arguments.createMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = json.opt(key);
            if (v == JSONObject.NULL) {
                map.putNull(key);
            } else if (v instanceof Boolean b) {
                map.putBoolean(key, b);
            } else if (v instanceof Integer i) {
                map.putInt(key, i);
            } else if (v instanceof Number n) {
                map.putDouble(key, n.doubleValue());
            } else if (v instanceof JSONObject o) {
                map.putMap(key, map(o));
            } else if (v instanceof JSONArray a) {
                map.putArray(key, array(a));
            } else {
                map.putString(key, v.toString());
            }
        }
        return map;
    }

    // Uses the same element rules as map, applied in index order.
    private static WritableArray array(JSONArray json) {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object v = json.opt(i);
            if (v == JSONObject.NULL) {
                array.pushNull();
            } else if (v instanceof Boolean b) {
                array.pushBoolean(b);
            } else if (v instanceof Integer n) {
                array.pushInt(n);
            } else if (v instanceof Number n) {
                array.pushDouble(n.doubleValue());
            } else if (v instanceof JSONObject o) {
                array.pushMap(map(o));
            } else if (v instanceof JSONArray a) {
                array.pushArray(array(a));
            } else {
                array.pushString(v.toString());
            }
        }
        return array;
    }

    /** A value as JavaScript would see it, in JSON. */
    static String json(Object value) {
        // Other values are wrapped in a one-element array and its first and last characters are
        // cut off. A value Arguments.fromArray rejects falls back to a quoted String.valueOf.
        if (value instanceof ReadableMap || value instanceof ReadableArray) {
            return value.toString();
        }
        try {
            String one = Arguments.fromArray(new Object[] {value}).toString();
            return one.substring(1, one.length() - 1);
        } catch (IllegalArgumentException e) {
            return JSONObject.quote(String.valueOf(value));
        }
    }

    /** Prints how the promise settles, when it does; JavaScript ignores any settling after the first. */
    private static final class JsPromise implements Promise {
        private final String call;
        /**
         * After the first settle, later ones are still printed but marked as ignored.
         */
        private boolean settled;

        JsPromise(String call) {
            this.call = call;
        }

        @Override
        public void resolve(Object value) {
            settle("resolve " + json(value));
        }

        @Override
        public void reject(String code, String message) {
            settle("reject " + code + " " + message);
        }

        @Override
        public void reject(Throwable e) {
            // An SWError reports its code, any other Throwable its class name, and a null
            // Throwable prints "reject null null".
            String code = e instanceof SWError s ? String.valueOf(s.getCode()) : e == null ? "null" : e.getClass().getName();
            settle("reject " + code + " " + (e == null ? null : e.getMessage()));
        }

        private synchronized void settle(String what) {
            print(call + " " + what + (settled ? " (ignored: settled before)" : ""));
            settled = true;
        }
    }
}

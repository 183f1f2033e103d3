/*
 * Checks that exactly one argument names an existing file, passes it to ScriptRun through the
 * example.script property, and runs ScriptRun under JUnit. The exit code is 0 on success, 1 on
 * failure and 2 on bad usage.
 */
package example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The example's start: runs a script of JavaScript calls (see ScriptRun) on Robolectric's Android.
 * Usage: example.ReactNativeHost SCRIPT_FILE
 */
public final class ReactNativeHost {

    public static void main(String[] args) {
        if (args.length != 1 || !new java.io.File(args[0]).isFile()) {
            System.err.println("usage: example.ReactNativeHost SCRIPT_FILE (e.g. -Dscript=example/sample.txt)");
            System.exit(2);
        }
        System.setProperty("example.script", args[0]);
        Result result = new JUnitCore().run(ScriptRun.class);
        for (Failure failure : result.getFailures()) {
            // An IllegalArgumentException is what ScriptRun raises for a bad script line, so only
            // its message is printed; other failures print a stack trace.
            System.err.println(failure.getException() instanceof IllegalArgumentException
                    ? "script error: " + failure.getMessage() : failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

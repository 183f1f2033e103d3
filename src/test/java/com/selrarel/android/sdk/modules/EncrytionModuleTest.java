/*
 * Checks that the EncrytionModule which SDKPackage creates turns a text into something different
 * that decrypts back to the same text, and that decrypting a string that is no cipher text throws
 * IllegalArgumentException from the call itself.
 */
package com.selrarel.android.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncrytionModuleTest {

    /**
     * Records every settlement in order; a code-and-message rejection is stored as an Exception
     * whose message is the code, a space, then the message.
     */
    static class Settled implements Promise {
        final List<Object> values = new ArrayList<>();
        public void resolve(Object value) { values.add(value); }
        public void reject(String code, String message) { values.add(new Exception(code + " " + message)); }
        public void reject(Throwable error) { values.add(error); }
    }

    @Test
    public void encryptedStringDecryptsBackToTheText() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        EncrytionModule module = null;
        // The module is taken from the package's list, so the test uses it as the package creates
        // it.
        for (NativeModule m : new SDKPackage().createNativeModules(context)) {
            if (m instanceof EncrytionModule) module = (EncrytionModule) m;
        }
        Settled encrypted = new Settled();
        module.encryptString("secret text", encrypted);
        assertNotEquals("secret text", encrypted.values.get(0));
        Settled decrypted = new Settled();
        module.decryptString((String) encrypted.values.get(0), decrypted);
        assertEquals("secret text", decrypted.values.get(0));
        // Something that is no cipher text fails as the code lets it: the call throws
        EncrytionModule encryption = module;
        assertThrows(IllegalArgumentException.class, () -> encryption.decryptString("not a cipher text", new Settled()));
    }
}

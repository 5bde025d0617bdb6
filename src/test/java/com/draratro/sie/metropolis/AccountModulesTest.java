package com.draratro.sie.metropolis;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The account modules' jobs, called through SessionReactPackage as JavaScript calls them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class AccountModulesTest {

    @Test
    public void nativeAuthWithoutASignInRejectsNotInvoked() throws Exception {
        JsSide js = new JsSide(RuntimeEnvironment.getApplication(), null);
        js.call("NativeAuth", "getSignInResultNative", "[100]");
        for (int i = 0; i < 40 && js.out.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("REJECT [NATIVE_AUTH_NOT_INVOKED, No future, maybe sign-in task has not been invoked.]"), js.out);
    }
}

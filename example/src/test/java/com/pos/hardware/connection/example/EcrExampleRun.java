package com.pos.hardware.connection.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.pos.connection.bridge.binder.ECRConstant;
import com.pos.ecr.service.EcrBridgeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example on the Robolectric device against the stand-in service, with -Dmessage and
 * -Dmode from the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class EcrExampleRun {

    @Test
    public void run() {
        // Must come before start, so the example's bind finds the package and its binder.
        EcrBridgeStandIn.install(new EcrBridgeStandIn(), 208);
        new EcrExample(System.getProperty("mode", ECRConstant.Mode.RS232), System.getProperty("message", "HELLO"))
                .start(RuntimeEnvironment.getApplication());
        // Runs what is queued on the main looper, such as the service connection, before the test
        // returns.
        shadowOf(getMainLooper()).idle();
    }
}

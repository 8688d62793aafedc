/*
 * Uses the library only through its public API, against a config server stub that answers with an
 * empty JSON object. It runs a code-block test, reads a string variable with a default, tracks an
 * event, and prints each result along with the requests the stub received. The stub is stopped in
 * finally, so it closes even when a call throws.
 */
package example;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.stubs.ConfigServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of the library through its public API, printing what came back. Run: mvn -B test -Dtest=ExampleApp */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * runTest calls one of these methods; whichever runs leaves its button text in shown for
     * printing.
     */
    public static class CheckoutButtonTest extends ApptimizeTest {
        String shown;

        @Override
        public void baseline() {
            shown = "blue button";
        }

        public void variantGreen() {
            shown = "green button";
        }
    }

    @Test
    public void run() throws Exception {
        ConfigServerStub server = new ConfigServerStub();
        server.start();
        // Set before setup, so the library's first request gets this empty object.
        server.setConfig("{}");
        try {
            Apptimize.setup(RuntimeEnvironment.getApplication(), "example-app-key", new ApptimizeOptions()
                    .setServerUrl(server.baseUrl())
                    .setLogLevel(ApptimizeOptions.LogLevel.INFO));

            CheckoutButtonTest test = new CheckoutButtonTest();
            Apptimize.runTest("checkoutButton", test);
            System.out.println("code-block test showed: " + test.shown);

            // "Hello" is the value returned when no variant sets "greeting".
            ApptimizeVar<String> greeting = ApptimizeVar.createString("greeting", "Hello");
            System.out.println("variable greeting = " + greeting.value());

            Apptimize.track("checkout");
            System.out.println("tracked event checkout; user id = " + Apptimize.getCustomerUserId()
                    + ", test info = " + Apptimize.getTestInfo());
            System.out.println("requests the server received: " + server.requests());
        } finally {
            server.stop();
        }
    }
}

// The uni-app host runner (stands in for the uni-app host program): starts a Robolectric session
// with an Application and one Activity, runs both AppProxy classes, then reads JS-call and direct-call
// lines from standard input. See README.md, "The start".
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostRunner.class);
        result.getFailures().forEach(f -> System.out.println("error: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Host host = Host.start(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            host.execute(line);
        }
        host.stop();
    }
}

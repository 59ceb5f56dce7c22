// Part of the uni-app host runner (stands in for the uni-app host program): the hook through which
// a stand-in adds its '@' commands. Each class in package host.at that implements this interface is
// created once at start-up, started, and asked for the commands it answers.
package host;

import java.util.Map;

public interface HostCommands {
    /** Starts the stand-ins this class drives (servers, simulated devices). */
    default void start(Host host) throws Exception {
    }

    /** The '@' command names this class answers (without '@'), each with a line of help. */
    Map<String, String> commands();

    /** Runs '@name args'; returns a line to print, or null. */
    String run(String name, String args, Host host) throws Exception;
}

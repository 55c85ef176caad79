/*
 * Tests the watchdog by launching it in a child JVM and watching HMI_Runtime processes with pgrep.
 * Each test first records the runtime PIDs already present, so started() reports only processes
 * that appeared during the test, and tearDown kills the child and those new PIDs. A stub
 * StartRuntime.sh is copied into target before every test. Tests run either WatchDog's own main or
 * this class's main, which starts the timer directly.
 */
package watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each test runs the watchdog in a child JVM, since it ends with System.exit.
public class WatchDogTest {

    private Set<String> before;
    private Process child;

    // The child's main for the watch tests: starts the timer at once instead of after 10 minutes.
    public static void main(String[] args) throws Exception {
        Method startTimer = WatchDog.class.getDeclaredMethod("startTimer", long.class);
        startTimer.setAccessible(true);
        // The null target works because startTimer is static, and 0L replaces its usual delay.
        startTimer.invoke(null, 0L);
    }

    @Before
    public void setUp() throws Exception {
        Files.copy(Paths.get("stubs/StartRuntime.sh"), Paths.get("target/StartRuntime.sh"), StandardCopyOption.REPLACE_EXISTING);
        // The snapshot is taken per test, so runtimes that were running beforehand are never
        // counted or killed.
        before = runtimes();
    }

    @After
    public void tearDown() throws Exception {
        if (child != null) {
            // The child is killed and awaited before the PID scan, so it cannot start another
            // runtime after the scan.
            child.destroyForcibly().waitFor();
        }
        for (String pid : started()) {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(ProcessHandle::destroy);
        }
    }

    private static Set<String> runtimes() throws Exception {
        Process pgrep = new ProcessBuilder("pgrep", "-f", "HMI_Runtime").start();
        // pgrep -f matches the full command line and prints one PID per line, so no match yields
        // an empty set.
        return new String(pgrep.getInputStream().readAllBytes()).lines().collect(Collectors.toSet());
    }

    private Set<String> started() throws Exception {
        Set<String> pids = runtimes();
        pids.removeAll(before);
        return pids;
    }

    // Waits until a runtime that is not in old appears, and returns the new ones.
    private Set<String> awaitRuntime(int seconds, Set<String> old) throws Exception {
        Set<String> pids = started();
        // Polling every 500 ms, seconds * 2 rounds span about the given seconds. The loop stops
        // early once any PID outside old appears; with old empty, any new runtime ends it.
        for (int i = 0; i < seconds * 2 && old.containsAll(pids); i++) {
            Thread.sleep(500);
            pids = started();
        }
        pids.removeAll(old);
        return pids;
    }

    private void start(String main, String path) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", main).redirectErrorStream(true);
        if (path != null) {
            pb.environment().put("PATH", path);
        }
        child = pb.start();
    }

    @Test
    public void startRunsTheRuntime() throws Exception {
        start("watchdog.WatchDog", null);
        assertEquals(1, awaitRuntime(10, Set.of()).size());
        assertTrue(child.isAlive());
    }

    @Test
    public void failedStartShowsTheErrorDialog() throws Exception {
        // With PATH pointing nowhere the runtime launch fails, and in headless mode
        // showMessageDialog throws, so its stack trace lands in the merged output.
        start("watchdog.WatchDog", "/nonexistent");
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        String out = new String(child.getInputStream().readAllBytes());
        assertTrue(out, out.matches("(?s).*showMessageDialog.*at watchdog\\.WatchDog\\.main.*"));
        assertTrue(started().isEmpty());
    }

    @Test
    public void deadRuntimeIsRestarted() throws Exception {
        new ProcessBuilder("bash", "target/StartRuntime.sh").start().waitFor();
        Set<String> first = awaitRuntime(10, Set.of());
        start("watchdog.WatchDogTest", null);
        // This gives the watchdog time to see the runtime alive before it is killed.
        Thread.sleep(5000);
        ProcessHandle.of(Long.parseLong(first.iterator().next())).ifPresent(ProcessHandle::destroy);
        // The restart may take up to 90 seconds and must produce exactly one PID not in first.
        assertEquals(1, awaitRuntime(90, first).size());
        assertTrue(child.isAlive());
    }

    @Test
    public void runtimeNeverSeenEndsTheWatchDog() throws Exception {
        // No runtime was started here, so the watchdog should exit by itself with status 0.
        start("watchdog.WatchDogTest", null);
        assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue());
    }
}

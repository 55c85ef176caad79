package watchdog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

public class WatchDog {
    
    /**
     * Set once any check sees the runtime; until then, a failed check exits the watchdog instead
     * of restarting the runtime.
     */
    static boolean Running = false;

    public static void main(String[] args) {
        try {
            // Launches the runtime script from the jar's own folder through sudo; exec does not
            // wait for the script to finish.
            Runtime.getRuntime().exec(new String[] {"sudo", "bash", GetFocusHmiFolder() + "StartRuntime.sh"});
        } catch (IOException exp) {
            JOptionPane.showMessageDialog(null, exp.getMessage());
            System.exit(0);
        }
        // The first check comes ten minutes (600000 ms) later, giving the runtime time to start.
        startTimer(600000);
    }

    private static void startTimer(long delay) {
        Timer timer = new Timer();
        // After the initial delay, each run repeats every 30 seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int Cnt = 0;
                    while (true) {
                        // Lists the PIDs of running HMI_Runtime processes; no output means it is not running
                        ProcessBuilder pb = new ProcessBuilder();
                        pb.command("bash", "-c", "ps aux | grep [H]MI_Runtime | awk '{print $2}'");
                        Process process = pb.start();
                        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        // Any line of output counts as a running process.
                        if (br.readLine() != null) {
                            Running = true;
                            break;
                        } else {
                            if (!Running) {
                                System.exit(0);
                            }
                            // Cnt is local to one run, so a restart needs three misses in that
                            // run, 10 seconds apart; for example, misses at 0 s, 10 s and 20 s
                            // trigger it.
                            Cnt++;
                            // After three failed checks, restart the runtime and start a new watch timer
                            if (Cnt >= 3) {
                                // Cancelling stops later runs of this timer. The new timer waits
                                // one minute before its first check, and Running stays true, so a
                                // later miss leads to another restart.
                                timer.cancel();
                                if (Thread.currentThread().isAlive()) {
                                    Runtime.getRuntime().exec(new String[] {"sudo", "bash", GetFocusHmiFolder() + "StartRuntime.sh"});
                                    startTimer(60000);
                                }
                                break;
                            }
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException ignore) {
                            }
                        }
                    }
                } catch (IOException exp) {
                    JOptionPane.showMessageDialog(null, exp.getMessage());
                }
            }
        }, delay, 30000);
    }

    /**
     * Returns the folder holding the jar or class directory, with a trailing separator, so a file
     * name can be appended directly.
     */
    private static String GetFocusHmiFolder() {
        String Result;
        try {
            CodeSource codeSource = WatchDog.class.getProtectionDomain().getCodeSource();
            File jarFile = new File(codeSource.getLocation().toURI().getPath());
            Result = jarFile.getParentFile().getPath() + File.separatorChar;
        } catch (URISyntaxException Exp) {
            // Used only when the code location cannot be converted to a URI.
            Result = "/home/focushmi/focushmi/";
        }
        return Result;
    }
}

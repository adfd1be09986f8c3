/*
 * Runs the launcher in-process by constructing mainclass with os.name and java.class.path swapped
 * for the call, so one machine can drive the Linux, Mac and Windows branches. Each start clears
 * started.log and lock.txt in the copied ProgramFiles directory, optionally writes a lock
 * timestamp, then polls the log that launched programs append to. A daemon thread started once in
 * copyStubs records and closes every showing JDialog, so messages can be asserted without a window
 * blocking the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the launcher as main does, beside a copy of stubs/ProgramFiles in the working directory (target/run dir). */
public class mainclassTest {

    // Each OS name with the stand-in lines that its start logs, sorted.
    static final String[] LINUX = {"Linux", "etoys.sh"};
    static final String[] MAC = {"Mac OS X", "open ProgramFiles/Etoys.app"};
    static final String[] WINDOWS = {"Windows 10", "DropboxPortableAHK.exe", "etoys.exe"};
    static final String[][] OSES = {LINUX, MAC, WINDOWS};
    /**
     * Resolved against the working directory, so the copied ProgramFiles, LOCK and LOG all sit
     * under it.
     */
    static final Path DIR = Paths.get("ProgramFiles").toAbsolutePath();
    static final Path LOCK = DIR.resolve("lock.txt");
    static final Path LOG = DIR.resolve("started.log");
    /**
     * Synchronized because the closer thread appends while test threads clear and read it.
     */
    static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void copyStubs() throws Exception {
        // Starting cp and sizing a label set up processes and fonts under the real os.name; after
        // that the tests may name another OS. The daemon closes each dialog and keeps its message.
        new ProcessBuilder("cp", "-rT", System.getProperty("basedir") + "/stubs/ProgramFiles", DIR.toString())
                .start().waitFor();
        new JLabel("x").getPreferredSize();
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog) {
                        // Relies on the dialog's first content component being the JOptionPane
                        // whose message is recorded.
                        Object pane = ((JDialog) w).getContentPane().getComponent(0);
                        dialogs.add(String.valueOf(((JOptionPane) pane).getMessage()));
                        // Disposing the dialog lets a blocking show call inside the launcher
                        // return, so the constructor can finish.
                        w.dispose();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt is the only way out of the polling loop; otherwise the daemon
                    // flag lets the JVM exit around it.
                    return;
                }
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    /** Sets the lock file's content (none when null), starts as the OS and returns the sorted log. */
    static List<String> start(String os, String stamp, int lines) throws Exception {
        // Both files are removed first so a log line or stamp from an earlier run cannot satisfy
        // this one.
        Files.deleteIfExists(LOG);
        Files.deleteIfExists(LOCK);
        if (stamp != null) {
            Files.write(LOCK, stamp.getBytes());
        }
        dialogs.clear();
        String classPath = System.getProperty("java.class.path");
        String realOs = System.getProperty("os.name");
        // Puts start.jar in DIR's parent, beside ProgramFiles, which is where the tests expect
        // LOCK to be written.
        System.setProperty("java.class.path", DIR.getParent() + "/start.jar");
        System.setProperty("os.name", os);
        try {
            new mainclass();
        } finally {
            System.setProperty("java.class.path", classPath);
            System.setProperty("os.name", realOs);
        }
        // Waits at most 50 × 100 ms = 5 s for the expected line count; with lines = 0 the loop
        // ends at once.
        for (int i = 0; i < 50 && logged().size() < lines; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);  // lets a line that should not come show up
        List<String> started = logged();
        Collections.sort(started);  // programs started together log in either order
        return started;
    }

    static List<String> logged() throws Exception {
        return Files.exists(LOG) ? Files.readAllLines(LOG) : new ArrayList<String>();
    }

    static void assertLaunchesAndStamps(String[] os, String stamp) throws Exception {
        long before = System.currentTimeMillis();
        // Element 0 is the OS name and the rest are the expected sorted lines, e.g. WINDOWS
        // expects two.
        List<String> expected = Arrays.asList(os).subList(1, os.length);
        assertEquals(os[0] + " '" + stamp + "'", expected, start(os[0], stamp, expected.size()));
        // A successful launch must leave a millisecond stamp taken between before and now.
        long written = Long.parseLong(new String(Files.readAllBytes(LOCK)));
        assertTrue(written >= before && written <= System.currentTimeMillis());
    }

    @Test
    public void linuxFirstRunStampsBesideTheJarAndStartsEtoys() throws Exception {
        assertLaunchesAndStamps(LINUX, null);
    }

    @Test
    public void macShowsLockPathAndElapsedThenOpensEtoys() throws Exception {
        assertLaunchesAndStamps(MAC, "1000");
        assertEquals(2, dialogs.size());
        assertEquals(LOCK.toString(), dialogs.get(0));
        // A stamp of 1000 is decades old, so the reported elapsed time far exceeds 60000.
        assertTrue(Long.parseLong(dialogs.get(1)) > 60000);
    }

    @Test
    public void windowsStartsEtoysAndDropbox() throws Exception {
        assertLaunchesAndStamps(WINDOWS, null);
    }

    @Test
    public void otherOsPrintsItsKeyAndDoesNothing() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertEquals(0, start("SunOS", null, 0).size());
        } finally {
            System.setOut(out);
        }
        // The unknown OS must print exactly one line and create no lock.
        assertEquals("sun" + System.lineSeparator(), printed.toString());
        assertFalse(Files.exists(LOCK));
    }

    @Test
    public void stampUnderAMinuteOldRefusesAndStaysOnEveryOs() throws Exception {
        for (String[] os : OSES) {
            // Fifty seconds old sits inside the one-minute window, so nothing starts and the lock
            // keeps this exact stamp.
            String stamp = String.valueOf(System.currentTimeMillis() - 50000);
            assertEquals(os[0], 0, start(os[0], stamp, 0).size());
            assertEquals(os[0], stamp, new String(Files.readAllBytes(LOCK)));
        }
    }

    @Test
    public void noLockEmptyLockOrOldStampLaunchesAndStampsOnEveryOs() throws Exception {
        for (String[] os : OSES) {
            // Covers a missing lock, an empty one and an ancient stamp, all of which must launch.
            for (String stamp : new String[] {null, "", "1000"}) {
                assertLaunchesAndStamps(os, stamp);
            }
        }
    }
}

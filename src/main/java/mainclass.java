/*
 * Launches a bundled Etoys program for the detected operating system, but only when a lock file
 * under ProgramFiles shows that more than 60 seconds have passed since the last allowed launch.
 * The constructor reads the os.name property and keeps its first three letters in lower case. It
 * asks isUnlocked for permission and then calls the matching exec method. isUnlocked and writeTime
 * share the lock file: writeTime stores the current epoch milliseconds as its only content, and
 * isUnlocked reads that first line back to compare. On Linux, paths are built from the class path
 * property; on Mac and Windows they are relative to the working directory.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.JOptionPane;

public class mainclass {

    public mainclass() throws IOException {
        String os = returnOS();
        // "Linux" gives "lin", "Mac OS X" gives "mac" and "Windows 10" gives "win"; any other
        // prefix matches no branch, so nothing launches, and a name shorter than three characters
        // makes substring throw.
        os = os.substring(0,3).toLowerCase();
        System.out.println(os);
        // isUnlocked rewrites the timestamp whenever it returns true, so it must be called exactly
        // once per start.
        if (isUnlocked(os)){
            if (os.equals("lin")){
                execUnix();
            }

            if (os.equals("mac")){
                execMac("open ProgramFiles/Etoys.app");
            }

            if (os.equals("win")){
                execWin("ProgramFiles/Etoys.app/etoys.exe");
                // Windows starts two programs, one after the other, without waiting for either to
                // finish.
                execWin("ProgramFiles/DropboxPortableAHK.exe");
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new mainclass();
    }

    /**
     * Returns true and stores a new timestamp when the file is missing, empty or older than 60000
     * ms; returns false on a recent stamp, an IOException or an unknown os. A first line that is
     * not a decimal number throws NumberFormatException, which is not caught here.
     */
    public boolean isUnlocked(String os){
        if (os.equals("lin")){
            try {
                String path = System.getProperty("java.class.path");
                // Drops the last ten characters of the class path string, so the property must be
                // at least ten characters long.
                path = path.substring(0, path.length() - 10);
                String lockPath = path.concat("/ProgramFiles/lock.txt");
                File lockFile = new File(lockPath);
                if (!lockFile.exists()) {
                    writeTime(lockPath);  // write the first time to the file
                    return(true);
                }else{  // file exists now compare time
                    BufferedReader in = new BufferedReader(new FileReader(lockFile));
                    String lastTimeStr = in.readLine();
                    in.close();
                    if (lastTimeStr == null){
                        writeTime(lockPath);  // write the first time to the file
                        return(true);
                    }
                    long lastTime = Long.parseLong(lastTimeStr);
                    long now = Calendar.getInstance().getTimeInMillis();
                    System.out.println(String.valueOf(now));
                    System.out.println(String.valueOf(lastTime));
                    // With lastTime 1000 and now 61001 the gap is 60001, so the launch is allowed;
                    // a gap of exactly 60000 is refused.
                    if (now - lastTime > 60000){  //passed 60 seconds since the last time
                        writeTime(lockPath);  // store the new time
                        return(true);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (os.equals("mac")){
            try {

                String lockPath = "ProgramFiles/lock.txt";
                File lockFile = new File(lockPath);
                // The dialog blocks until dismissed, so the lock check pauses here on Mac.
                JOptionPane.showMessageDialog(null,lockFile.getAbsolutePath());
                if (!lockFile.exists()) {
                    writeTime(lockPath);  // write the first time to the file
                    return(true);
                }else{  // file exists now compare time
                    BufferedReader in = new BufferedReader(new FileReader(lockFile));
                    String lastTimeStr = in.readLine();
                    in.close();
                    if (lastTimeStr == null){
                        writeTime(lockPath);  // write the first time to the file
                        return(true);
                    }
                    long lastTime = Long.parseLong(lastTimeStr);
                    long now = Calendar.getInstance().getTimeInMillis();
                    System.out.println(String.valueOf(now));
                    System.out.println(String.valueOf(lastTime));
                    // Shows the elapsed milliseconds before deciding, again blocking until closed.
                    JOptionPane.showMessageDialog(null,String.valueOf(now-lastTime));
                    if (now - lastTime > 60000){  //passed 60 seconds since the last time
                        writeTime(lockPath);  // store the new time
                        return(true);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (os.equals("win")){
            try {

                String lockPath = "ProgramFiles/lock.txt";
                File lockFile = new File(lockPath);
                if (!lockFile.exists()) {
                    writeTime(lockPath);  // write the first time to the file
                    return(true);
                }else{  // file exists now compare time
                    BufferedReader in = new BufferedReader(new FileReader(lockFile));
                    String lastTimeStr = in.readLine();
                    in.close();
                    if (lastTimeStr == null){
                        writeTime(lockPath);  // write the first time to the file
                        return(true);
                    }
                    long lastTime = Long.parseLong(lastTimeStr);
                    long now = Calendar.getInstance().getTimeInMillis();
                    System.out.println(String.valueOf(now));
                    System.out.println(String.valueOf(lastTime));
                    if (now - lastTime > 60000){  //passed 60 seconds since the last time
                        writeTime(lockPath);  // store the new time
                        return(true);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a gap that is too short, a caught IOException, or an unrecognised os prefix.
        return false;
    }

    /**
     * FileWriter truncates the file, so only the newest timestamp remains; a write failure is only
     * printed, and the caller still returns true.
     */
    public void writeTime(String lockPath){
        try {
            File lockFile = new File(lockPath);
            FileWriter fw = new FileWriter(lockFile);
            long now = Calendar.getInstance().getTimeInMillis();
            fw.write(String.valueOf(now));
            System.out.println(String.valueOf(now));
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String returnOS(){
        return(System.getProperty("os.name"));
    }

    public void execUnix() throws IOException {
        System.out.println("Executing for Linux");
        String path = System.getProperty("java.class.path");
        path = path.substring(0, path.length() - 10);
        // An argument array keeps a script path containing spaces as a single argument to sh.
        String[] cmd = {"sh", path.concat("/ProgramFiles/Etoys.app/etoys.sh")};
        Runtime run = Runtime.getRuntime();
        try {
            // exec starts the process and returns at once, without waiting for the script.
            run.exec(cmd);
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void execWin(String cmd) throws IOException {
        System.out.println("Executing for Windows");
        Runtime run = Runtime.getRuntime();
        // exec with one string splits it on whitespace, so the executable path must not contain
        // spaces.
        run.exec(cmd);
    }

    public void execMac(String cmd) throws IOException {
        System.out.println("Executing for OSX");
        Runtime run = Runtime.getRuntime();
        // The whole string, including "open" and its argument, is split on whitespace into the
        // command and its arguments.
        run.exec(cmd);
    }

}

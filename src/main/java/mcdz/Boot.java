/*
 * Launches a game client from the installation directory. The launcher first checks the per-OS
 * native library folder and the required jars, offering to download minecraft.jar into lib if it
 * is absent. It then unpacks that jar once into lib/minecraft and creates the skins, auto and
 * default folders. Finally it builds a class loader over those folders and jars and runs mcdz.Wom
 * through Runnable on the calling thread. Every unrecoverable problem goes through fatal, which
 * shows a dialog and exits with status 1.
 */
package mcdz;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.swing.JOptionPane;

public class Boot {
    /**
     * Blocks until the user closes the dialog and then exits, so callers treat it as never
     * returning and run no cleanup after it.
     */
    private static void fatal(String message) {
        JOptionPane.showOptionDialog(null, "Fatal error:\r\n  " + message, "Fatal", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[] {
            "Quit"
        }, "Quit");
        System.exit(1);
    } 

    public static void main(String args[]) {
        // Lower-casing lets the prefix tests below match, for example "Mac OS X" becomes "mac os
        // x" and matches "mac".
        String os = System.getProperty("os.name").toLowerCase();

        String appdir = new File(".").getAbsolutePath();
        // The absolute path of "." ends in a separator and a dot, so two characters are cut, for
        // example "/home/u/game/." becomes "/home/u/game".
        appdir = appdir.substring(0, appdir.length()-2);
        String nativeFolder = appdir + File.separator + "native" + File.separator;

        // The checks are independent ifs, so at most one suffix is appended for a given name; any
        // other OS leaves the path ending in the separator.
        if (os.startsWith("win")) 
            nativeFolder += "windows";
        if (os.startsWith("mac")) 
            nativeFolder += "macosx";
        if (os.startsWith("solaris") || os.startsWith("sunos")) 
            nativeFolder += "solaris";
        if (os.startsWith("linux") || os.startsWith("unix")) 
            nativeFolder += "linux";

        File nativedir = new File(nativeFolder);
        if (!nativedir.exists() || !nativedir.isDirectory()) 
            fatal("There is a problem with your installation\r\n  Native folder is empty\r\n\r\nPlease reinstall.");

        // LWJGL and JInput read their native library locations from these properties, so they must
        // be set before any of their classes load through the loader built below.
        System.setProperty("org.lwjgl.librarypath", nativeFolder);
        System.setProperty("net.java.games.input.librarypath", nativeFolder);
        System.setProperty("java.library.path", nativeFolder);

        // Only wom.jar and minecraft.jar are checked for existence; the other jars are added to
        // the class loader whether or not they are present.
        File mcdziennyJar = new File(appdir + File.separator + "lib" + File.separator + "client.example.jar");
        File lwjgl_utilJar = new File(appdir + File.separator + "lib" + File.separator + "lwjgl_util.jar");
        File lwjglJar = new File(appdir + File.separator + "lib" + File.separator + "lwjgl.jar");
        File lwjglappletJar = new File(appdir + File.separator + "lib" + File.separator + "lwjgl_applet.jar");
        File jinputJar = new File(appdir + File.separator + "lib" + File.separator + "jinput.jar");
        File womJar = new File(appdir + File.separator + "lib" + File.separator + "wom.jar");

        if (!womJar.exists()) 
            fatal("There is a problem with your installation\r\n  The wom.jar does not exist\r\n\r\nPlease reinstall.");

        File minecraftJar = new File(appdir + File.separator + "lib" + File.separator + "minecraft.jar");
        // Downloading is the only way past this block without an existing jar, and a successful
        // download leaves minecraft.jar in place for the extraction step.
        if (!minecraftJar.exists()) {
            // Give user choice to quit or download
            int n = JOptionPane.showOptionDialog(
                null,
                "You do not have a copy of minecraft.jar installed.\r\n\r\nDo you wish to download it or quit?",
                "Missing file",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                new Object[] { "Download", "Quit"},
                "Download");
            // OK_OPTION is 0, the index of "Download"; any other result, including closing the
            // dialog, ends the program at once with status 0.
            if (n == JOptionPane.OK_OPTION) {
                // Ensure directory exists and is writable
                File outdir = new File(appdir + File.separator + "lib");
                // mkdir creates only the last level; the following isDirectory and canWrite checks
                // catch a failure before any network work starts.
                if (!outdir.exists()) 
                    outdir.mkdir();
                if (!outdir.isDirectory()) 
                    fatal("Cannot create directory \"" + outdir.getAbsolutePath() + "\"");
                if (!outdir.canWrite()) 
                    fatal("Cannot write to directory \"" + outdir.getAbsolutePath() + "\"");
                try {
                    // Open connection to download minecraft.jar
                    URL url = new URL(System.getProperty("com.wom.minecraftUrl", "https://s3.amazonaws.com/MinecraftDownload/classic/minecraft.jar"));
                    URLConnection conn = url.openConnection();
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    InputStream is = conn.getInputStream();
                    // Writes the downloaded bytes to lib/minecraft.jar.part and renames it to
                    // lib/minecraft.jar only once all of them have arrived.
                    File partJar = new File(minecraftJar.getPath() + ".part");
                    FileOutputStream fos = new FileOutputStream(partJar);
                    byte b[] = new byte[4096];
                    int len;
                    while ((len = is.read(b)) != -1) 
                        fos.write(b,0,len);
                    is.close();
                    fos.close();
                    // A content length of -1 means the server did not report one, and then the
                    // size check is skipped; otherwise a short file raises an IOException and is
                    // never renamed.
                    long length = conn.getContentLengthLong();
                    if (length != -1 && partJar.length() != length)
                        throw new IOException("Download ended after " + partJar.length() + " of " + length + " bytes");
                    partJar.renameTo(minecraftJar);
                }
                catch (IOException e) { fatal("Error downloading minecraft.jar: " + e); }
            } else
                System.exit(0);
        }

        try {
            // create skin folder
            File skinFolder = new File(appdir + File.separator + "skins");
            if(skinFolder.exists() == false) {
                System.out.println("Making skin folder: "+skinFolder.getPath());
                skinFolder.mkdir();
            }

            // create auto load folder
            File autoLoadFolder = new File(appdir + File.separator + "lib" + File.separator + "auto");
            if(autoLoadFolder.exists() == false) {
                System.out.println("Making auto-load folder: "+autoLoadFolder.getPath());
                autoLoadFolder.mkdir();
            }

            // create default folder
            File defaultFolder = new File(appdir + File.separator + "lib" + File.separator + "default");
            if(defaultFolder.exists() == false) {
                System.out.println("Making default folder: "+defaultFolder.getPath());
                defaultFolder.mkdir();
            }

            // create minecraft folder
            File minecraftJarFolder = new File(appdir + File.separator + "lib" + File.separator + "minecraft");
            if(minecraftJarFolder.exists() == false) {
                System.out.println("Making minecraft folder: "+minecraftJarFolder.getPath());
                minecraftJarFolder.mkdir();
            }
            // The trailing separator makes the prefix test below exact, so a sibling such as
            // lib/minecraftX does not count as inside.
            String minecraftJarFolderPath = minecraftJarFolder.getCanonicalPath() + File.separator;

            // The empty file named null marks a finished extraction; it is created only after
            // every entry is written, so an interrupted run unpacks again next launch.
            File nullFile = new File(appdir + File.separator + "lib" + File.separator + "minecraft" + File.separator + "null");
            // If ./lib/minecraft/null doesn't exist
            if (!nullFile.exists()) {

                // Pull minecraft.jar apart into minecraft folder

                JarEntry entry;
                JarInputStream jarinput = new JarInputStream(new FileInputStream(minecraftJar));

                while((entry = jarinput.getNextJarEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Skip Mojang signature files
                    String name = entry.getName();
                    if (name.endsWith("MOJANG_C.SF") || name.endsWith("MOJANG_C.DSA"))
                        continue;

                    // And extract to minecraft folder
                    File outFile = new File(minecraftJarFolder, entry.getName());

                    // Skip entries that would land outside the minecraft folder
                    if (!outFile.getCanonicalPath().startsWith(minecraftJarFolderPath))
                        continue;
                    File outFolder = outFile.getParentFile();
                    if (!outFolder.exists())
                        outFolder.mkdirs();
                    System.out.println("Writing "+name);
                    FileOutputStream out = new FileOutputStream(outFile);
                    int i;
                    byte[] array = new byte[1024];
                    // JarInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry before getNextJarEntry advances.
                    while ((i = jarinput.read(array,0,array.length)) > 0) 
                        out.write(array, 0, i);
                    out.close();
                } 
                jarinput.close();
                nullFile.createNewFile();
            }

            // and now launch the wom client
            final String womClassName = "mcdz.Wom";
            // These properties are set before the client class is loaded so that it can find the
            // folders this launcher just created.
            System.setProperty("com.wom.skinFolder", skinFolder.getPath());
            System.setProperty("com.wom.autoFolder",  autoLoadFolder.getPath());
            System.setProperty("com.wom.defaultFolder",  defaultFolder.getPath());

            // URLClassLoader asks its parent first and then searches these URLs in order, so
            // classes in the auto and default folders win over same-named classes in the jars and
            // the extracted minecraft files.
            URLClassLoader mainCL = new URLClassLoader(new URL[] {
                autoLoadFolder.toURI().toURL(),
                defaultFolder.toURI().toURL(),
                lwjgl_utilJar.toURI().toURL(),
                jinputJar.toURI().toURL(),
                lwjglappletJar.toURI().toURL(),
                lwjglJar.toURI().toURL(),
                mcdziennyJar.toURI().toURL(),
                minecraftJarFolder.toURI().toURL()
            });
            Class womClass = mainCL.loadClass(womClassName);
            System.out.println("Constructor for Wom : "+womClass.getClassLoader());
            // The class needs a public no-argument constructor and must implement Runnable,
            // otherwise an exception reaches the catch below.
            Runnable womRunnable = (Runnable) womClass.newInstance();
            // run executes on the main thread, so main returns only when the client's run returns.
            womRunnable.run(); 
        }
        catch (Exception e) { e.printStackTrace(); fatal("Error launching wom client:\r\n  " + e); }
    }
}

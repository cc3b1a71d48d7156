/*
 * Removes a fixed set of pdfium native library jars from an installation directory. main finds
 * installation.properties and the version.properties one directory above it, then merges both into
 * one map. do_upgrade reads install.dir and the version keys from that map, then hands a path list
 * to delete_files. Any exception makes main print a message and exit with status -1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class LibsCleanup {

    static void do_upgrade(Map<String, String> props) throws IOException {

        // pdfium native library jars to remove, relative to the installation dir
        String[] FILES_TO_DELETE = new String[] {
                "client/lib/pdfium-native-x86-107.0.5296.0.jar",
                "client/lib/pdfium-native-x86-64-107.0.5296.0.jar",
                "importd/lib/pdfium-native-linux-x86-64-107.0.5296.0.jar",
                "importd/lib/pdfium-native-x86-64-107.0.5296.0.jar",
                "released/lib/pdfium-native-linux-x86-64-107.0.5296.0.jar",
                "released/lib/pdfium-native-x86-64-107.0.5296.0.jar",
                "server/WEB-INF/lib/pdfium-native-linux-x86-64-107.0.5296.0.jar",
                "server/WEB-INF/lib/pdfium-native-x86-64-107.0.5296.0.jar",
                "service-html/WEB-INF/lib/pdfium-native-linux-x86-64-107.0.5296.0.jar",
                "service-html/WEB-INF/lib/pdfium-native-x86-64-107.0.5296.0.jar"
        };


        String installPath = props.get("install.dir");
        if (installPath == null) {
            // This default is resolved against the working directory, not against the directory of
            // the properties file.
            installPath = "../";
        }
        File instRoot = new File(installPath);
        if (!instRoot.exists()) {
            throw new RuntimeException(
                    String.format("Installation dir %s does not exist",
                            instRoot.getAbsolutePath()));
        }

        // A missing branding falls back to "application", but missing version keys print as
        // "null".
        System.out.println(String.format("Found %s version %s.%s.%s in \"%s\"",
                (props.get("branding")!=null?props.get("branding"):"application"),
                props.get("scanapp.version.major"),
                props.get("scanapp.version.minor"),
                props.get("scanapp.version.patch"),
                installPath
        ));

        delete_files(props, installPath, FILES_TO_DELETE);
    }

    static void delete_files(Map<String, String> props, String installPath, String[] filenames) throws IOException {
        List<File> filesToDelete = new ArrayList<>();
        List<File> filesNotFound = new ArrayList<>();

        for (String name : filenames) {
            // A trailing slash on install.dir gives a doubled separator here, which File
            // collapses.
            filesToDelete.add(new File(installPath + "/" + name));
        }

        filesNotFound = filesToDelete.stream().filter(file -> !file.exists()).collect(Collectors.toList());
        filesToDelete = filesToDelete.stream().filter(file -> file.exists()).collect(Collectors.toList());

        // Finding none of the jars counts as a failure, so running a second time after a full
        // cleanup exits with -1.
        if (filesToDelete.size() == 0) {
            filesNotFound.forEach((file)-> System.out.println(String.format("\t%s ... NOT FOUND",file.getAbsolutePath())));
            throw new RuntimeException("No files to delete, exiting.");
        }

        System.out.println("Deleting files...");
        filesNotFound.forEach((file)-> System.out.println(String.format("\t%s ... NOT FOUND",file.getAbsolutePath())));
        filesToDelete.forEach((file)->{
            // A failed delete is only reported; it neither throws nor changes the exit status.
            boolean success = file.delete();
            if (success) {
                System.out.println(String.format("\t%s ... DONE",file.getAbsolutePath()));
            } else {
                System.out.println(String.format("\tFailed to delete %s",file.getAbsolutePath()));
            }
        });
    }


    static Map<String, String> loadProps(File f) throws IOException {
        Properties p = new Properties();
        try (InputStream is = new FileInputStream(f)) {
            p.load(is);
            // stringPropertyNames lists only String keys and values, so every map value here is
            // non-null.
            return p.stringPropertyNames().stream().collect(Collectors.toMap(n -> n, n -> p.getProperty(n)));
        }
    }

    static Map<String,String> loadAllProperties() throws IOException {
        File root = new File("installation.properties");
        // The search order is the working directory, then tools/, then ../tools/.
        if (!root.exists()) {
            root = new File("tools/installation.properties");
            if (!root.exists()) {
                root = new File("../tools/installation.properties");
            }
            if(!root.exists()) {
                throw new IOException("Cannot find \"installation.properties\" file.");
            }
        }
        // When the file is found in the working directory, getParentFile returns null, and the
        // File(File, String) constructor then resolves both names against the working directory.
        root = root.getParentFile();
        if (!(new File(root, "../version.properties").exists())) {
            throw new RuntimeException("Cannot find \"version.properties\" file.");
        }
        Map<String,String> props = loadProps(new File(root, "installation.properties"));
        // This is applied after installation.properties, so version.properties wins on duplicate
        // keys.
        props.putAll(loadProps(new File(root, "../version.properties")));
        return props;
    }

    public static void main(String[] args) throws Exception {
        try {
            Map<String,String> props = loadAllProperties();
            do_upgrade(props);

        } catch (Exception e) {
            // Exceptions such as NullPointerException may have no message, so the stack trace is
            // printed in their place.
            if (e.getMessage() != null) {
                System.err.println("Execution failed: " + e.getMessage());
            } else {
                System.err.println("Execution failed: ");
                e.printStackTrace();
            }
            System.exit(-1);
        }
    }
}

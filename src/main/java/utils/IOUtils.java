package utils;

import ij.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * File helpers: the plug-in's temporary folder, where each frame's ridge is saved, and unique
 * window titles for the images it opens.
 */
public class IOUtils {

    public static String tmpFolder = System.getProperty("java.io.tmpdir") + File.separator + "NeuriteTracer";

    /**
     * Creates the folder if it is missing and deletes the files in it.
     */
    public static void clearTempFolder(String folder) {
        File dir = new File(folder);
        dir.mkdirs();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) f.delete();
            }
        }
    }

    /**
     * Serialises o into the file name in tmpFolder.
     */
    public static void saveObject(Object o, String name) {
        new File(tmpFolder).mkdirs();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(tmpFolder, name)));
            oos.writeObject(o);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A title that no open image has yet.
     */
    public static String windowName(String title) {
        return WindowManager.makeUniqueName(title);
    }
}

package com.lorrilia.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds the streams and progress state of one unzip run. shouldRun starts false, so unzip extracts
 * nothing unless it is set to true first; clearing it stops extraction early.
 */
public class Zip {
    private FileInputStream fis;
    private ZipInputStream zis;
    static final int BUFFER = 1024;
    public String currentFileName;
    public boolean shouldRun;
    private BufferedOutputStream dest;
    private String fileName;
    FileOutputStream fos;


    /**
     * Zips the specified folder (or single file) into a file named folder + ".zip".
     *
     * @param folder String containing folder path
     */
    public void ZipIntoFolder(String folder) {
        // The archive is written next to the source, e.g. "/sdcard/maps" becomes
        // "/sdcard/maps.zip".
        String outFilename = folder + ".zip";
        ZipOutputStream out;
        try {
            String[] singleFile = new String[1];
            FileOutputStream dest = new FileOutputStream(outFilename);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            //create array to hold all file names in the folder requested
            String[] files = new File(folder).list();
            //below is how we deal with been handed a single filename.
            if (files == null) {
                // File.list() returns null for a path that is not a directory. Passing the path as
                // its own only name makes getFiles see folder equal to files[0] and take the
                // single-file branch.
                singleFile[0] = folder;
                getFiles(folder, singleFile, out);
            } else { //its a folder!
                getFiles(folder, files, out);
            }
            //when finished close the entries
            close(out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * sorts to determine if its a directory or file.
     * then calls the approate method below.
     *
     * @param folder folder path
     * @param files  array of files in the current direcotry of folder
     * @param out    output stream
     */
    public static void getFiles(String folder, String[] files,
                                ZipOutputStream out) {
        // Walks names relative to folder. Directories recurse and files are added. An empty
        // directory lists as an empty array, so it adds no entry to the archive.
        for (int i = 0; i < files.length; i++) {
            String path;
            // The single-file case is recognised by the first name being the folder itself.
            if (!folder.equals(files[0])) {
                path = folder + "/" + files[i];
            } else {
                path = folder;
            }

            File f = new File(path);

            if (f.list() == null) { //NO MORE DIRECTORIES TO LIST
                addFile(folder, files[i], out);
            } else { //MORE DIRECTORIES TO LEARN ABOUT
                String[] temp = f.list();
                for (int j = 0; j < temp.length; j++) {
                    // Child names are prefixed with the parent's relative name so entry paths stay
                    // relative to folder, e.g. "a" holding "b.txt" gives "a/b.txt".
                    temp[j] = files[i].concat("/" + temp[j]);
                }
                getFiles(folder, temp, out); //recursion
            }
        }
    }


    /**
     * this fucntion does nothing but add a file to the zip archive
     *
     * @param folder folder path
     * @param file   file path
     * @param out    output stream
     */
    public static void addFile(String folder, String file, ZipOutputStream out) {
        // Any failure is printed and swallowed, so an unreadable file is left out and the caller
        // still closes the archive.
        try {
            byte data[] = new byte[BUFFER];
            String path;
            if (!folder.equals(file)) {
                path = folder + "/" + file;
            } else {
                path = folder;
            }
            Log.d("TA: Notifications", "Adding file:  " + path);


            FileInputStream fi = new FileInputStream(path);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry;
            if (!folder.equals(file)) {
                entry = new ZipEntry(file);
            } else {
                // For a single file the entry name drops everything up to the first '/', e.g.
                // "/sdcard/a.txt" becomes "sdcard/a.txt".
                String temp = file.substring(file.indexOf('/') + 1,
                        file.length());
                entry = new ZipEntry(temp);
            }
            // putNextEntry closes any previous open entry first, so entries are finished one after
            // another.
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Simple method that gets the job done, closes the zip file output stream.
     *
     * @param out zip output stream
     */
    public static void close(ZipOutputStream out) {
        try {
            // Closing writes the zip central directory. Without it the archive cannot be read.
            out.close();
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }


    /**
     * Method used to unzip a package
     */
    public boolean unzip(String path, String filename) {
        // Returns true when the stream ends or when shouldRun stops the loop, and false only on an
        // exception.
        try {
            dest = null;
            fis = new FileInputStream(filename);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            this.fileName = filename;
            // The sentinel makes the first entry that contains '/' always count as a new top-level
            // folder.
            String zip_old_folder = "---root---";

            //make the location folder

            new File(path).mkdir();
            // The trailing separator keeps the prefix check below from accepting a sibling such as
            // "/out2" for the root "/out".
            String rootPath = new File(path).getCanonicalPath() + File.separator;

            //look for entries and then make them
            while ((entry = zis.getNextEntry()) != null && shouldRun) {
                Log.d("TA: Notifications", "Extracting: " + entry);
                int count;
                byte[] data = new byte[BUFFER];

                String zip_new_folder = entry.getName();
                //greetings an empty folder, we make it
                if (zip_new_folder.length() - 1 == entry.toString()
                        .lastIndexOf("/")) {
                    // Names ending in '/' are directory entries. They are created and have no data
                    // to copy.
                    if (new File(path + "/" + entry).getCanonicalPath().startsWith(rootPath)) {
                        new File(path + "/" + entry.toString()).mkdirs();
                    }
                    continue;
                }
                // skip entries that would be written outside the target folder
                if (!new File(path + "/" + entry).getCanonicalPath().startsWith(rootPath)) {
                    // Entries whose canonical path leaves the target folder are skipped, e.g.
                    // "../x".
                    continue;
                }
                // Creates the top-level folder whenever the first path component changes, e.g.
                // "maps/a.png" creates path + "/maps/".
                if (!zip_new_folder.contains(zip_old_folder) && zip_new_folder.contains("/")) {
                    zip_old_folder = zip_new_folder.substring(0, zip_new_folder.indexOf("/"));
                    new File(path + "/" + zip_old_folder + "/").mkdirs();
                }

                // Kept public so progress can show the file being written.
                currentFileName = path + "/" + entry;
                new File(currentFileName).getParentFile().mkdirs();
                fos = new FileOutputStream(currentFileName);
                dest = new BufferedOutputStream(fos, BUFFER);
                // Clearing shouldRun stops the copy mid-entry and leaves that file partly written.
                while ((count = zis.read(data, 0, BUFFER)) != -1 && shouldRun) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            //close the zip and report success
            zis.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(dest);
            closeQuietly(zis);
            closeQuietly(fis);
            return false;
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}

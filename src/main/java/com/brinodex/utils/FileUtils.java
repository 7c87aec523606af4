/*
 * Resolves, creates, reads and deletes files under either the app's internal files directory or
 * its app-specific external Documents folder, with the boolean external flag choosing the root.
 * buildFilePath composes a path relative to that root and calls createDirectory to make the
 * folders it names. deleteFile later resolves such relative paths against the same root. readFile
 * reads through readStream. Caught failures are logged or printed, and are reported by returning
 * null, an empty string or false.
 */
package com.brinodex.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
    private Context context;
    private  String tag;
    private String imageDir = "images";
    private  String imageFileName = "image.png";


    public FileUtils(Context context) {
        this.tag = getClass().getSimpleName();
        this.context = context;
    }

    /**
     * Reads the stream to its end and joins the lines with no separator, so line breaks are lost:
     * "a\nb" gives "ab". A null stream gives "", and an IOException returns whatever was read
     * before it. Closing the reader also closes the stream.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        if(is != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {

                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Cuts the path at its first ".edf", trying lowercase before uppercase, and appends newString;
     * anything after that match is dropped. Example: "rec.edf" with "_out.csv" gives
     * "rec_out.csv". Any other path is cut at its last dot likewise ("rec.txt" gives
     * "rec_out.csv"). A match at index 0 is not accepted, and "" is returned when nothing usable is
     * found.
     */
    public String replaceEdfExtension(String filePath, String newString) {
        String[] pathParts = new String[2];
        String filename = "";
        if(filePath.indexOf(".edf") > 0){
            pathParts = filePath.split("\\.edf", 2);
        }else if(filePath.indexOf(".EDF") > 0){
            pathParts = filePath.split("\\.EDF", 2);
        }else {
            int lastIndexOfDot = filePath.lastIndexOf(".");
            if (lastIndexOfDot > 0) {
                pathParts[0] = filePath.substring(0, lastIndexOfDot);
            }
        }

        if(pathParts != null && pathParts.length ==2){
            filename = pathParts[0];
            if(filename != null){
                return filename + newString;
            }else
                return "";
        }
        return "";
    }

    public String buildFilePath(int samplingRate, boolean external, String appDirectoryName, String fileName, Date fileDate, String extension ) {

        String patientFileName = "";
        // Add file relative path
        String relativePath = "";
        try {
            // A positive sampling rate selects the dated layout: folders year/month/day and a name
            // of the form fileName_yyyy-MM-dd_HH-mm-ss plus extension. Otherwise the name is just
            // fileName plus extension, with no date folders.
            if (samplingRate > 0) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                String strDate = dateFormat.format(fileDate);

                SimpleDateFormat yearDf = new SimpleDateFormat("yyyy");
                SimpleDateFormat monthDf = new SimpleDateFormat("MM");
                SimpleDateFormat dayDf = new SimpleDateFormat("dd");

                String formattedYear = yearDf.format(fileDate);
                String formattedMonth = monthDf.format(fileDate);
                String formattedDay = dayDf.format(fileDate);

                relativePath =formattedYear +"/"+ formattedMonth + "/"+ formattedDay;
                patientFileName = fileName + "_" +strDate + extension;

            } else {
                patientFileName = fileName  + extension;
            }
        } catch (Exception e) {
            Log.v(tag, "Error setting data.");
            // If formatting fails, for instance on a null fileDate, the undated name is used and
            // relativePath stays empty.
            patientFileName = fileName + extension;
        }

        String subPath;
        // createDirectory appends its argument straight onto the root path, so appDirectoryName is
        // expected to begin with a separator. It returns null only when external storage was
        // requested but is not mounted. In that case no subfolder is used, and the file sits
        // directly under appDirectoryName.
        String appDirectory = createDirectory(external, appDirectoryName + "/" + fileName);
        if(appDirectory != null) {
            if(samplingRate > 0) {
                String dateDirectory = createDirectory(external, appDirectoryName + "/" + fileName + "/" + relativePath);
                if(dateDirectory != null)
                    subPath = "/" + fileName + "/" + relativePath + "/" + patientFileName;
                else
                    subPath = "/" + fileName + "/" + patientFileName;
            } else
                subPath = "/" + fileName + "/" + patientFileName;
        }else{
            subPath =  "/" + patientFileName;
        }

        // The result is relative to the storage root, not absolute, so callers resolve it against
        // the same root that the external flag picks, as deleteFile does.
        return  appDirectoryName + subPath;
    }

    public boolean isFileLargerThan(String filePath, int sizeBytes) {
        boolean isLarger = false;
        if (filePath != null && !filePath.equals("") ) {
            try {
                File f = new File(filePath);
                // The test is strict, so a file of exactly sizeBytes gives false. A missing file
                // also gives false.
                if (f.exists() && f.length() > sizeBytes) {
                    // File exists and is bigger than sizeBytes
                    isLarger =  true;
                }
            } catch (Exception e) {
                Log.v(tag, "CheckFileExistBigger200Bytes" + filePath);
                e.printStackTrace();
            }
        }
        return isLarger;
    }

    public boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the absolute folder path even when mkdirs fails, since that failure is only logged.
     * An existing folder is left untouched.
     */
    public String createDirectory(boolean external, String directory){
        String filePath = null;
        if (external){
            if (isExternalStorageMounted()) {
                filePath = getDocumentsDir().getAbsolutePath() + directory;
            }
        }else{
            filePath = context.getFilesDir() + directory;
        }
        if (filePath != null) {
            File fileDir = new File(filePath);
            if (fileDir.exists() == false  && fileDir.mkdirs()  == false) {
                Log.v(tag, " Fail to CreateAppDirectory");
            }
        }
        return filePath;
    }

    public boolean deleteFile(boolean external, String fileRelativePath) {
        File rootPath = null;
        boolean isDeleted = false;
        if(fileRelativePath != ""){
            if (external){
                if (isExternalStorageMounted()) {
                    rootPath = getDocumentsDir();
                }
            }else{
                rootPath = context.getFilesDir();
            }


            // A missing root, such as unmounted external storage, or a null or empty relative path
            // deletes nothing and returns false.
            if (rootPath != null && fileRelativePath != null && !fileRelativePath.equals("")) {
                // The two-argument File constructor inserts the separator, so fileRelativePath may
                // begin with or without a slash.
                File filePath = new File(rootPath, fileRelativePath);
                // The result is File.delete's own, so a missing or undeletable file gives false.
                try {
                    isDeleted = filePath.delete();
                    Log.v(tag, "File deleted"+rootPath + fileRelativePath);
                } catch (Exception e) {
                    Log.v(tag, "Error deleting file.");
                    e.printStackTrace();
                }
            }
        }
        return isDeleted;
    }

    /**
     * Returns "" for a null, empty or missing path and on any caught error. Otherwise it returns
     * the content with line breaks removed by readStream.
     */
    public String readFile(String filePath) {
        String content = "";
        if (filePath != null && !filePath.equals("") ) {
            try {
                File f = new File(filePath);
                if (f.exists()) {
                    try (FileInputStream fis = new FileInputStream(f))
                    {
                        content = this.readStream(fis);
                    }
                }
            } catch (Exception e) {
                Log.v(tag, "ReadFile" + filePath);
                e.printStackTrace();
            }
        }
        return content;
    }

    /**
     * Returns null while external storage is not mounted. The type argument is passed unchanged to
     * Context.getExternalFilesDir.
     */
    public File getExternalFilesDir(String fileType){
        File filePath = null;
        if (isExternalStorageMounted()) {
            filePath = context.getExternalFilesDir(fileType);
        }
        return filePath;
    }

    /**
     * Both SDK branches return the app-specific external Documents folder. Unlike
     * getExternalFilesDir, this method makes no mount check, so the Context call's own result is
     * returned.
     */
    public File getDocumentsDir(){
        File filePath = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }else{
            filePath = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }

        return filePath;
    }

}

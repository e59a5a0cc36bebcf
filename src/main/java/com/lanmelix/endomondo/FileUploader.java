/*
 * Builds and sends a multipart/form-data POST over HttpURLConnection. The three-argument
 * constructor opens the connection and its output stream at once, so each addFormField call writes
 * its part straight into the request body, and upload then appends the file part and closing
 * boundary, sends, and keeps the status and body in responseCode and responseBody. Calls must go
 * constructor, any addFormField, then upload once. uploadFromUri runs the same sequence against
 * the app's server and leaves a marker file beside each file it sent with an HTTP 200 answer.
 */
package com.lanmelix.endomondo;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lanmelix.imaxintervaltrainer.AppGlobalVariables;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUploader {
    /**
     * The app's server: files land in workouts/<username>/ there, where its route viewer reads them.
     */
    static final String serverUploadUrl = "http://apps.workoutsite.example/upload.php";
    /**
     * Stays null until a send reads the reply body; an error status also leaves it null, because
     * getInputStream throws then.
     */
    String responseBody;
    /**
     * Remains 0 when sending throws before a status is read.
     */
    int responseCode = 0;
    ProgressDialog progressDialog = null;
    DataOutputStream outputStream = null;
    HttpURLConnection httpUrlConnection = null;
    String crlf = "\r\n";
    String twoHyphens = "--";
    /**
     * The same boundary appears in the Content-Type header, before every part and, with two
     * trailing hyphens, after the last, so all three must stay equal.
     */
    String boundary = "*****";
    File sourceFile = null;
    String url = null;
    String cookie;
    AppGlobalVariables globalVar;


    public FileUploader() {
        globalVar = AppGlobalVariables.getInstance();
    }

    /**
     * Opening the output stream here connects at once, so every header must be set before it. Any
     * failure is swallowed and leaves outputStream null; addFormField then writes nothing and
     * upload returns 0.
     */
    public FileUploader(String url, String cookieHeader, File sourceFile) {
        try {
            globalVar = AppGlobalVariables.getInstance();
            this.sourceFile = sourceFile;
            this.url = url;
            cookie = cookieHeader;
            httpUrlConnection = (HttpURLConnection) new URL(this.url).openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Cookie", cookieHeader);
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            httpUrlConnection.setRequestProperty("uploadFile", sourceFile.getName());

            outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
        } catch (Exception e) {

        }
    }

    public int upload() {
        Log.d("uploadfile", sourceFile.getAbsolutePath());
        return uploadFile(sourceFile.getAbsolutePath());
    }

    /**
     * Returns -1 when sourceFile is not a regular file, otherwise the HTTP status, or 0 when an
     * error comes before a status is read.
     */
    public int uploadFile(String sourceFileUri) {
        String fileName = sourceFile.getName();
        File sourceFile = this.sourceFile;
        EndomondoClient.getSession();
        if (!sourceFile.isFile()) {

            Log.e("uploadFile", "Source File not exist :"
                    + fileName);

            showToast("Source File" + fileName + " not exist");
            return -1;
        } else {
            try {

                FileInputStream fileInputStream = new FileInputStream(sourceFile);
                outputStream.writeBytes(twoHyphens + boundary + crlf);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadFile\";filename=\""
                        + fileName + "\"" + crlf);
                outputStream.writeBytes(crlf);

                // create a buffer of maximum size

                int bytesAvailable = fileInputStream.available();

                // The file goes out in chunks of at most 1 MiB sized by available(): a 2.5 MiB
                // file is read as 1 MiB, 1 MiB and 0.5 MiB, after which a zero-length read ends
                // the loop. An empty file sends just the part header.
                int maxBufferSize = 1024 * 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                // read file and write it into form...

                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                // Writes the bytesRead bytes each read gave, so a short read sends no stale bytes.
                while (bytesRead > 0) {

                    outputStream
                            .write(buffer, 0, bytesRead);

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math
                            .min(bytesAvailable, maxBufferSize);
                    bytesRead = fileInputStream.read(buffer, 0,
                            bufferSize);

                }

                // send multipart form data necesssary after file
                // data...

                outputStream.writeBytes(crlf);
                // The closing delimiter is the boundary with "--" on both sides, "--*****--",
                // which ends the multipart body.
                outputStream.writeBytes(twoHyphens + boundary
                        + twoHyphens + crlf);

                // close streams

                outputStream.flush();
                // Closing the body lets getResponseCode send the request and wait for the reply.
                outputStream.close();
                responseCode = httpUrlConnection.getResponseCode();
                Log.d("uploadFile", "HTTP Response is : "
                        + httpUrlConnection.getResponseMessage()
                        + ": " + responseCode);
                // For a status of 400 or more getInputStream throws; the status is already stored,
                // so it is still returned.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        httpUrlConnection.getInputStream()));
                responseBody = StreamUtils.readAll(reader);

                fileInputStream.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                showToast("Uploading failed...");
                showToast("MalformedURLException");
                Log.e("Upload file to server", "error: " + e.getMessage(), e);
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Unable to upload file. Check internet connection");
                Log.e("Upload file Exception", "Exception : "
                        + e.getMessage(), e);
            }

            return responseCode;
        }
    }

    /**
     * Shows the message from any thread: a Toast needs a Looper, so it is posted to the main one.
     */
    void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(globalVar.appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes one text part straight into the open body, so it only takes effect before upload;
     * writeBytes sends one byte per char of the value.
     */
    public void addFormField(String name, String value) {
        try {
            outputStream.writeBytes(twoHyphens + boundary + crlf);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + crlf);
            outputStream.writeBytes(crlf);
            outputStream.writeBytes(value + crlf);
        } catch (Exception e) {

        }
    }

    /**
     * Sends the file behind a file Uri to the app's server, into the user's folder (form field
     * "folder"), and on an HTTP 200 answer writes the "<file>.upload" marker beside it so that it is
     * not sent again. Returns the status as upload() does.
     */
    public int uploadFromUri(Uri uri) {
        File file = new File(uri.getPath());
        // A second uploader is built for the server, so this instance's own connection is left
        // untouched.
        FileUploader uploader = new FileUploader(serverUploadUrl, "", file);
        // The folder part precedes the file part, because addFormField writes immediately.
        uploader.addFormField("folder", AppGlobalVariables.username);
        int status = uploader.upload();
        if (status == HttpURLConnection.HTTP_OK) {
            try {
                // createNewFile does nothing when the marker already exists, and a failure only
                // logs, keeping the status.
                new File(file.getPath() + ".upload").createNewFile();
            } catch (IOException e) {
                Log.e("uploadFromUri", "marker not written: " + e.getMessage(), e);
            }
        }
        return status;
    }
}

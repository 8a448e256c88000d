/*
 * Downloads one file over HTTP in the background into a temporary file and shows progress in the
 * main activity's progress dialog. On the UI thread it then moves the file to its destination and
 * either opens it as the transit data zip or extracts it as a tr2 archive. While a download or
 * AppFlags.operationInProgress is active, the static downloading flag makes a new task return
 * RESULT_BUSY, and onPostExecute clears the flag. doInBackground copies the request's fields into
 * instance fields so onPostExecute can use them. Caught I/O failures become result codes, which
 * onPostExecute turns into an error dialog.
 */
package com.jaltevik;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.activities.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

/**
 * Pobieranie pliku.
 */
public class FileDownloadTask extends AsyncTask<FileDownloadTask.DownloadRequest, Integer, Integer> {
    /**
     * onPostExecute compares results with ==, which works because doInBackground returns these
     * same Integer objects.
     */
    public static final Integer RESULT_OK = 0;
    public static final Integer RESULT_BUSY = 2;
    public static final Integer RESULT_EMPTY_FILE = 3;
    public static final Integer RESULT_APP_CLOSED = 4;
    public static final Integer RESULT_NO_FILE = 5;
    public static final Integer RESULT_CONNECTION_ERROR = 6;
    public static final Integer RESULT_STREAM_CLOSED = 7;
    public static final Integer RESULT_NO_SIZE = 8;
    public static final Integer RESULT_TOO_LARGE = 9;

    /**
     * 10 MiB (10,485,760 bytes), checked only while reading a response of unknown length, after
     * each chunk is written.
     */
    public static final Integer MAX_FILE_SIZE = 10*1024*1024;
    /**
     * volatile so that the background thread's check sees the reset that onPostExecute makes on
     * the UI thread.
     */
    public static volatile boolean downloading = false;

    /**
     * Copied from the request during doInBackground and read by onPostExecute; they keep these
     * defaults if the task ends before the copy.
     */
    public File tempFile;
    public File destFile;
    public int cityId = 0;
    public String citySymbol = null;
    public boolean isTr2Archive = false;

    @Override
    public Integer doInBackground(DownloadRequest... downloadRequests) {
        DownloadRequest downloadRequest = downloadRequests[0];
        boolean success = false;

        // Without a live MainActivity nothing is downloaded, and the task ends with
        // RESULT_APP_CLOSED.
        MainActivity mainActivity = MainActivity.getInstance();
        if(mainActivity != null)
        {
            if (!(downloading || AppFlags.operationInProgress)) {
                downloading = true;
                PowerManager pm = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the download runs, and the
                // finally block releases it on every path after acquire.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadFileWL");
                wl.acquire();

                OutputStream dataOut = null;
                try {
                    JaltevikApp.logMessage("DownloadFile:doInBackground " + downloadRequest.url);
                    HttpURLConnection connection = (HttpURLConnection) downloadRequest.url.openConnection();
                    // With caching off, each run fetches the file anew. Connecting and each read
                    // give up after 10 seconds, and the resulting IOException maps to
                    // RESULT_CONNECTION_ERROR.
                    connection.setUseCaches(false);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(false);
                    connection.connect();
                    boolean dataSizeKnown = true;

                    int responseCode = connection.getResponseCode();
                    String responseMsg = connection.getResponseMessage();
                    DebugLog.debug("DownloadFile->", "responseCode=" + responseCode + " responseMessage=" + responseMsg);

                    DataInputStream dataIn = null;
                    // For codes of 400 and above getInputStream throws (FileNotFoundException for a
                    // missing file), so an error page is never saved as the timetable.
                    if (responseCode >= 400) {
                        dataIn = new DataInputStream(connection.getInputStream());
                    }
                    else {
                        dataIn = new DataInputStream(connection.getInputStream());
                    }

                    // getContentLength returns -1 when the length is absent or does not fit in an
                    // int, which selects the unknown-size loop below.
                    int dataLength = connection.getContentLength();
                    if (dataLength <= 0) {
                        dataSizeKnown = false;
                        if (RESULT_NO_SIZE == dataLength)
                            return RESULT_NO_SIZE;
                    }

                    // For a known size the dialog counts in KiB; for example, 60,000 bytes gives a
                    // max of 58.
                    mainActivity.progressDialog.setMax(dataLength / 1024);
                    byte[] buffer = new byte[25600];

                    tempFile = downloadRequest.tempFile;
                    destFile = downloadRequest.destFile;
                    cityId = downloadRequest.cityId;
                    citySymbol = downloadRequest.citySymbol;
                    isTr2Archive = downloadRequest.isTr2Archive;

                    int receivedLength = 0;
                    dataOut = new DataOutputStream(new FileOutputStream(tempFile));
                    if (!dataSizeKnown) {
                        mainActivity.progressDialog.setMax(100);
                        int readLength;
                        while ((readLength = dataIn.read(buffer)) > 0) {
                            dataOut.write(buffer, 0, readLength);
                            receivedLength += readLength;
                            // Without a total, the bar shows a cycling count of 25,600-byte
                            // chunks: 3,840,000 bytes is 150 chunks, shown as 50.
                            int progress = receivedLength / 25600;
                            int progressP = progress % 100;
                            publishProgress(progressP);
                            if (receivedLength > MAX_FILE_SIZE)
                                return RESULT_TOO_LARGE;
                        }
                    } else {
                        // Reads exactly dataLength bytes. For 60,000 bytes, two full chunks reach
                        // 51,200, then the buffer shrinks to 8,800 for the last read. readFully
                        // throws EOFException if the stream ends early, which gives
                        // RESULT_STREAM_CLOSED.
                        while (receivedLength < dataLength) {
                            // shrink the buffer for the last chunk so readFully does not overrun the content
                            if (dataLength - receivedLength < buffer.length)
                                buffer = new byte[dataLength - receivedLength];

                            dataIn.readFully(buffer);
                            dataOut.write(buffer);
                            receivedLength += buffer.length;
                            // Progress here is in KiB, matching the max set above.
                            publishProgress((receivedLength / 1024));
                        }
                    }

                    // The streams are closed before success is set, so the finally block does not
                    // close the output a second time.
                    dataOut.flush();
                    dataOut.close();
                    dataIn.close();
                    success = true;
                    return RESULT_OK;
                } catch (FileNotFoundException e) {
                    DebugLog.log("e", "DownloadFile->", "doInBackground error FileNotFound: " + e.toString());
                    ErrorLogger.logException(e);
                    return RESULT_NO_FILE;
                } catch (EOFException e) {
                    ErrorLogger.logException(e);
                    return RESULT_STREAM_CLOSED;
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                    return RESULT_CONNECTION_ERROR;
                } finally {
                    wl.release();

                    // On a failed or early return the output stream is closed here, and a failure
                    // to close is only logged.
                    if (!success) {
                        if (dataOut != null) {
                            try {
                                dataOut.close();
                            } catch (IOException e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    }
                }
            } else {
                // Another download or operation is running, and onPostExecute shows no dialog for
                // this result.
                JaltevikApp.logMessage("DownloadFile:doInBackground already working");
                return RESULT_BUSY;
            }
        }

        return (RESULT_APP_CLOSED);
    }

    @Override
    public void onPostExecute(Integer result)
    {
        MainActivity mainActivity = MainActivity.getInstance();

        if(null != mainActivity)
        {
            JaltevikApp.logMessage("DownloadFile:onPostExecute " + result);
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached; that case is logged and skipped.
                mainActivity.progressDialog.dismiss();
            }
            catch(IllegalArgumentException iae)
            {
                JaltevikApp.logMessage("DownloadFile:onPostExecute silent fail");
            }
            if (RESULT_OK == result) {

                // This is the message for any failure in the success path, unless the tr2 branch
                // replaces it before throwing.
                String errorMsg = mainActivity.getString(R.string.error_msg_deleted_error_database);

                try {
                    // Moves the finished download from the temporary path to its destination
                    // before it is opened or extracted.
                    tempFile.renameTo(destFile);

                    // Once a new file is in place, this clears the update-available state and
                    // resets the menu icon.
                    if (null != mainActivity.getActualizationItem()) {
                        mainActivity.getActualizationItem().setIcon(R.drawable.ic_menu_aktualizacja_white);
                        mainActivity.setDbUpdateAvailable(false);
                    }

                    if (!isTr2Archive) {
                        MainActivity.getInstance().setInitDone(cityId, false);
                        // Non-tr2 downloads stay zipped and are opened read-only as the transit
                        // data source.
                        JaltevikApp.getTransitDataModel().setZipFile(new ZipFile(destFile, ZipFile.OPEN_READ));
                        MainActivity.getInstance().saveCity(cityId, citySymbol);
                    } else {
                        JaltevikApp.logMessage("unzip tr2 start");
                        // Extracts into the destination's own directory, and a null result marks
                        // failure.
                        String extracted = new ZipExtractor(destFile, destFile.getParentFile()).extract();

                        // The archive is deleted before the null check, so it is removed whether
                        // or not extraction succeeded.
                        destFile.delete();

                        if (null == extracted) {
                            errorMsg = mainActivity.getString(R.string.error_msg_unpack_error_contact_author);
                            // Throws only to reach the catch below, which shows errorMsg and hands
                            // the file to deleteCorruptFile.
                            throw (new Exception());
                        }
                        JaltevikApp.logMessage("unzip tr2 end");
                    }

                    mainActivity.saveCity(cityId, citySymbol);

                    mainActivity.messageHandler.sendEmptyMessage(8);
                }
                catch (Exception e) {
                    // Any exception in the success path, including a failure to open the zip,
                    // shows errorMsg as a toast and passes destFile to deleteCorruptFile.
                    Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_LONG).show();
                    JaltevikApp.logMessage("DownloadFile:onPostExecute IOException " + e.getMessage());

                    JaltevikApp.logMessage("DownloadFile:onPostExecute IOException deleting file " + destFile.getAbsolutePath());
                    mainActivity.deleteCorruptFile(destFile);

                    ErrorLogger.logException(e);
                }
            } else {
                // There is no dialog for RESULT_BUSY. Each other code picks its message below, and
                // any code not matched keeps the unknown-cause text.
                if (RESULT_BUSY != result) {
                    String errorInfo = mainActivity.getString(R.string.error_info_cause_not_known);
                    if (RESULT_NO_SIZE == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_no_file_size_info);
                    }
                    if (RESULT_EMPTY_FILE == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_zero_file_length);
                    }
                    if (RESULT_APP_CLOSED == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_application_closed);
                    }
                    if (RESULT_NO_FILE == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_no_file_to_download);
                    }
                    if (RESULT_CONNECTION_ERROR == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_communication_error);
                    }
                    if (RESULT_STREAM_CLOSED == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_unexpected_stream_close);
                    }
                    if (RESULT_TOO_LARGE == result) {
                        errorInfo = mainActivity.getString(R.string.error_info_file_to_large);
                    }
                    // The chosen reason is inserted into the dialog's message template with
                    // String.format.
                    String dialogMessage = String.format(mainActivity.getString(R.string.dialog_download_file_error_message), errorInfo);
                    AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.dialog_download_file_error_title)
                            .setMessage(dialogMessage)
                            .setPositiveButton(mainActivity.getString(R.string.label_OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    mainActivity.messageHandler.sendEmptyMessage(9);
                                }
                            }).show();

                    // getButton returns the button only after show() has built the dialog's views,
                    // so the colour is set afterwards.
                    Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btnPositive.setTextColor(mainActivity.getResources().getColor(R.color.material_darek_glowny1_blekitny));
                }
            }
        }

        // Runs for every result, even when MainActivity is gone, so later tasks are not blocked by
        // this one.
        downloading = false;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        MainActivity mainActivity = MainActivity.getInstance();
        if(null != mainActivity)
            mainActivity.progressDialog.setProgress(progress[0]);
    }

    /**
     * Carries one download's inputs from the caller to doInBackground.
     */
    public static class DownloadRequest {
        public URL url;
        public File tempFile;
        public File destFile;
        public int cityId = 0;
        public String citySymbol = null;
        public boolean isTr2Archive = false;

        /**
         * A malformed URL string is caught and leaves url null, and both files are built from the
         * given path strings.
         */
        public DownloadRequest(final String urlStr, String tempFileStr, String destFileStr, int cityId, String citySymbol, boolean isTr2Archive) {
            try {
                this.url = new URL(urlStr);
            } catch (MalformedURLException e) {
            }

            this.tempFile = new File(tempFileStr);
            this.destFile = new File(destFileStr);
            this.cityId = cityId;
            this.citySymbol = citySymbol;
            this.isTr2Archive = isTr2Archive;
        }
    }
}

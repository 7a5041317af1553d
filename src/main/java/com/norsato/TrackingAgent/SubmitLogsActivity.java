/*
 * Shows the size of `norsato.log` in external storage and, when the user submits, zips it to
 * `logs.zip` and opens an email chooser. The email goes to the support address, carries the
 * activation details in its body and the archive as its attachment. `zip` and `unzip` are general
 * helpers that share one buffer size. `unzip` rejects entries that would resolve outside its
 * target folder.
 */
package com.norsato.TrackingAgent;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.core.activation.ActivationDetails;
import com.norsato.core.data.DataModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SubmitLogsActivity extends NorsatoActivity {
    /**
     * Used as the stream buffer size and the chunk size for copying in both `zip` and `unzip`.
     */
    private static int BUFFER_SIZE = 8192;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_logs);

        // Only the top level of external storage is searched. The size stays 0 when norsato.log is
        // absent or the directory cannot be listed.
        File root = Environment.getExternalStorageDirectory();
        File[] files = root.listFiles();

        TextView logSize = (TextView) findViewById(R.id.logSizeTextView);

        long size = 0;
        if (files != null) {
            for (File file: files) {
                if (file.getName().equals("norsato.log")) {
                    size = file.length();
                }
            }
        }

        // Shown in SI units. For example, 1536 bytes appears as "1.5 kB", and a missing log
        // appears as "0 B".
        logSize.setText(humanReadableByteCount(size, true));

    }

    public void onSubmitLogsClicked(View view) {
        DataModule dm = new DataModule(this);
        ActivationDetails activationDetails = dm.getActivationDetails();

        String logFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/norsato.log";
        String archiveFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logs.zip";

        File archive = new File(archiveFilePath);
        // The URI points at the archive path before the archive is written. `zip` runs before the
        // chooser starts, so the file exists by the time a mail app reads it.
        Uri log = Uri.fromFile(archive);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_address)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.submit_log_email_header));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getBody(activationDetails));
        emailIntent.putExtra(Intent.EXTRA_STREAM, log);
        try {
            // If the log file is missing, opening it throws an IOException, the exception's
            // message is toasted, and no chooser is shown.
            zip(new String[]{logFilePath}, archiveFilePath);
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email_message)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.no_email_client_installed, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a brace-wrapped block with one CRLF-terminated, tab-indented line per activation
     * field. Null values print as "null" through string concatenation.
     */
    private static String getBody(ActivationDetails activationDetails) {
        StringBuilder builder = new StringBuilder();

        builder.append("Activation Details:\r\n");
        builder.append("{\r\n");
        builder.append("\tallocationId = " + activationDetails.getAllocationId() + "\r\n");
        builder.append("\tdeviceKey = " + activationDetails.getDeviceKey() + "\r\n");
        builder.append("\tendDate = " + activationDetails.getEndDate() + "\r\n");
        builder.append("\tisRetail = " + activationDetails.isRetail() + "\r\n");
        builder.append("\tpanicCode = " + activationDetails.getPanicCode() + "\r\n");
        builder.append("\tpersonDescription = " + activationDetails.getPersonDescription() + "\r\n");
        builder.append("\tpersonEmailAddress = " + activationDetails.getPersonEmailAddress() + "\r\n");
        builder.append("\tpersonId = " + activationDetails.getPersonId() + "\r\n");
        builder.append("\tpersonName = " + activationDetails.getPersonName() + "\r\n");
        builder.append("\tstartDate = " + activationDetails.getStartDate() + "\r\n");
        builder.append("}\r\n");

        return builder.toString();
    }

    /**
     * Picks the unit power from the logarithm and formats to one decimal place. For 1536 bytes
     * with `si` true: unit 1000, exp = floor(log 1536 / log 1000) = 1, prefix "k", 1536 / 1000 =
     * 1.536, giving "1.5 kB". With `si` false: unit 1024, prefix "Ki", giving "1.5 KiB". Values
     * below the unit are returned as whole bytes, such as "999 B".
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void zip(String[] _files, String zipFileName) throws IOException {
        BufferedInputStream origin = null;
        // Creating the FileOutputStream truncates any existing archive at this path.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(zipFileName)));
        try {
            byte data[] = new byte[BUFFER_SIZE];

            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER_SIZE);
                try {
                    // Each entry is named after the last path segment, so "/sdcard/norsato.log" is
                    // stored as "norsato.log". Two inputs with the same final name would collide,
                    // and ZipOutputStream rejects duplicate entry names.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        } finally {
            // The archive is closed even when an input fails, which finishes whatever entries were
            // written.
            out.close();
        }
    }

    public void unzip(String zipFile, String location) throws IOException {
        int size;
        byte[] buffer = new byte[BUFFER_SIZE];

        try {
            // A trailing slash is added so that concatenating it with an entry name forms a path
            // inside the folder.
            if (!location.endsWith("/")) {
                location += "/";
            }
            File f = new File(location);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            // Comparing canonical paths resolves any `..` segments in entry names. An entry whose
            // resolved path does not start with this root plus a separator is rejected before any
            // file is written.
            String targetRoot = f.getCanonicalPath() + File.separator;
            ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location + ze.getName();
                    File unzippedFile = new File(path);

                    // refuse entries that would land outside the target directory
                    if (!unzippedFile.getCanonicalPath().startsWith(targetRoot)) {
                        throw new IOException("Zip entry outside target directory: " + ze.getName());
                    }

                    if (ze.isDirectory()) {
                        if(!unzippedFile.isDirectory()) {
                            unzippedFile.mkdirs();
                        }
                    } else {
                        // check for and create parent directories if they don't exist
                        File parentDir = unzippedFile.getParentFile();
                        if ( null != parentDir ) {
                            if ( !parentDir.isDirectory() ) {
                                parentDir.mkdirs();
                            }
                        }

                        // unzip the file
                        FileOutputStream out = new FileOutputStream(unzippedFile, false);
                        BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
                        try {
                            while ( (size = zin.read(buffer, 0, BUFFER_SIZE)) != -1 )
                            {
                                fout.write(buffer, 0, size);
                            }

                            // Reading stops at -1 at the end of the current entry. `closeEntry`
                            // then positions the stream for the next `getNextEntry` call.
                            zin.closeEntry();
                        }
                        finally {
                            fout.flush();
                            fout.close();
                        }
                    }
                }
            }
            finally {
                zin.close();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.zip_exception, Toast.LENGTH_SHORT).show();
        }
    }
}

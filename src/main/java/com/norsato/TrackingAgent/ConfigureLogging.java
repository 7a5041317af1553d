package com.norsato.TrackingAgent;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Class that configures the logging from both DEBUG and RELEASE builds. Logs are written to file
 * in the root of the device external storage.
 */
public class ConfigureLogging {

    public static void configure() {

        // Get the directory to the log file (located in externally accessible
        // external storage)
        final LogConfigurator logConfigurator = new LogConfigurator();

        logConfigurator.setFileName(android.os
                .Environment.getExternalStorageDirectory() + File.separator + "norsato.log");
        // With 10000 bytes per file and 10 backups, at most eleven files, about 110 KB, are kept.
        logConfigurator.setMaxFileSize(10000); // Max file size in bytes..
        logConfigurator.setMaxBackupSize(10); // Number of backup files..
        // DEBUG is the root level in release builds too.
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.configure();

    }
}

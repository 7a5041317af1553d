/*
 * Points log4j at norsato.log in the external storage root, records DEBUG and above, and rolls the
 * file at 5 MB while keeping one backup.
 */
package com.norsato.core;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLogging {
    public static final String LOG_FILE_NAME = "norsato.log";

    public static void configure()
    {
        final LogConfigurator logConfigurator = new LogConfigurator();

        logConfigurator.setFileName(Environment.getExternalStorageDirectory() + File.separator + LOG_FILE_NAME);
        // Size limit in bytes: 5 * 1024 * 1024 = 5,242,880.
        logConfigurator.setMaxFileSize(5 * 1024 * 1024);
        logConfigurator.setMaxBackupSize(1);
        logConfigurator.setRootLevel(Level.DEBUG);

        logConfigurator.configure();
    }
}

/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper. The helper
 * compares the version stored in the file with DATABASE_VERSION and calls onCreate, onUpgrade or
 * onDowngrade to match. onCreate builds every table at the current schema in one pass. onUpgrade
 * runs only the numbered steps between the two versions, and each step repeats onCreate's exact
 * definitions for the tables and columns it adds. onDowngrade drops tables added after the target
 * version; all three run raw SQL through execSQL.
 */
package com.norsato.core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.apache.log4j.Logger;

// DB helper.  Override onCreate() and onUpgrade() to create/upgrade the database from older versions.
public class NorsatoDbHelper extends SQLiteOpenHelper {
	private final Logger Log = Logger.getLogger(NorsatoDbHelper.class);

	/**
	 * File name in the app's database directory; a different name opens a separate, empty
	 * database.
	 */
	public static final String DATABASE_NAME = "norsato_live.db";
	/**
	 * Kept in the file's user_version. Raising it makes SQLiteOpenHelper call onUpgrade on
	 * existing installs, and onCreate must stay equal to the result of every upgrade step.
	 */
	public static final int DATABASE_VERSION = 9;

	public NorsatoDbHelper(Context context) {
		// A null cursor factory selects the default. The file is opened on the first
		// getWritableDatabase or getReadableDatabase call, and that is when these callbacks run.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	// Run if the database does not exist.
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.info("Creating database...");

		// AllocationId INTEGER PRIMARY KEY makes it an alias of SQLite's rowid. PersonId, IsRetail
		// and DeviceSecret are the columns that upgrade steps 3 and 6 add to older files.
		final String SQL_ACTIVATION_DETAILS =
			"CREATE TABLE ActivationDetails (" +
				"PersonName TEXT, " +
				"AllocationId INTEGER PRIMARY KEY, " +
				"AvatarImage BLOB, " +
				"DeviceKey NUMERIC, " +
				"EndDate NUMERIC, " +
				"PanicCode NUMERIC, " +
				"PersonDescription TEXT, " +
				"PersonEmailAddress TEXT, " +
				"StartDate NUMERIC, " +
				"PersonId TEXT, " +
				"IsRetail NUMERIC, " +
				"DeviceSecret BLOB)";

		final String SQL_DEVICE_PROFILE =
			"CREATE TABLE DeviceProfile (" +
				"AppliedOn NUMERIC, " +
				"DayEndHour NUMERIC, " +
				"DayFixInterval NUMERIC, " +
				"DayStartHour NUMERIC, " +
				"Descrip TEXT, " +
				"Flags NUMERIC, " +
				"Name TEXT, " +
				"NightFixInterval NUMERIC)";

		final String SQL_LAST_LOCATION =
			"CREATE TABLE LastLocation (" +
				"Type NUMERIC, " +
				"FixTime NUMERIC, " +
				"Latitude NUMERIC, " +
				"Longitude NUMERIC)";

		final String SQL_NETWORK_MESSAGE_QUEUE_ITEM =
			"CREATE TABLE NetworkMessageQueueItem (" +
				"DeviceClock NUMERIC, " +
				"ExpiryDate NUMERIC, " +
				"Flags NUMERIC, " +
				"MessageId NUMERIC, " +
				"Payload BLOB, " +
				"Type NUMERIC)";

		// LastGeofenceRefreshTime is the column that upgrade step 4 adds.
		final String SQL_STATS =
			"CREATE TABLE Stats (" +
				"LastMessageId NUMERIC, " +
				"LastPayloadId NUMERIC, " +
				"LastPositionTime NUMERIC, " +
				"LastTelemetryTime NUMERIC, " +
				"LastTelemetrySendTime NUMERIC, " +
				"LastMessageSendTime NUMERIC, " +
				"LastGeofenceRefreshTime NUMERIC)";

		final String SQL_TELEMETRY_ENTRY =
			"CREATE TABLE TelemetryEntry (" +
				"BatteryLevel NUMERIC, " +
				"DeviceSpecific BLOB, " +
				"EventId NUMERIC, " +
				"GeneratedOn NUMERIC, " +
				"MessageCount NUMERIC, " +
				"SignalLevel NUMERIC, " +
				"State NUMERIC)";

		// Id is NOT NULL but not a key, so the schema itself does not stop two rows from sharing
		// an Id; the geofence tables below work the same way.
		final String SQL_CHECKIN_DEFINITION =
			"CREATE TABLE CheckinDefinition (" +
				"Id TEXT NOT NULL, " +
				"Label TEXT, " +
				"Level NUMERIC, " +
				"Name TEXT, " +
				"Options NUMERIC, " +
				"Ordinal NUMERIC)";

        final String SQL_GEOFENCE_DEFINITION =
                "CREATE TABLE GeofenceDefinition (" +
					"Id TEXT NOT NULL, " +
                    "Type NUMERIC NOT NULL, " +
                    "Name TEXT NOT NULL, " +
					"Radius NUMERIC)";

        final String SQL_GEOFENCE_POINT =
                "CREATE TABLE GeofencePoint (" +
					"GeofenceId TEXT NOT NULL, " +
					"Ordinal NUMERIC NOT NULL, " +
					"Lat NUMERIC NOT NULL, " +
					"Lng NUMERIC NOT NULL)";

        final String SQL_PERSONAL_SETTINGS =
                "CREATE TABLE PersonalSettings (" +
                        "EnablePrivacyMode NUMERIC)";

        // Address is the primary key, here and in the version 7 upgrade step.
        final String SQL_PAIRED_DEVICE =
                "CREATE TABLE PairedDevice (" +
                		"Address TEXT NOT NULL PRIMARY KEY, " +
                		"Name TEXT NOT NULL)";

        // Rows tie to PairedDevice only by matching Address text, with no constraint. One address
        // can hold many rows, including repeated PropertyKey values.
        final String SQL_PAIRED_DEVICE_PROPERTY =
                "CREATE TABLE PairedDeviceProperty(" +
                		"Address TEXT NOT NULL, " +
                		"PropertyKey TEXT NOT NULL, " +
                		"PropertyValue TEXT NOT NULL)";
        
        // The primary key on CheckInDefinitionId allows at most one timer row per definition.
        final String SQL_SAFETY_TIMER =
        		"CREATE TABLE SafetyTimer(" + 
        				"CheckInDefinitionId TEXT NOT NULL PRIMARY KEY, " + 
        				"ExpiryDate NUMERIC NOT NULL)";

        // A NUMERIC primary key is not a rowid alias, so SQLite assigns no Id; together with NOT
        // NULL, every insert must supply a distinct Id. Several alarms can share a
        // CheckInDefinitionId.
        final String SQL_SAFETY_TIMER_ALARM =
        		"CREATE TABLE SafetyTimerAlarm(" + 
        				"Id NUMERIC NOT NULL PRIMARY KEY, " + 
        				"CheckInDefinitionId TEXT NOT NULL, " + 
        				"SafetyAlarmType NUMERIC NOT NULL, " + 
        				"ScheduledDate NUMERIC NOT NULL)";

        // Every column except Logo is required, and the colours are stored as text.
        final String SQL_THEME =
				"CREATE TABLE Theme(" + 
							"Title TEXT NOT NULL, " +
							"PrimaryColor TEXT NOT NULL, " +
							"SecondaryColor TEXT NOT NULL, " +
							"BackgroundColor TEXT NOT NULL, " +
							"TextColor TEXT NOT NULL, " +
							"Logo BLOB)";
		
		// No table references another, so the order of these calls does not matter.
		// SQLiteOpenHelper wraps the callback in a transaction, so a failing statement rolls back
		// every table created before it.
		db.execSQL(SQL_ACTIVATION_DETAILS);
		db.execSQL(SQL_DEVICE_PROFILE);
		db.execSQL(SQL_LAST_LOCATION);
		db.execSQL(SQL_NETWORK_MESSAGE_QUEUE_ITEM);
		db.execSQL(SQL_STATS);
		db.execSQL(SQL_TELEMETRY_ENTRY);
		db.execSQL(SQL_CHECKIN_DEFINITION);
		db.execSQL(SQL_GEOFENCE_DEFINITION);
		db.execSQL(SQL_GEOFENCE_POINT);
        db.execSQL(SQL_PERSONAL_SETTINGS);
        db.execSQL(SQL_PAIRED_DEVICE);
        db.execSQL(SQL_PAIRED_DEVICE_PROPERTY);
        db.execSQL(SQL_SAFETY_TIMER);
        db.execSQL(SQL_SAFETY_TIMER_ALARM);
        db.execSQL(SQL_THEME);
	}

	// Change the version number above and add steps below to migrate between versions.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.info(String.format("Upgrading database from version %d to %d...", oldVersion, newVersion));

		// Each block runs when the migration crosses its version. For example, going from 5 to 9
		// skips blocks 2 to 5 and runs 6, 7, 8 and 9 in that order. The oldVersion guard keeps a
		// step from running twice; for the ALTER steps a second run would fail with a duplicate
		// column error.
		if (newVersion >= 2 && oldVersion < 2) {
			final String SQL_CHECKIN_DEFINITION =
				"CREATE TABLE CheckinDefinition (" +
					"Id TEXT NOT NULL, " +
					"Label TEXT, " +
					"Level NUMERIC, " +
					"Name TEXT, " +
					"Options NUMERIC, " +
					"Ordinal NUMERIC)";

			db.execSQL(SQL_CHECKIN_DEFINITION);
		}

		// These ALTERs need ActivationDetails to exist already. Existing rows get NULL in the new
		// columns.
		if (newVersion >= 3 && oldVersion < 3) {
			final String SQL_ADD_PERSON_ID =
					"ALTER TABLE ActivationDetails ADD COLUMN " +
							"PersonId TEXT";

			final String SQL_ADD_IS_RETAIL =
					"ALTER TABLE ActivationDetails ADD COLUMN " +
							"IsRetail NUMERIC";

			db.execSQL(SQL_ADD_PERSON_ID);
			db.execSQL(SQL_ADD_IS_RETAIL);
		}
		
		if(newVersion >= 4 && oldVersion < 4) {
			final String SQL_GEOFENCE_DEFINITION =
	                "CREATE TABLE GeofenceDefinition (" +
						"Id TEXT NOT NULL, " +
	                    "Type NUMERIC NOT NULL, " +
	                    "Name TEXT NOT NULL, " +
						"Radius NUMERIC)";

	        final String SQL_GEOFENCE_POINT =
	                "CREATE TABLE GeofencePoint (" +
						"GeofenceId TEXT NOT NULL, " +
						"Ordinal NUMERIC NOT NULL, " +
						"Lat NUMERIC NOT NULL, " +
						"Lng NUMERIC NOT NULL)";
			
			db.execSQL(SQL_GEOFENCE_DEFINITION);
			db.execSQL(SQL_GEOFENCE_POINT);
			
			final String SQL_ADD_LAST_GEOFENCE_REFRESH_TIME =
					"ALTER TABLE Stats ADD COLUMN " +
							"LastGeofenceRefreshTime NUMERIC";
			
			// Existing Stats rows get NULL here, not the zero date a new Stats object holds.
			db.execSQL(SQL_ADD_LAST_GEOFENCE_REFRESH_TIME);
		}
		
		if(newVersion >= 5 && oldVersion < 5) {
			final String SQL_PERSONAL_SETTINGS =
	                "CREATE TABLE PersonalSettings (" +
	                        "EnablePrivacyMode NUMERIC)";
			
			db.execSQL(SQL_PERSONAL_SETTINGS);
		}

		if(newVersion >= 6 && oldVersion < 6) {
			final String SQL_ADD_DEVICE_SECRET =
					"ALTER TABLE ActivationDetails ADD COLUMN " +
							"DeviceSecret BLOB";

			db.execSQL(SQL_ADD_DEVICE_SECRET);
		}

		if(newVersion >= 7 && oldVersion < 7) {
			final String SQL_PAIRED_DEVICE =
	                "CREATE TABLE PairedDevice (" +
	                		"Address TEXT NOT NULL PRIMARY KEY, " +
	                		"Name TEXT NOT NULL)";

	        final String SQL_PAIRED_DEVICE_PROPERTY =
	                "CREATE TABLE PairedDeviceProperty(" +
	                		"Address TEXT NOT NULL, " +
	                		"PropertyKey TEXT NOT NULL, " +
	                		"PropertyValue TEXT NOT NULL)";
	        
	       db.execSQL(SQL_PAIRED_DEVICE);
	       db.execSQL(SQL_PAIRED_DEVICE_PROPERTY);
		}
		
		if(newVersion >= 8 && oldVersion < 8) {
			final String SQL_SAFETY_TIMER =
	        		"CREATE TABLE SafetyTimer(" + 
	        				"CheckInDefinitionId TEXT NOT NULL PRIMARY KEY, " + 
	        				"ExpiryDate NUMERIC NOT NULL)";
	
	        final String SQL_SAFETY_TIMER_ALARM =
	        		"CREATE TABLE SafetyTimerAlarm(" + 
	        				"Id NUMERIC NOT NULL PRIMARY KEY, " + 
	        				"CheckInDefinitionId TEXT NOT NULL, " + 
	        				"SafetyAlarmType NUMERIC NOT NULL, " + 
	        				"ScheduledDate NUMERIC NOT NULL)";
	        
	       db.execSQL(SQL_SAFETY_TIMER);
	       db.execSQL(SQL_SAFETY_TIMER_ALARM);
		}
		
		if(newVersion >= 9 && oldVersion < 9) {
			final String SQL_THEME =
					"CREATE TABLE Theme(" + 
								"Title TEXT NOT NULL, " +
								"PrimaryColor TEXT NOT NULL, " +
								"SecondaryColor TEXT NOT NULL, " +
								"BackgroundColor TEXT NOT NULL, " +
								"TextColor TEXT NOT NULL, " +
								"Logo BLOB)";
			
			db.execSQL(SQL_THEME);
		}

		// SQLiteOpenHelper writes the new version only after this method returns without error; an
		// exception rolls back every step in this call.
		Log.info("Database upgrade complete.");
	}

	/**
	 * SQLiteOpenHelper's default onDowngrade throws, so this override is what lets an install move
	 * to a lower version. Unlike onUpgrade, each block tests only newVersion, so every table newer
	 * than the target is dropped whatever the old version was.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.info(String.format("Downgrading database from version %d to %d...", oldVersion, newVersion));

		// Going from 9 to 6 runs only the <7, <8 and <9 blocks. Only tables are dropped: the
		// columns added in steps 3, 4 and 6 stay in ActivationDetails and Stats.
		if (newVersion < 2) {
			// IF EXISTS lets each drop succeed whether or not the table is present.
			db.execSQL("DROP TABLE IF EXISTS CheckinDefinition");
		}
		
		if (newVersion < 4) {
			db.execSQL("DROP TABLE IF EXISTS GeofenceDefinition");
			db.execSQL("DROP TABLE IF EXISTS GeofencePoint");
		}
		
		if(newVersion < 5) {
			db.execSQL("DROP TABLE IF EXISTS PersonalSettings");
		}
		
		if(newVersion < 7) {
			db.execSQL("DROP TABLE IF EXISTS PairedDevice");
			db.execSQL("DROP TABLE IF EXISTS PairedDeviceProperty");
		}
		
		if(newVersion < 8) {
			db.execSQL("DROP TABLE IF EXISTS SafetyTimer");
			// No step in this class creates SafetyAlarm; IF EXISTS makes this drop a no-op when
			// the table is absent.
			db.execSQL("DROP TABLE IF EXISTS SafetyAlarm");
			db.execSQL("DROP TABLE IF EXISTS SafetyTimerAlarm");
		}
		
		if(newVersion < 9) {
			db.execSQL("DROP TABLE IF EXISTS Theme");
		}

		Log.info("Database downgrade complete.");
	}
}

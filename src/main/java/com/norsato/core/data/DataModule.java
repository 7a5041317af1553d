/*
 * Persists the device's local state in SQLite. It covers a queue of outbound network messages,
 * several single-row records (stats, last location, activation details, personal settings, device
 * profile, theme), paired devices with key/value properties, geofences with their points, check-in
 * definitions, safety timers and their alarms. Every public method takes the process-wide
 * DATA_LOCK, opens a database through the helper, runs its query or write, and closes that
 * database before returning, so no connection outlives a call. Single-row tables are replaced by
 * deleting every row and inserting one, and their getters read only the first row, returning an
 * object left at its defaults when the table is empty. Paired-device upserts and geofence writes
 * run inside transactions, and dates are stored as epoch milliseconds and rebuilt with new
 * Date(long).
 */
package com.norsato.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.norsato.core.activation.ActivationDetails;
import com.norsato.core.activation.DeviceProfile;
import com.norsato.core.activation.Theme;
import com.norsato.core.bluetooth.PairedDevice;
import com.norsato.core.checkin.CheckinDefinition;
import com.norsato.core.checkin.SafetyAlarmType;
import com.norsato.core.checkin.SafetyTimer;
import com.norsato.core.checkin.SafetyTimerAlarm;
import com.norsato.core.net.NetworkMessage;
import com.norsato.core.position.GeofenceDefinition;
import com.norsato.core.position.GeofencePoint;
import com.norsato.core.position.GeofenceType;
import com.norsato.core.position.LastLocation;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class DataModule {

    /**
     * Per-instance log4j logger, used only for info and error messages; it holds no database
     * state.
     */
    private final Logger Log = Logger.getLogger(DataModule.class);

    /**
     * Static, so one monitor serialises database work across all DataModule instances in the
     * process, not only within one. Java monitors are reentrant, which lets a locked method such
     * as commitActivationDetails call another locked method like deleteActivationDetails on the
     * same thread without deadlocking.
     */
    private static final Object DATA_LOCK = new Object();

    /**
     * Source of every SQLiteDatabase used here; each method fetches a database from it and closes
     * that database itself before leaving the lock.
     */
    private NorsatoDbHelper mDbHelper;

    /**
     * Only builds the helper; no database is opened until the first method call.
     */
    public DataModule(Context context) {
        mDbHelper = new NorsatoDbHelper(context);
    }

    /**
     * Appends a message to the queue table as one row without removing anything first, so the
     * queue grows until rows are deleted by id, by expiry or all at once. Both dates are stored
     * through getTime, so getDeviceClock and getExpiryDate must be non-null; the payload bytes
     * come back as a blob in getMessages.
     */
    public void commitNetworkMessage(NetworkMessage m) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            // These keys must match the column names that getMessages later projects and reads by
            // position.
            values.put("DeviceClock", m.getDeviceClock().getTime());
            values.put("ExpiryDate", m.getExpiryDate().getTime());
            values.put("Flags", m.getFlags());
            values.put("MessageId", m.getMessageId());
            values.put("Payload", m.getAllContentBytes());
            values.put("Type", m.getType());

            // Insert the new row
            db.insert("NetworkMessageQueueItem", null, values);
            db.close();
        }

    }

    /**
     * Empties the queue. getMessages also calls this, under the lock it already holds, when
     * reading the queue runs out of memory.
     */
    public void deleteAllNetworkMessages(){
        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("NetworkMessageQueueItem", null, null);
            db.close();

        }
    }

    /**
     * Deletes a message from the queue
     *
     * @param messageId The message to remove
     */
    public void deleteNetworkMessageById(int messageId) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // Define 'where' part of query.
            String selection = "MessageId = ?";

            // Specify arguments in placeholder order.
            String[] selectionArgs = {String.valueOf(messageId)};

            // Issue SQL statement.
            db.delete("NetworkMessageQueueItem", selection, selectionArgs);

            db.close();

        }

    }

    /**
     * Prunes the queue in one DELETE. A row goes when its ExpiryDate is positive and not later
     * than the current time, or when its Flags share any bit with the mask 524288. An ExpiryDate
     * of 0 therefore never expires by time: with now at 1000 ms, rows with ExpiryDate 900 or 1000
     * are deleted, while rows with 0 or 1200 stay unless the flag test matches.
     */
    public void deleteExpiredNetworkMessages() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // Define 'where' part of query.
            String selection =
                            "((ExpiryDate > 0) AND (ExpiryDate <= ?)) " +
                            "OR ((Flags & ?) > 0)";

            // Specify arguments in placeholder order.
            String[] selectionArgs = {
                String.valueOf(new Date().getTime()),
                String.valueOf(524288),
            };


            // Issue SQL statement.
            db.delete("NetworkMessageQueueItem", selection, selectionArgs);

            db.close();

        }

    }

    /**
     * Reads the whole queue and rebuilds each row into a NetworkMessage from the same six columns
     * commitNetworkMessage wrote, narrowing Type back to a byte. If the blobs exhaust memory, the
     * OutOfMemoryError is caught and logged, every queued message is deleted, and an empty list is
     * returned, so the caller sees the same result as for an empty queue.
     */
    public ArrayList<NetworkMessage> getMessages() {

        synchronized (DATA_LOCK) {

            try {

                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                ArrayList<NetworkMessage> messages = new ArrayList<>();

                String[] projection = {
                        "DeviceClock",
                        "ExpiryDate",
                        "Flags",
                        "MessageId",
                        "Payload",
                        "Type"
                };

                // Sorting by MessageId hands callers the queue in ascending id order.
                String sortOrder = "MessageId";

                Cursor cursor = db.query(
                        "NetworkMessageQueueItem",                // The table to query
                        projection,                               // The array of columns to return (pass null to get all)
                        null,                                     // The columns for the WHERE clause
                        null,                                     // The values for the WHERE clause
                        null,                                     // don't group the rows
                        null,                                     // don't filter by row groups
                        sortOrder                                 // The sort order
                );

                // Column indexes below follow the projection array, so adding or reordering a
                // projection entry needs the same change in these getters.
                while (cursor.moveToNext()) {

                    Date deviceClock = new Date(cursor.getLong(0));
                    Date expiryDate = new Date(cursor.getLong(1));
                    int flags = cursor.getInt(2);
                    int messageId = cursor.getInt(3);
                    byte[] payload = cursor.getBlob(4);
                    byte type = (byte) cursor.getInt(5);

                    NetworkMessage message = new NetworkMessage(messageId, deviceClock, expiryDate, type, flags, payload);
                    messages.add(message);

                }

                cursor.close();
                db.close();

                return messages;

            } catch (OutOfMemoryError ex) {

                Log.error("Error occured whilst obtaining network messages. All messages deleted.", ex);

                // Runs while DATA_LOCK is still held; the reentrant monitor lets the nested
                // synchronized block in deleteAllNetworkMessages proceed on this thread.
                deleteAllNetworkMessages();

                return new ArrayList<>();

            }

        }

    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst is not checked and an empty queue
     * gives 0.
     */
    public int getMessageCount() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM NetworkMessageQueueItem", null);

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();
            db.close();

            return count;

        }

    }

    /**
     * Reads the single stats row written by commitStats, converting each epoch-millisecond time
     * column back to a Date. When the table is empty, the Stats instance comes back exactly as its
     * constructor left it, with no field set here.
     */
    public Stats getCurrentStats() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "LastMessageId",
                    "LastPayloadId",
                    "LastPositionTime",
                    "LastTelemetryTime",
                    "LastTelemetrySendTime",
                    "LastMessageSendTime",
                    "LastGeofenceRefreshTime",
            };

            Cursor cursor = db.query(
                    "Stats",           // The table to query
                    projection,        // The array of columns to return (pass null to get all)
                    null,              // The columns for the WHERE clause
                    null,              // The values for the WHERE clause
                    null,              // don't group the rows
                    null,              // don't filter by row groups
                    null               // The sort order
            );

            // Created before the cursor is checked so that an empty table still yields a non-null
            // object.
            Stats stats = new Stats();

            // Only the first row is read; commitStats keeps the table to one row by deleting
            // before it inserts.
            if (cursor.moveToFirst()) {

                stats.setLastMessageId(cursor.getInt(0));
                stats.setLastPayloadId(cursor.getInt(1));
                stats.setLastPositionTime(new Date(cursor.getLong(2)));
                stats.setLastTelemetryTime(new Date(cursor.getLong(3)));
                stats.setLastTelemetrySendTime(new Date(cursor.getLong(4)));
                stats.setLastMessageSendTime(new Date(cursor.getLong(5)));
                stats.setLastGeofenceRefreshTime(new Date(cursor.getLong((6))));

            }

            cursor.close();
            db.close();

            return stats;

        }
    }

    /**
     * Replaces the stats row: delete every row, then insert one built from the object. Every Date
     * getter must return non-null, because getTime is called on each before anything is inserted.
     */
    public void commitStats(Stats s) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("Stats", null, null);

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("LastMessageId", s.getLastMessageId());
            values.put("LastPayloadId", s.getLastPayloadId());
            values.put("LastPositionTime", s.getLastPositionTime().getTime());
            values.put("LastTelemetryTime", s.getLastTelemetryTime().getTime());
            values.put("LastTelemetrySendTime", s.getLastTelemetrySendTime().getTime());
            values.put("LastMessageSendTime", s.getLastMessageSendTime().getTime());
            values.put("LastGeofenceRefreshTime", (s.getLastGeofenceRefreshTime()).getTime());

            db.insert("Stats", null, values);
            db.close();

        }

    }

    /**
     * After this, getCurrentStats returns a Stats with no values loaded from the table.
     */
    public void deleteStats() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("Stats", null, null);
            db.close();

        }

    }

    /**
     * Removes every TelemetryEntry row in a single unconditioned DELETE.
     */
    public void deleteTelemetryEntries() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("TelemetryEntry", null, null);
            db.close();

        }

    }

    /**
     * Returns a LastLocation whose validity flag is set only when a stored row exists, so callers
     * must check it before trusting fix type, time or coordinates. With no row, the object keeps
     * its constructor defaults.
     */
    public LastLocation getLastLocation() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            LastLocation loc = new LastLocation();

            String[] projection = {
                    "Type",
                    "FixTime",
                    "Latitude",
                    "Longitude",
            };

            Cursor cursor = db.query(
                    "LastLocation",                // The table to query
                    projection,                    // The array of columns to return (pass null to get all)
                    null,                          // The columns for the WHERE clause
                    null,                          // The values for the WHERE clause
                    null,                          // don't group the rows
                    null,                          // don't filter by row groups
                    null                           // The sort order
            );

            if (cursor.moveToFirst()) {

                loc.setIsValid(true);
                loc.setFixType(cursor.getInt(0));
                loc.setFixTime(new Date(cursor.getLong(1)));
                loc.setLatitude(cursor.getDouble(2));
                loc.setLongitude(cursor.getDouble(3));

            }

            cursor.close();
            db.close();

            return loc;

        }
    }

    /**
     * Overwrites the single stored location by clearing the table and inserting one row;
     * getFixTime must be non-null since its epoch value is stored.
     */
    public void commitLastLocation(LastLocation l) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("LastLocation", null, null);

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("Type", l.getFixType());
            values.put("FixTime", l.getFixTime().getTime());
            values.put("Latitude", l.getLatitude());
            values.put("Longitude", l.getLongitude());

            // Insert the new row
            db.insert("LastLocation", null, values);
            db.close();

        }

    }

    /**
     * Afterwards getLastLocation returns an object that is not marked valid.
     */
    public void deleteLastLocation() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("LastLocation", null, null);
            db.close();

        }

    }

    /**
     * Also called by commitActivationDetails, from inside that method's lock, to clear the
     * previous row before inserting.
     */
    public void deleteActivationDetails() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("ActivationDetails", null, null);
            db.close();

        }

    }

    /**
     * Replaces the activation record. IsRetail is put as a Boolean and read back by
     * getActivationDetails as an int greater than 0; StartDate and EndDate must be non-null
     * because their epoch values are stored.
     */
    public void commitActivationDetails(ActivationDetails a) {

        synchronized (DATA_LOCK) {

            // Must come before the insert: getActivationDetails reads only the first row, so an
            // old row left in place could hide the new one. This call opens and closes its own
            // database, and a fresh one is fetched below for the insert.
            deleteActivationDetails();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("PersonName", a.getPersonName());
            values.put("AllocationId", a.getAllocationId());
            values.put("AvatarImage", a.getAvatar());
            values.put("DeviceKey", a.getDeviceKey());
            values.put("EndDate", a.getEndDate().getTime());
            values.put("PanicCode", a.getPanicCode());
            values.put("PersonDescription", a.getPersonDescription());
            values.put("PersonEmailAddress", a.getPersonEmailAddress());
            values.put("StartDate", a.getStartDate().getTime());
            values.put("PersonId", a.getPersonId());
            values.put("IsRetail", a.isRetail());
            values.put("DeviceSecret", a.getDeviceSecret());

            // Insert the new row
            db.insert("ActivationDetails", null, values);
            db.close();

        }

    }

    /**
     * Upserts a device row keyed by Address. Inside one transaction it counts rows with that
     * address, then updates the row when one exists or inserts otherwise. Any exception is logged
     * and rethrown; since setTransactionSuccessful is then skipped, endTransaction in finally
     * rolls the change back, and the database is closed either way.
     */
    public void commitPairedDevice(PairedDevice pairedDevice) {
        final String address = pairedDevice.getAddress();
        Log.info("commitPairedDevice: " + address);
        synchronized (DATA_LOCK) {
            ContentValues values = new ContentValues();
            values.put("Address", pairedDevice.getAddress());
            values.put("Name", pairedDevice.getName());
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.beginTransaction();
            try {
                // Only whether the count is above zero is used, choosing an update over an insert.
                Boolean exists = DatabaseUtils.longForQuery(db, "select count(*) from PairedDevice where address=? limit 1",
                        new String[]{address}) > 0;
                if (exists) {
                    db.update("PairedDevice", values,
                            "Address = ?",
                            new String[] { address});
                } else {
                    db.insert("PairedDevice", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.error(ex.getMessage());
                throw ex;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Upserts one property of a device, keyed by the pair Address and PropertyKey, using the same
     * count-then-update-or-insert pattern and rollback handling as commitPairedDevice. The stored
     * value is whatever the device object's getProperty returns at call time, so it must already
     * be set on the object; the PairedDevice row itself is not touched.
     */
    public void commitPairedDeviceProperty(PairedDevice pairedDevice, String propertyKey) {
        Log.info("commitPairedDeviceProperty: " + pairedDevice.getAddress() + ", key: " + propertyKey);
        final String address = pairedDevice.getAddress();
        final String propertyValue = pairedDevice.getProperty(propertyKey);

        synchronized (DATA_LOCK) {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            final ContentValues values = new ContentValues();
            values.put("Address", address);
            values.put("PropertyKey", propertyKey);
            values.put("PropertyValue", propertyValue);
            db.beginTransaction();
            try {
                Boolean exists = DatabaseUtils.longForQuery(db,
                        "select count(*) from PairedDeviceProperty where address=? AND " +
                                "PropertyKey = ? limit 1",
                        new String[]{address, propertyKey}) > 0;
                if (exists) {
                    db.update("PairedDeviceProperty", values,
                            "Address = ? AND " +
                                    "PropertyKey = ?",
                            new String[] { address, propertyKey });
                } else {
                    db.insert("PairedDeviceProperty", null, values);
                }
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.error(ex.getMessage());
                throw ex;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes the device and all of its property rows in one transaction, so either both deletes
     * take effect or, if one throws, neither does.
     */
    public void deletePairedDevice(PairedDevice pairedDevice) {
        final String address = pairedDevice.getAddress();
        Log.info("deletePairedDevice: " + address);
        synchronized (DATA_LOCK) {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.beginTransaction();
            try {
                db.delete("PairedDevice",
                        "Address = ?",
                        new String[] { address });
                db.delete("PairedDeviceProperty",
                        "Address = ?",
                        new String[] { address });
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                Log.error(ex.getMessage());
                throw ex;
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Lists stored devices sorted by Name with address and name only. Unlike getPairedDevice it
     * does not load properties, so the returned objects are not marked as loaded here. Any
     * exception is logged and turned into an empty list.
     */
    public ArrayList<PairedDevice> getPairedDevices() {

        Log.info("getPairedDevices");

        synchronized (DATA_LOCK) {

            try {
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                ArrayList<PairedDevice> pairedDevices = new ArrayList<>();
                String[] projection = {
                        "Address",
                        "Name"
                };
                String sortOrder = "Name";
                Cursor cursor = db.query(
                        "PairedDevice",
                        projection,
                        null,
                        null,
                        null,
                        null,
                        sortOrder
                );
                while (cursor.moveToNext()) {
                    final PairedDevice pairedDevice = new PairedDevice();
                    pairedDevice.setAddress(cursor.getString(0));
                    pairedDevice.setName(cursor.getString(1));
                    pairedDevices.add(pairedDevice);
                }
                cursor.close();
                db.close();
                Log.info(pairedDevices.size() + " results");
                return pairedDevices;
            } catch (Exception ex) {
                Log.error("Error occurred whilst obtaining check-in definitions.", ex);
                return new ArrayList<>();
            }
        }

    }

    /**
     * Looks up one device by address and, if found, loads its properties on the same open database
     * before closing it. Returns null when no row matches; if several rows matched, only the first
     * would be used.
     */
    public PairedDevice getPairedDevice(final String address) {
        Log.info("getPairedDevices:" + address);

        synchronized (DATA_LOCK) {
            final SQLiteDatabase db = mDbHelper.getReadableDatabase();
            PairedDevice pairedDevice = null;
            String[] projection = {
                    "Address",
                    "Name"
            };
            // Define 'where' part of query.
            String selection = "Address = ?";

            // Specify arguments in placeholder order.
            final String[] selectionArgs = {
                    address,
            };

            Cursor cursor = db.query(
                    "PairedDevice",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            if (cursor.moveToNext()) {
                pairedDevice = new PairedDevice();
                pairedDevice.setAddress(cursor.getString(0));
                pairedDevice.setName(cursor.getString(1));
            }
            cursor.close();
            // Properties must be read before db.close below, because loadPairedDeviceProperties
            // uses the caller's database and does not open its own.
            if (pairedDevice != null) {
                loadPairedDeviceProperties(pairedDevice, db);
            }
            db.close();

            if (pairedDevice == null) {
                Log.info("returning null");
            } else {
                Log.info("returning item with address: " + pairedDevice.getAddress());
            }
            return pairedDevice;
        }

    }

    /**
     * Fills the device's property map from PairedDeviceProperty rows for its address. It runs
     * inside the caller's lock and on the caller's open database, closing only its cursor; the
     * caller owns and closes the database. Clearing first drops any properties already held in
     * memory, so the object reflects exactly the stored rows, and the loaded flag is set even when
     * no rows exist.
     */
    private void loadPairedDeviceProperties(final PairedDevice pairedDevice, SQLiteDatabase db) {
        Log.info("loadPairedDeviceProperties: " + pairedDevice.getAddress());
        pairedDevice.clearProperties();

        String[] projection = {
                "PropertyKey",
                "PropertyValue"
        };

        // Define 'where' part of query.
        String selection = "Address = ?";

        // Specify arguments in placeholder order.
        final String[] selectionArgs = {
                pairedDevice.getAddress(),
        };

        Cursor cursor = db.query(
                "PairedDeviceProperty",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            final String propertyKey = cursor.getString(0);
            final String propertyValue = cursor.getString(1);
            pairedDevice.setProperty(propertyKey, propertyValue);
            Log.info("property: " + propertyKey + ", value: " + propertyValue);
        }
        pairedDevice.setPropertiesLoaded(true);
        cursor.close();
    }

    /**
     * Replaces the one settings row by deleting all rows and inserting the new values.
     * getPersonalSettings treats privacy mode as on only when the stored integer equals 1.
     */
    public void commitPersonalSettings(PersonalSettings s) {

        synchronized (DATA_LOCK) {

            ContentValues values = new ContentValues();
            values.put("EnablePrivacyMode", s.getEnablePrivacyMode());

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.delete("PersonalSettings", null, null);
            db.insert("PersonalSettings", null, values);
            db.close();

        }

    }

    /**
     * Returns the defaults from the PersonalSettings constructor when no row exists; otherwise it
     * reads privacy mode from the first row.
     */
    public PersonalSettings getPersonalSettings() {

        synchronized (DATA_LOCK) {

            PersonalSettings settings = new PersonalSettings();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "EnablePrivacyMode"
            };

            Cursor cursor = db.query(
                    "PersonalSettings",       // The table to query
                    projection,               // The array of columns to return (pass null to get all)
                    null,                     // The columns for the WHERE clause
                    null,                     // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                      // The sort order
            );

            if (cursor.moveToFirst()) {

                settings.setEnablePrivacyMode(cursor.getInt(0) == 1);

            }

            cursor.close();
            db.close();

            return settings;

        }

    }

    /**
     * Replaces every stored geofence. deleteGeofenceDefinitions first clears both geofence tables
     * in its own committed transaction; then all definitions and their points are inserted in a
     * second transaction. Each insert uses insertOrThrow, so a failure throws out of the loop
     * before setTransactionSuccessful, and endTransaction rolls back every insert of this batch,
     * leaving the tables empty rather than half filled. An empty list also leaves both tables
     * empty.
     */
    public void commitGeofenceDefinitions(ArrayList<GeofenceDefinition> definitions) {

        synchronized (DATA_LOCK) {

            deleteGeofenceDefinitions();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            db.beginTransaction();
            try {
                for (GeofenceDefinition definition : definitions) {

                    // A transaction is already open here, so commitGeofenceDefinition joins it and
                    // neither ends it nor closes db.
                    commitGeofenceDefinition(db, definition);

                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }

        }

    }

    /**
     * Writes one GeofenceDefinition row and one GeofencePoint row per point. Inside an open
     * transaction it only inserts, leaving commit, rollback and closing to the caller. With no
     * transaction open, it starts one, marks it successful after all inserts, and in finally ends
     * it and closes db. insertOrThrow makes a failed insert raise an exception instead of
     * returning -1, which is what lets an enclosing transaction roll back.
     */
    private void commitGeofenceDefinition(SQLiteDatabase db, GeofenceDefinition d) {

        ContentValues gVals = ConvertToContentValues(d);
        ArrayList<ContentValues> ptVals = ConvertToContentValuesArray(d);
        // Becomes true only when this method began the transaction, and then decides both
        // endTransaction and close in finally.
        boolean closeDb = false;

        try {

            boolean exTransAlready = db.inTransaction();

            if (!exTransAlready) {
                db.beginTransaction();
                closeDb = true;
            }

            db.insertOrThrow("GeofenceDefinition", null, gVals);

            for (ContentValues ptVal : ptVals) {
                db.insertOrThrow("GeofencePoint", null, ptVal);
            }

            if (!exTransAlready) {
                db.setTransactionSuccessful();
            }

        } finally {
            if (closeDb) {
                db.endTransaction();
                db.close();
            }
        }

    }

    /**
     * Builds the point rows for a geofence, each tagged with the geofence Id so that
     * getPointRadiusGeofenceDefinitions can join them back. Rows follow the order of getPoints,
     * each keeping its own Ordinal; an empty point list yields an empty, non-null array and no
     * point inserts.
     */
    @NonNull
    private ArrayList<ContentValues> ConvertToContentValuesArray(GeofenceDefinition d) {
        String geofenceId = d.getId();
        ArrayList<GeofencePoint> points = d.getPoints();
        ArrayList<ContentValues> ptVals = new ArrayList<>();
        for (GeofencePoint p : points) {
            ptVals.add(ConvertToContentValues(geofenceId, p));
        }
        return ptVals;
    }

    /**
     * Maps Id, Type and Name to column values. For geofences of any other type the Radius key is
     * absent, so the inserted row gets no radius value from this method.
     */
    @NonNull
    private ContentValues ConvertToContentValues(GeofenceDefinition d) {
        // Create a new map of values, where column names are the keys
        ContentValues gVals = new ContentValues();
        gVals.put("Id", d.getId());
        gVals.put("Type", d.getType());
        gVals.put("Name", d.getName());

        // only point-radius geofences (type 1) carry a radius
        if (d.getType() == GeofenceType.POINT_RADIUS) {
            gVals.put("Radius", d.getRadius());
        }
        return gVals;
    }

    /**
     * Flattens one point into a row: the owning geofence id, its ordinal, and the LatLng latitude
     * and longitude split into separate Lat and Lng columns.
     */
    @NonNull
    private ContentValues ConvertToContentValues(String geofenceId, GeofencePoint p) {
        LatLng loc = p.getPosition();
        ContentValues ptVal = new ContentValues();
        ptVal.put("GeofenceId", geofenceId);
        ptVal.put("Ordinal", p.getOrdinal());
        ptVal.put("Lat", loc.latitude);
        ptVal.put("Lng", loc.longitude);
        return ptVal;
    }

    /**
     * Clears definitions and points together in one transaction so that no point row outlives its
     * definition. It opens and closes its own database, so when commitGeofenceDefinitions calls
     * it, the deletion is already committed before the insert transaction begins.
     */
    private void deleteGeofenceDefinitions() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.beginTransaction();
            try {
                db.delete("GeofenceDefinition", null, null);
                db.delete("GeofencePoint", null, null);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }

        }

    }

    /**
     * Returns Type 1 geofences joined to their points, building one GeofenceDefinition per joined
     * row with that row's point as its only point. A geofence without any point row drops out of
     * the inner join, and one with several points appears once per point. The query has no ORDER
     * BY, so row order is left to SQLite.
     */
    public ArrayList<GeofenceDefinition> getPointRadiusGeofenceDefinitions(int limit) {

        String query =
            "SELECT " +
                "g.Id, " +
                "g.Type, " +
                "g.Name, " +
                "g.Radius, " +
                "p.Ordinal, " +
                "p.Lat, " +
                "p.Lng " +
                "FROM GeofenceDefinition g " +
                "INNER JOIN GeofencePoint p on p.GeofenceId = g.Id " +
                "WHERE g.Type = 1";

        // Only a positive limit is appended, and it caps joined rows, not distinct geofences:
        // limit 5 yields at most five rows, while 0 or a negative value returns all of them.
        if (limit > 0) {
            query = query + " LIMIT " + limit;
        }

        // The query text and the result list are built before the lock is taken, since neither
        // touches shared state.
        ArrayList<GeofenceDefinition> collection = new ArrayList<>();

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery(query, null);

            while (cursor.moveToNext()) {

                String id = cursor.getString(0);
                byte type = (byte) cursor.getInt(1);
                String name = cursor.getString(2);
                double radius = cursor.getDouble(3);
                int ordinal = cursor.getInt(4);
                double lat = cursor.getDouble(5);
                double lng = cursor.getDouble(6);

                GeofenceDefinition def = new GeofenceDefinition(id, type, name);
                def.setRadius(radius);

                GeofencePoint centre = new GeofencePoint(ordinal, lat, lng);

                def.addPoint(centre);

                collection.add(def);

            }

            cursor.close();
            db.close();
            return collection;

        }

    }

    /**
     * Reads the first activation row into a new ActivationDetails and marks it valid only when
     * that row exists. Column indexes follow the projection: DeviceKey is read as an int,
     * PanicCode as a long, IsRetail as true for any value above 0, and both the avatar and the
     * device secret as blobs. Without a row, the object keeps its constructor defaults.
     */
    public ActivationDetails getActivationDetails() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            ActivationDetails details = new ActivationDetails();

            String[] projection = {
                    "PersonName",
                    "AllocationId",
                    "AvatarImage",
                    "DeviceKey",
                    "EndDate",
                    "PanicCode",
                    "PersonDescription",
                    "PersonEmailAddress",
                    "StartDate",
                    "PersonId",
                    "IsRetail",
                    "DeviceSecret",
            };

            Cursor cursor = db.query(
                "ActivationDetails",           // The table to query
                    projection,                  // The array of columns to return (pass null to get all)
                    null,                        // The columns for the WHERE clause
                    null,                        // The values for the WHERE clause
                    null,                        // don't group the rows
                    null,                        // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.moveToFirst()) {

                details.setIsValid(true);
                details.setPersonName(cursor.getString(0));
                details.setAllocationId(cursor.getInt(1));
                details.setAvatar(cursor.getBlob(2));
                details.setDeviceKey(cursor.getInt(3));
                details.setEndDate(new Date(cursor.getLong(4)));
                details.setPanicCode(cursor.getLong(5));
                details.setPersonDescription(cursor.getString(6));
                details.setPersonEmailAddress(cursor.getString(7));
                details.setStartDate(new Date(cursor.getLong(8)));
                details.setPersonId(cursor.getString(9));
                details.setIsRetail(cursor.getInt(10) > 0);
                details.setDeviceSecret(cursor.getBlob(11));

            }

            cursor.close();
            db.close();

            return details;

        }

    }

    /**
     * Also called by commitDeviceProfile before each insert, reentering the lock that method
     * already holds.
     */
    public void deleteDeviceProfile() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("DeviceProfile", null, null);
            db.close();

        }

    }

    /**
     * Replaces the device profile row. The privacy-mode check below runs after the lock is
     * released; getPersonalSettings and commitPersonalSettings each take it again, and the
     * settings row is rewritten only when privacy mode was on. For example, Flags 0x2001 has the
     * 0x2000 bit set, so settings stay untouched, while Flags 0x0001 has it clear and switches an
     * enabled privacy mode off.
     */
    public void commitDeviceProfile(DeviceProfile profile) {

        synchronized (DATA_LOCK) {

            deleteDeviceProfile();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("AppliedOn", profile.getAppliedOn().getTime());
            values.put("DayEndHour", profile.getDayEndHour());
            values.put("DayFixInterval", profile.getDayFixInterval());
            values.put("DayStartHour", profile.getDayStartHour());
            values.put("Descrip", profile.getDescription());
            values.put("Flags", profile.getFlags());
            values.put("Name", profile.getName());
            values.put("NightFixInterval", profile.getNightFixInterval());

            // Insert the new row
            db.insert("DeviceProfile", null, values);
            db.close();

        }

        // when the profile does not allow privacy mode, turn it off
        if ((profile.getFlags() & 0x2000) == 0) {
            PersonalSettings settings = getPersonalSettings();
            if (settings.getEnablePrivacyMode()) {
                settings.setEnablePrivacyMode(false);
                commitPersonalSettings(settings);
            }
        }
    }

    /**
     * Reads the first profile row and marks the profile valid through setisValid only when a row
     * exists; otherwise the profile keeps its constructor defaults. The description is stored in
     * and read from the Descrip column.
     */
    public DeviceProfile getDeviceProfile() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            DeviceProfile profile = new DeviceProfile();

            String[] projection = {
                    "AppliedOn",
                    "DayEndHour",
                    "DayFixInterval",
                    "DayStartHour",
                    "Descrip",
                    "Flags",
                    "Name",
                    "NightFixInterval",
            };

            Cursor cursor = db.query(
                    "DeviceProfile",             // The table to query
                    projection,                  // The array of columns to return (pass null to get all)
                    null,                        // The columns for the WHERE clause
                    null,                        // The values for the WHERE clause
                    null,                        // don't group the rows
                    null,                        // don't filter by row groups
                    null                         // The sort order
            );

            if (cursor.moveToFirst()) {

                profile.setisValid(true);
                profile.setAppliedOn(new Date(cursor.getLong(0)));
                profile.setDayEndHour(cursor.getInt(1));
                profile.setDayFixInterval(cursor.getInt(2));
                profile.setDayStartHour(cursor.getInt(3));
                profile.setDescription(cursor.getString(4));
                profile.setFlags(cursor.getInt(5));
                profile.setName(cursor.getString(6));
                profile.setNightFixInterval(cursor.getInt(7));

            }

            cursor.close();
            db.close();

            return profile;

        }

    }

    /**
     * Inserts one check-in definition. Unlike the single-row commits here, it removes nothing
     * first, so repeated calls add rows, and deleteAllCheckinDefinitions is the way to clear them.
     */
    public void commitCheckinDefinition(CheckinDefinition d) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            ContentValues values = new ContentValues();
            values.put("Id", d.getId());
            values.put("Label", d.getLabel());
            values.put("Level", d.getLevel());
            values.put("Name", d.getName());
            values.put("Options", d.getOptions());
            values.put("Ordinal", d.getOrdinal());

            // Insert the new row
            db.insert("CheckinDefinition", null, values);
            db.close();

        }

    }

    /**
     * Leaves SafetyTimer and SafetyTimerAlarm rows untouched. Timers whose definition is gone no
     * longer appear through the joins in the definition getters, because those joins start from
     * CheckinDefinition.
     */
    public void deleteAllCheckinDefinitions() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("CheckinDefinition", null, null);
            db.close();

        }

    }

    /**
     * Returns every check-in definition ordered by Ordinal, attaching a SafetyTimer when one
     * exists. The LEFT JOIN keeps definitions with no timer, whose ExpiryDate column then reads as
     * NULL. commitSafetyTimer keeps at most one timer per definition id, so with timers written
     * through it each definition appears once. On OutOfMemoryError the error is logged and an
     * empty list is returned, without deleting anything.
     */
    public ArrayList<CheckinDefinition> getCheckinDefinitionsWithTimers() {

        synchronized (DATA_LOCK) {

            try {
                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                ArrayList<CheckinDefinition> checkinDefinitions = new ArrayList<>();

                String query =

                    // Define a 'projection' that specifies which columns
                    // from the database you will actually use after this query.
                    "SELECT " +
                        "d.Id, " +
                        "d.Label, " +
                        "d.Level, " +
                        "d.Name, " +
                        "d.Options, " +
                        "d.Ordinal, " +
                        "t.ExpiryDate " +
                        "FROM CheckinDefinition d " +
                        "LEFT JOIN SafetyTimer t on t.CheckInDefinitionId = d.Id " +
                        "ORDER BY d.Ordinal";

                Cursor cursor = db.rawQuery(query, null);

                while (cursor.moveToNext()) {

                    CheckinDefinition d = new CheckinDefinition();
                    d.setId(cursor.getString(0));
                    d.setLabel(cursor.getString(1));
                    d.setLevel(cursor.getInt(2));
                    d.setName(cursor.getString(3));
                    d.setOptions(cursor.getInt(4));
                    d.setOrdinal(cursor.getInt(5));

                    // NULL here means the join found no timer. Only a non-NULL expiry produces a
                    // SafetyTimer, whose definition id is copied from the definition rather than
                    // read from the timer table.
                    if (!cursor.isNull(6)) {

                        SafetyTimer timer = new SafetyTimer();
                        timer.setCheckInDefinitionId(d.getId());
                        timer.setExpiryDate(new Date(cursor.getLong(6)));
                        d.setSafetyTimer(timer);
                    }

                    checkinDefinitions.add(d);

                }

                cursor.close();
                db.close();

                return checkinDefinitions;

            } catch (OutOfMemoryError ex) {

                Log.error("Error occured whilst obtaining check-in definitions.", ex);
                return new ArrayList<>();

            }

        }

    }

    /**
     * Uses the same join and mapping as getCheckinDefinitionsWithTimers, restricted to one Id that
     * is bound as a query parameter. Returns null when no definition matches, and reads only the
     * first joined row. Unlike the list method, it catches no errors.
     */
    public CheckinDefinition getCheckInDefinition(final String id) {
        Log.info("getCheckInDefinition:" + id);

        synchronized (DATA_LOCK) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            CheckinDefinition d = null;


            String query =

                // Define a 'projection' that specifies which columns
                // from the database you will actually use after this query.
                "SELECT " +
                    "d.Id, " +
                    "d.Label, " +
                    "d.Level, " +
                    "d.Name, " +
                    "d.Options, " +
                    "d.Ordinal, " +
                    "t.ExpiryDate " +
                    "FROM CheckinDefinition d " +
                    "LEFT JOIN SafetyTimer t on t.CheckInDefinitionId = d.Id " +
                    "WHERE d.Id = ?";

            final String[] selectionArgs = {
                    id,
            };

            Cursor cursor = db.rawQuery(query, selectionArgs);

            if (cursor.moveToNext()) {

                d = new CheckinDefinition();
                d.setId(cursor.getString(0));
                d.setLabel(cursor.getString(1));
                d.setLevel(cursor.getInt(2));
                d.setName(cursor.getString(3));
                d.setOptions(cursor.getInt(4));
                d.setOrdinal(cursor.getInt(5));

                if (!cursor.isNull(6)) {

                    SafetyTimer timer = new SafetyTimer();
                    timer.setCheckInDefinitionId(d.getId());
                    timer.setExpiryDate(new Date(cursor.getLong(6)));
                    d.setSafetyTimer(timer);

                }


            }

            cursor.close();
            db.close();

            if (d == null) {
                Log.info("returning null");
            } else {
                Log.info("returning check-in definition with id: " + d.getId());
            }
            return d;

        }
    }

    /**
     * Counts definition rows only; timers and alarms are not included. COUNT(*) always returns one
     * row, so an empty table gives 0.
     */
    public int getCheckinDefinitionCount() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM CheckinDefinition", null);

            cursor.moveToFirst();
            int count = cursor.getInt(0);

            cursor.close();
            db.close();

            return count;

        }

    }

    /**
     * Lists every stored timer sorted by CheckInDefinitionId. Because no join is involved, this
     * includes timers whose definition no longer exists. OutOfMemoryError yields an empty list
     * without deleting rows.
     */
    public ArrayList<SafetyTimer> getSafetyTimers() {

        synchronized (DATA_LOCK) {

            try {

                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                ArrayList<SafetyTimer> timers = new ArrayList<>();

                String[] projection = {
                        "CheckInDefinitionId",
                        "ExpiryDate",
                };

                String sortOrder = "CheckInDefinitionId";

                Cursor cursor = db.query(
                        "SafetyTimer",            // The table to query
                        projection,               // The array of columns to return (pass null to get all)
                        null,                     // The columns for the WHERE clause
                        null,                     // The values for the WHERE clause
                        null,                     // don't group the rows
                        null,                     // don't filter by row groups
                        sortOrder                 // The sort order
                );

                while (cursor.moveToNext()) {

                    SafetyTimer t = new SafetyTimer();
                    t.setCheckInDefinitionId(cursor.getString(0));
                    t.setExpiryDate(new Date(cursor.getLong(1)));
                    timers.add(t);

                }

                cursor.close();
                db.close();

                return timers;

            } catch (OutOfMemoryError ex) {

                Log.error("Error occurred whilst obtaining safety timers.", ex);
                return new ArrayList<>();

            }

        }

    }

    /**
     * Sets the timer for one definition by deleting any row with that definition id and inserting
     * the new one, which keeps at most one timer per definition. getExpiryDate must be non-null
     * because its epoch value is stored.
     */
    public void commitSafetyTimer(SafetyTimer t) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            // delete any existing entry
            db.delete(
                    "SafetyTimer",
                    "CheckInDefinitionId = ?",
                    new String[]{t.getCheckInDefinitionId()});

            ContentValues values = new ContentValues();
            values.put("CheckInDefinitionId", t.getCheckInDefinitionId());
            values.put("ExpiryDate", t.getExpiryDate().getTime());

            // Insert the new row
            db.insert("SafetyTimer", null, values);
            db.close();

        }

    }

    /**
     * Does not touch SafetyTimerAlarm rows; alarms are removed separately by their own id.
     */
    public void deleteAllSafetyTimers() {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("SafetyTimer", null, null);
            db.close();

        }

    }

    /**
     * Removes the timer for one check-in definition id; an id with no timer deletes nothing.
     */
    public void deleteSafetyTimer(String id) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("SafetyTimer", "CheckInDefinitionId = ?", new String[]{id});
            db.close();

        }

    }

    /**
     * Returns every alarm in Id order. The stored integer alarm type is mapped back through
     * SafetyAlarmType.GetValue, the counterpart of the GetID value written by
     * commitSafetyTimerAlarm. On OutOfMemoryError the error is logged and an empty list is
     * returned.
     */
    public ArrayList<SafetyTimerAlarm> getAllSafetyTimerAlarms() {

        synchronized (DATA_LOCK) {

            try {

                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                ArrayList<SafetyTimerAlarm> alarms = new ArrayList<>();

                String[] projection = {
                        "Id",
                        "CheckInDefinitionId",
                        "SafetyAlarmType",
                        "ScheduledDate",
                };

                String sortOrder = "Id";

                Cursor cursor = db.query(
                        "SafetyTimerAlarm",           // The table to query
                        projection,                   // The array of columns to return (pass null to get all)
                        null,                         // The columns for the WHERE clause
                        null,                         // The values for the WHERE clause
                        null,                         // don't group the rows
                        null,                         // don't filter by row groups
                        sortOrder                     // The sort order
                );

                while (cursor.moveToNext()) {

                    SafetyTimerAlarm a = new SafetyTimerAlarm();
                    a.setId(cursor.getInt(0));
                    a.setCheckInDefinitionId(cursor.getString(1));
                    a.setAlarmType(SafetyAlarmType.GetValue(cursor.getInt(2)));
                    a.setScheduledDate(new Date(cursor.getLong(3)));
                    alarms.add(a);

                }

                cursor.close();
                db.close();

                return alarms;

            } catch (OutOfMemoryError ex) {

                Log.error("Error occurred whilst obtaining all safety timer alarms.", ex);
                return new ArrayList<>();

            }

        }

    }

    /**
     * Uses the same mapping and error handling as getAllSafetyTimerAlarms, limited to one check-in
     * definition id bound as a parameter; an id with no alarms gives an empty list.
     */
    public ArrayList<SafetyTimerAlarm> getSafetyTimerAlarms(String checkinDefinitionId) {

        synchronized (DATA_LOCK) {

            try {

                SQLiteDatabase db = mDbHelper.getReadableDatabase();

                ArrayList<SafetyTimerAlarm> alarms = new ArrayList<>();

                String[] projection = {
                        "Id",
                        "CheckInDefinitionId",
                        "SafetyAlarmType",
                        "ScheduledDate",
                };

                String sortOrder = "Id";
                String selection = "CheckInDefinitionId = ?";

                // Specify arguments in placeholder order.
                final String[] selectionArgs = {
                        checkinDefinitionId,
                };

                Cursor cursor = db.query(
                        "SafetyTimerAlarm",           // The table to query
                        projection,                   // The array of columns to return (pass null to get all)
                        selection,                    // The columns for the WHERE clause
                        selectionArgs,                // The values for the WHERE clause
                        null,                         // don't group the rows
                        null,                         // don't filter by row groups
                        sortOrder                     // The sort order
                );

                while (cursor.moveToNext()) {

                    SafetyTimerAlarm a = new SafetyTimerAlarm();
                    a.setId(cursor.getInt(0));
                    a.setCheckInDefinitionId(cursor.getString(1));
                    a.setAlarmType(SafetyAlarmType.GetValue(cursor.getInt(2)));
                    a.setScheduledDate(new Date(cursor.getLong(3)));
                    alarms.add(a);

                }

                cursor.close();
                db.close();

                return alarms;

            } catch (OutOfMemoryError ex) {

                Log.error("Error occurred whilst obtaining safety timer alarms.", ex);
                return new ArrayList<>();

            }

        }

    }

    /**
     * Inserts an alarm with an Id chosen here as the current maximum plus one, and writes that Id
     * back into the passed object so callers can later delete the alarm by id. For example, with
     * stored ids 3 and 7 the new alarm gets 8. The maximum is read and the row inserted under
     * DATA_LOCK, so two calls through this class in one process do not pick the same id.
     */
    public void commitSafetyTimerAlarm(SafetyTimerAlarm a) {

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String maxAutoIncIdQuery = String.format("SELECT MAX(Id) FROM %s", "SafetyTimerAlarm");
            Cursor cursorMax = db.rawQuery(maxAutoIncIdQuery, null);
            // MAX over a table is an aggregate and always returns one row, so moveToFirst has a
            // row to move to even when the table has no alarms.
            cursorMax.moveToFirst();
            // The object is changed in place before the insert, so its id is already set even if
            // db.insert then returns -1 instead of adding the row.
            a.setId(cursorMax.getInt(0) + 1);

            ContentValues values = new ContentValues();
            values.put("Id", a.getId());
            values.put("CheckInDefinitionId", a.getCheckInDefinitionId());
            values.put("SafetyAlarmType", a.getAlarmType().GetID());
            values.put("ScheduledDate", a.getScheduledDate().getTime());

            // Insert the new row
            db.insert("SafetyTimerAlarm", null, values);
            cursorMax.close();
            db.close();

        }

    }

    /**
     * Deletes by the id that commitSafetyTimerAlarm assigned to the object.
     */
    public void deleteSafetyTimerAlarm(SafetyTimerAlarm a) {
        deleteSafetyTimerAlarm(a.getId());
    }

    /**
     * An id that matches no row deletes nothing and raises no error; the selection is built
     * outside the lock because it is local.
     */
    public void deleteSafetyTimerAlarm(int alarmId) {

        String selection = "Id = ?";
        String[] selectionArgs = {String.valueOf(alarmId)};

        synchronized (DATA_LOCK) {

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("SafetyTimerAlarm", selection, selectionArgs);
            db.close();

        }

    }

    /**
     * Replaces the stored theme. deleteTheme clears the table under the same reentrant lock, and
     * then one row holding the title, four colour strings and the logo bytes is inserted. The log
     * lines sit outside the lock, so they do not extend the time it is held.
     */
    public void commitTheme(Theme t) {
        Log.info("Committing device theme...");
        synchronized (DATA_LOCK) {
            deleteTheme();

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("Title", t.getTitle());
            values.put("PrimaryColor", t.getPrimaryColor());
            values.put("SecondaryColor", t.getSecondaryColor());
            values.put("BackgroundColor", t.getBackgroundColor());
            values.put("TextColor", t.getTextColor());
            values.put("Logo", t.getLogo());

            // Insert the new row
            db.insert("Theme", null, values);
            db.close();
        }
        Log.info("Theme stored.");
    }

    /**
     * Returns the theme stored in the first row or, when none is stored, a fresh Theme with fixed
     * default colours and a null title and logo. Callers therefore always receive a non-null
     * Theme.
     */
    public Theme getTheme() {
        synchronized (DATA_LOCK) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            String[] projection = {
                    "Title",
                    "PrimaryColor",
                    "SecondaryColor",
                    "BackgroundColor",
                    "TextColor",
                    "Logo"
            };
            Cursor cursor = db.query(
                    "Theme",                // The table to query
                    projection,             // The array of columns to return (pass null to get all)
                    null,                   // The columns for the WHERE clause
                    null,                   // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null                    // The sort order
            );
            Theme theme;

            if (cursor.moveToFirst()) {
                // Theme persisted.
                theme = new Theme();
                theme.setTitle(cursor.getString(0));
                theme.setPrimaryColor(cursor.getString(1));
                theme.setSecondaryColor(cursor.getString(2));
                theme.setBackgroundColor(cursor.getString(3));
                theme.setTextColor(cursor.getString(4));
                theme.setLogo(cursor.getBlob(5));
            } else {
                // Theme not persisted.
                theme = new Theme();
                theme.setTitle(null);
                theme.setPrimaryColor("#0C3766");
                theme.setSecondaryColor("#0C3766");
                theme.setBackgroundColor("#FEFEFE");
                theme.setTextColor("#FFFFFF");
                theme.setLogo(null);
            }
            cursor.close();
            db.close();
            return theme;
        }
    }

    /**
     * After this, getTheme falls back to its built-in default colours until commitTheme stores a
     * new row.
     */
    public void deleteTheme() {
        synchronized (DATA_LOCK) {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            db.delete("Theme", null, null);
            db.close();
        }
    }

}

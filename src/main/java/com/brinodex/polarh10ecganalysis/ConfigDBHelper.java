/*
 * Keeps a SQLite table of recorded ECG sessions, each keyed by its session date-time string, with
 * the year and month stored as separate columns for monthly lookups. Creating or upgrading the
 * database also resets two values in the default shared preferences. insertSession updates an
 * existing row with the same date-time or else inserts one, and getSesionesByYearMonth turns an
 * ISO timestamp with an offset into a UTC year and month before querying.
 */
package com.brinodex.polarh10ecganalysis;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ConfigDBHelper extends SQLiteOpenHelper {
    Context context;
    private static final String DATABASE_NAME = "ecganalysis.db";
    private static final String TABLE_SESSIONS = "recordedsessions";
    /**
     * Any change to this number runs onUpgrade, which drops every stored session.
     */
    private static final int DATABASE_VERSION = 13;
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_SESSIONDATETIME = "sessiondatetime";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_MONTH = "month";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_ALIAS = "alias";
    public static final String COLUMN_ALARM = "alarm";
    public static final String COLUMN_HRV = "hrv";
    public static final String COLUMN_PNN50 = "pnn50";
    public static final String COLUMN_EFFORT = "effort";
    public static final String COLUMN_RECOVERY = "recovery";
    public static final String COLUMN_ECTOPICS = "ectopics";

    public static final String TAG_CLASS_NAME = com.brinodex.polarh10ecganalysis.ConfigDBHelper.class.getCanonicalName();

    /**
     * A stored value of another type makes getInt throw; the catch then overwrites the key with 0,
     * and 0 is returned.
     */
    private int getDoneImportFilesToCalendar() {
        int  retValue = 0;
        SharedPreferences prefs = null;

        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                retValue = prefs.getInt("DoneImportFilesToCalendar", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (prefs != null) {
                    prefs.edit().putInt("DoneImportFilesToCalendar", 0).commit();
                }
            }
            catch (Exception ex) {

            }
        }
        return  (retValue);
    }

    private void setDoneImportFilesToCalendar(int pNewValue) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                prefs.edit().putInt("DoneImportFilesToCalendar", pNewValue).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stored as a string, so readers of this preference must read it with getString.
     */
    private void setHistoricShowMode(Integer pMode) {

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                prefs.edit().putString("pref_ecg_app_historicshowmode_version2", pMode.toString()).commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ConfigDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTableSessions = "CREATE TABLE " + TABLE_SESSIONS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_SESSIONDATETIME + " TEXT NOT NULL, " +
                COLUMN_YEAR + " INTEGER, " +
                COLUMN_MONTH + " INTEGER, " +
                COLUMN_FILE + " TEXT NOT NULL, " +
                COLUMN_ALIAS + " TEXT, " +
                COLUMN_ALARM + " INTEGER, " +
                COLUMN_HRV + " INTEGER, " +
                COLUMN_PNN50 + " INTEGER, " +
                COLUMN_EFFORT + " INTEGER, " +
                COLUMN_RECOVERY + " INTEGER, " +
                COLUMN_ECTOPICS + " INTEGER" +
                ");";
        db.execSQL(createTableSessions);

        Log.i(TAG_CLASS_NAME, "*+*+*+*+* reset status Calendar done");
        // Because onUpgrade calls onCreate, an upgrade also clears the import flag and sets the
        // show mode to 1.
        setDoneImportFilesToCalendar(0);

        setHistoricShowMode(1);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SESSIONS);
        onCreate(db);
    }


    /**
     * Returns 0 when no row has that id.
     */
    public int deleteSessionById(int id) {

        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = COLUMN_ID + " = ?";
        String[] whereArgs = { String.valueOf(id) };

        // Eliminar la sesión por ID
        int rowsAffected = db.delete(TABLE_SESSIONS, whereClause, whereArgs);

        return rowsAffected;
    }

    /**
     * Parses an ISO timestamp with milliseconds and an offset, moves it one month later, and
     * formats it in UTC without an offset. It returns an empty string when parsing fails.
     */
    public String ChangeISOZoneTime(String pDateTimeStrDevicetz) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String utcDateTime = "";

        try {
            // Parsear la fecha a objeto Date
            Date date = inputFormat.parse(pDateTimeStrDevicetz);

            // Sumar un mes usando calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, 1); // Sumar un mes

            // Convertir a formato UTC
            outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcDateTime = outputFormat.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return utcDateTime;
    }

    /**
     * Does an exact string match on sessiondatetime, so the same instant written in another format
     * counts as a different session.
     */
    public boolean existeRegistroConFecha(SQLiteDatabase pDatabaseLocal, String pDateTimeStrDeviceUTC) {
        String[] selectionArgs = { pDateTimeStrDeviceUTC };
        String sql = "SELECT 1 FROM recordedsessions WHERE sessiondatetime = ? LIMIT 1";

        Cursor cursor = pDatabaseLocal.rawQuery(sql, selectionArgs);

        boolean retVal = cursor.getCount() > 0;

        cursor.close();

        return retVal;
    }

    /**
     * The caller owns the returned cursor and must close it; the database stays open.
     */
    public Cursor getAllSesiones() {
        String sql = "SELECT * FROM " + TABLE_SESSIONS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Returns null for a null or empty input, an unparsable timestamp or any exception. Otherwise
     * it returns a cursor, newest first, that the caller must close.
     */
    public Cursor getSesionesByYearMonth(String pDateTimeStrDeviceUTC) {
        Cursor cursor = null;
        try {
            if (pDateTimeStrDeviceUTC != null && !pDateTimeStrDeviceUTC.equals("")) {
                SQLiteDatabase db = this.getReadableDatabase();
                String utcDateTime = ChangeISOZoneTime(pDateTimeStrDeviceUTC);

                if (utcDateTime != null && !utcDateTime.equals("")) {

                    String sql = "SELECT id, sessiondatetime, file, alias, alarm, hrv, pnn50, effort, recovery, ectopics FROM recordedsessions WHERE year = ? AND month = ? ORDER BY sessiondatetime DESC";
                    // Characters 0 to 3 of the converted string are the year and characters 5 to 6
                    // are the month, as the output pattern fixes.
                    String[] selectionArgs = {utcDateTime.substring(0, 4), utcDateTime.substring(5, 7)};
                    // Realizar la consulta
                    cursor = db.rawQuery(sql, selectionArgs);
                }
            }
        }catch (Exception ex) {

        }
        return cursor;
    }

    /**
     * Returns the number of rows changed when a session with the same date-time already exists,
     * the new row id after an insert, or -1 for an empty input or any exception.
     */
    public long insertSession(String pDateTimeStrDeviceUTC, String pFile, String pAlias, int pAlarm, int pHRV, int pPnn50, int pEffort, int pRecovery, int pEctopics) {
        long retValue = -1;
        try {
            if (pDateTimeStrDeviceUTC != null && !pDateTimeStrDeviceUTC.equals("")) {
                // The year and month come from fixed positions, so a string shorter than seven
                // characters or with non-digits there throws, and the call returns -1.
                int pYear = Integer.parseInt(pDateTimeStrDeviceUTC.substring(0,4));
                int pMonth = Integer.parseInt(pDateTimeStrDeviceUTC.substring(5,7));
                SQLiteDatabase db = this.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(COLUMN_SESSIONDATETIME, pDateTimeStrDeviceUTC);
                values.put(COLUMN_YEAR, pYear);
                values.put(COLUMN_MONTH, pMonth);
                values.put(COLUMN_FILE, pFile);
                values.put(COLUMN_ALIAS, pAlias);
                values.put(COLUMN_ALARM, pAlarm);
                values.put(COLUMN_HRV, pHRV);
                values.put(COLUMN_PNN50, pPnn50);
                values.put(COLUMN_EFFORT, pEffort);
                values.put(COLUMN_RECOVERY, pRecovery);
                values.put(COLUMN_ECTOPICS, pEctopics);

                // Verificar si existe un registro con la misma sessiondatetime
                if (existeRegistroConFecha(db, pDateTimeStrDeviceUTC)) {
                    // Actualizar el registro existente
                    retValue = db.update(TABLE_SESSIONS, values, "sessiondatetime = ?", new String[]{pDateTimeStrDeviceUTC});
                } else {
                    // Insertar nueva sesión, reemplazando en caso de conflicto
                    retValue = db.insertWithOnConflict(TABLE_SESSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                // The database is closed after every insert, so the next call reopens it.
                db.close();
            }
        }
        catch (Exception ex) {

        }

        return  retValue;
    }

}

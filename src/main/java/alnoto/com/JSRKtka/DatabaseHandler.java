/*
 * Keeps survey points and poles in SQLite and maps rows to objects by reflection. onCreate builds
 * each table from the public fields of Point or Pole, query fills one new object per row from the
 * columns of the same names, and addPole writes a Pole the same way. Rows come back ordered by id.
 * A row counts as uploaded only when its upload column is exactly "TRUE". setUploaded sets that
 * flag, and the unsynced queries and counts match every other row.
 */
package alnoto.com.JSRKtka;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The local survey database: one table of points and one of poles. Each table has a TEXT column
 * for every public field of Point / Pole, named as the field, with id as the row key. The upload
 * column holds "TRUE" once the row is on the server; anything else counts as unsynced.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "streetsurvey.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_POINTS = "points";
    private static final String TABLE_POLES = "poles";
    /**
     * SQLite's IS NOT treats NULL as a value, so rows whose upload is NULL and rows holding
     * "FALSE" both match. A plain upload != 'TRUE' would leave out the NULL rows.
     */
    private static final String UNSYNCED = "upload IS NOT ?";
    private static final String[] TRUE = {"TRUE"};

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTable(TABLE_POINTS, Point.class));
        db.execSQL(createTable(TABLE_POLES, Pole.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only version 1 exists
    }

    /**
     * Every field except id becomes a TEXT column, so values such as lat and lon are stored as
     * text, and id is the integer key that SQLite assigns. The schema is built only here, so a
     * field added later has no column in an existing database, and getColumnIndexOrThrow in query
     * throws for it.
     */
    private static String createTable(String table, Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : type.getFields()) {
            if (!f.getName().equals("id"))
                sql.append(", ").append(f.getName()).append(" TEXT");
        }
        return sql.append(")").toString();
    }

    private <T> List<T> query(String table, String where, String[] args, Class<T> type) {
        List<T> list = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().query(table, null, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                // newInstance needs an accessible no-argument constructor, and that failure or a
                // field-access failure comes out as IllegalStateException. Every public field, id
                // included, is set from its column, and getString turns the integer id into text
                // such as "1".
                T item = type.newInstance();
                for (Field f : type.getFields())
                    f.set(item, cursor.getString(cursor.getColumnIndexOrThrow(f.getName())));
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private void setUploaded(String table, String id) {
        ContentValues values = new ContentValues();
        values.put("upload", "TRUE");
        getWritableDatabase().update(table, values, "id = ?", new String[]{id});
    }

    public List<Point> getAllPoints() {
        return query(TABLE_POINTS, null, null, Point.class);
    }

    public List<Point> getUnsyncPoints() {
        return query(TABLE_POINTS, UNSYNCED, TRUE, Point.class);
    }

    public int getUnsyncPointCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_POINTS, UNSYNCED, TRUE);
    }

    public void updateSyncPoint(String id) {
        setUploaded(TABLE_POINTS, id);
    }

    /**
     * Removes only the point row. Its poles stay until deletePolebyPoint is called with the same
     * id.
     */
    public void deletePoint(String id) {
        getWritableDatabase().delete(TABLE_POINTS, "id = ?", new String[]{id});
    }

    /**
     * Unlike the unsynced queries, this needs an exact "TRUE". It gives false for an id that has
     * no row.
     */
    public boolean getPointUploadStatus(String id) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_POINTS,
                "id = ? AND upload = ?", new String[]{id, "TRUE"}) > 0;
    }

    public List<Pole> getAllPoles() {
        return query(TABLE_POLES, null, null, Pole.class);
    }

    /**
     * pointid is a text column, so the int becomes its decimal string and is compared as text: 1
     * finds the pointid "1".
     */
    public List<Pole> getPolebyPoint(int pointid) {
        return query(TABLE_POLES, "pointid = ?", new String[]{String.valueOf(pointid)}, Pole.class);
    }

    public List<Pole> getUnsyncPoles() {
        return query(TABLE_POLES, UNSYNCED, TRUE, Pole.class);
    }

    public int getUnsyncPoleCount() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_POLES, UNSYNCED, TRUE);
    }

    public void updateSyncPole(String id) {
        setUploaded(TABLE_POLES, id);
    }

    public void deletePole(String id) {
        getWritableDatabase().delete(TABLE_POLES, "id = ?", new String[]{id});
    }

    public void deletePolebyPoint(String pointid) {
        getWritableDatabase().delete(TABLE_POLES, "pointid = ?", new String[]{pointid});
    }

    /**
     * Each public field except id is read and cast to String, so a field of any other type fails
     * the cast. insertOrThrow lets SQLite choose the id and throws SQLException if the insert
     * fails.
     */
    public void addPole(Pole pole) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : Pole.class.getFields()) {
                if (!f.getName().equals("id"))
                    values.put(f.getName(), (String) f.get(pole));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        getWritableDatabase().insertOrThrow(TABLE_POLES, null, values);
    }
}

/*
 * Keeps a local SQLite cache of channels, a table of locks and a history table, all created
 * together in onCreate and all dropped together on any version change. insertChannels replaces the
 * channel rows wholesale after clearing them through deleteChannels. getChannelsList reads them
 * back by choosing a genre, all-channels or favorites query from the genre id. Each list query
 * adds a per-row count from the locks table, so the lock flag returned follows the locks table
 * rather than the stored locked column; insertLock and removeLock keep both in step. Every method
 * fetches the database from the helper itself and no connection is kept in a field.
 */
package tm.dynsite.iptv.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tm.dynsite.iptv.models.Datum;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Info
    public static final String DATABASE_NAME = "dudu.db";

    // Database Version
    public static final int VERSION = 4;

    // Table Names
    public static final String LOCK_TABLE = "locks";
    public static final String HISTORY_TABLE = "history";
    public static final String CHANNEL_TABLE = "channels";
    /**
     * Lock rows pair a record id with a media type; the channel list queries only count rows whose
     * media_type is 1.
     */
    private static final String CREATE_LOCK_TABLE = "create table locks (id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, media_type INTEGER)";
    private static final String CREATE_HISTORY_TABLE = "create table history (id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER, last_sec INTEGER, created_at DATETIME)";
    /**
     * Column order is load-bearing: the list queries read cursor columns by position, with id 0,
     * stalker_id 1, label 3, description 4, favorite 6, number 7, thumbnail 9, cmd 10 and archive
     * 14, so adding or reordering columns here shifts those indices.
     */
    private static final String CREATE_CHANNEL_TABLE = "create table channels (id INTEGER PRIMARY KEY AUTOINCREMENT, stalker_id INTEGER, genre_id INTEGER, label TEXT, description TEXT, locked INTEGER, favorite INTEGER, number INTEGER, rating TEXT, thumbnail TEXT, cmd TEXT, type INTEGER, name TEXT, created_at DATETIME, archive INTEGER)";


    public DatabaseHelper(Context context) {
        // Passing VERSION lets SQLiteOpenHelper compare it with the stored version and call
        // onCreate or onUpgrade on first open.
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LOCK_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
        db.execSQL(CREATE_CHANNEL_TABLE);

    }

    // Called when the database needs to be upgraded; drops all tables and recreates them.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards every lock, history entry and cached channel instead of
        // migrating them, so raising VERSION wipes user data.
        db.execSQL("DROP TABLE IF EXISTS " + LOCK_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CHANNEL_TABLE);
        onCreate(db);
    }


    /**
     * The lock row is only inserted when none exists for this pair, so repeated calls leave a
     * single row. The channel with stalker_id equal to rid is marked locked whatever the media
     * type.
     */
    public void insertLock(int rid, int type) {
        boolean hasLock = hasLock(rid, type);
        if (!hasLock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("record_id", rid);
            contentValues.put("media_type", type);
            db.insert(LOCK_TABLE, null, contentValues);
            ContentValues content = new ContentValues();
            content.put("locked", 1);
            // If no channel has this stalker_id, the update matches zero rows and only the lock
            // row is written.
            db.update(CHANNEL_TABLE, content, "stalker_id = ?", new String[]{rid + ""});
        }
    }

    public boolean hasLock(int rid, int type) {
        SQLiteDatabase db = this.getReadableDatabase();
        // count(*) always yields exactly one row, even when nothing matches, so the cursor read
        // below has a row to read.
        String selectQuery = "SELECT  count(*) as cnt FROM " + LOCK_TABLE + " WHERE " + "record_id=" + rid + " and " + "media_type=" + type;
        Cursor c = db.rawQuery(selectQuery, null); // runs the above query on the db and stores in cursor
        if (c != null)
            c.moveToFirst();
        int count = c.getInt(c.getColumnIndex("cnt"));
        c.close();
        return count > 0;
    }

    //Delete Method
    public void removeLock(int rid, int type) {
        SQLiteDatabase db = this.getWritableDatabase(); // Write to Database
        String[] args = new String[]{rid + "", type + ""};
        // Call the delete.
        db.delete(LOCK_TABLE, "record_id=? and media_type=?", args);
        // Clearing the channel flag mirrors insertLock; it runs even when no lock row was deleted.
        ContentValues content = new ContentValues();
        content.put("locked", 0);
        db.update(CHANNEL_TABLE, content, "stalker_id = ?", new String[]{rid + ""});
    }

    //Delete Channels Method
    public void deleteChannels() {
        // Only channels with stalker_id greater than 0 are removed, so rows whose stalker_id is 0,
        // negative or null survive a refresh.
        SQLiteDatabase db = this.getWritableDatabase(); // Write to Database
        String[] args = new String[]{"0"};
        // Call the delete.
        db.delete(CHANNEL_TABLE, "stalker_id > ?", args);
        // VACUUM rebuilds the file to reclaim the freed space; SQLite refuses it inside an open
        // transaction, which is why insertChannels calls this before starting its own.
        db.execSQL("VACUUM");
    }

    //Insert Channels
    public void insertChannels(List<Datum> list) {
        // Clearing first makes insertChannels a full replace; the later insert loop runs in one
        // transaction, so a failure there rolls back the inserts but not this delete.
        deleteChannels();
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues object is reused for every item; each pass puts all fourteen keys
            // again, so no value leaks from the previous channel.
            ContentValues contentValues = new ContentValues();
            for (Datum data : list) {
                // The display label prefixes the number, e.g. number 5 and label "News" give "5:
                // News", while name keeps the bare label that the list queries search with LIKE.
                contentValues.put("label", data.getNumber() + ": " + data.getLabel());
                contentValues.put("name", data.getLabel());
                contentValues.put("number", data.getNumber());
                contentValues.put("description", data.getDescription());
                contentValues.put("locked", data.getLocked());
                contentValues.put("favorite", data.getFavorite());
                contentValues.put("archive", data.getArchive());
                contentValues.put("stalker_id", data.getId());
                // genre_id and type both take the item's type, so numChannels and the genre query
                // filter on that value.
                contentValues.put("genre_id", data.getType());
                contentValues.put("rating", data.getRating().toString());
                contentValues.put("thumbnail", data.getThumbnail());
                contentValues.put("cmd", data.getCmd());
                contentValues.put("type", data.getType());
                // created_at is stored as text in local time, e.g. "2024-01-31 18:05:09" in that
                // pattern.
                contentValues.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                db.insert(CHANNEL_TABLE, null, contentValues);
            }
            // Without this mark, endTransaction rolls back every insert in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    //Get Number Of Channels
    public int numChannels(int genre_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{String.valueOf(genre_id)};
        // count(*) always returns one row, so the result is 0 rather than an error for an unknown
        // genre.
        String selectQuery = "SELECT  count(*) as cnt FROM " + CHANNEL_TABLE + " where genre_id=?";
        Cursor c = db.rawQuery(selectQuery, args); // runs the above query on the db and stores in cursor
        if (c != null)
            c.moveToFirst();
        int count = c.getInt(c.getColumnIndex("cnt"));
        c.close();
        return count;
    }

    //Get Genre From Number
    public String getNumberToGenre(String num) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{num};
        // If several channels share the number, the genre of whichever row SQLite returns first is
        // used.
        String selectQuery = "SELECT  genre_id FROM " + CHANNEL_TABLE + " where number=?";
        Cursor c = db.rawQuery(selectQuery, args); // runs the above query on the db and stores in cursor
        if (c != null)
            c.moveToFirst();
        int count = c.getCount();

        // Returns null when no channel has that number; the genre id comes back as text.
        String genre = (count > 0) ? c.getString(0) : null;
        c.close();
        return genre;
    }

    //Get Channels List
    public ArrayList<Datum> getChannelsList(String genre_id, String order, String keywords) {
        // Dispatch by the numeric genre id: any positive value such as "7" filters by genre,
        // exactly "-1" lists all channels, and everything else ("0", "-2") lists favorites. A
        // non-numeric id throws NumberFormatException.
        return (Integer.parseInt(genre_id) > 0) ? getChannelsByGenre(genre_id, order, keywords) : (Integer.parseInt(genre_id) == -1) ? getAllChannels(order, keywords) : getFavoriteChannels(order, keywords);
    }

    //Query Favorite Channels
    public ArrayList<Datum> getFavoriteChannels(String order, String keywords) {
        ArrayList<Datum> channelList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{keywords};
        // keywords is bound as a LIKE pattern, so callers must supply their own % wildcards for
        // substring search. order is pasted verbatim after ORDER BY and must be a valid SQL
        // ordering expression. has_lock lands at column 15, after the fifteen channel columns.
        String selectQuery = "SELECT  *, (SELECT  count(*) as cnt FROM " + LOCK_TABLE + " " + "WHERE " + "record_id=stalker_id and media_type=1" + ") AS has_lock FROM " + CHANNEL_TABLE + " where favorite='1' and name like ? " + " ORDER BY " + order;
        Cursor c = db.rawQuery(selectQuery, args); // runs the above query on the db and stores in cursor

        while (c.moveToNext()) {
            // Column 15 is the has_lock subquery count, e.g. two matching lock rows give 2, which
            // setLocked folds to 1.
            int lock = c.getInt(15);
            Datum data = new Datum();
            data.setId(c.getString(1));
            data.setLabel(c.getString(3));
            data.setDescription(c.getString(4));
            // The stored locked column (index 5) is ignored; the flag comes only from the locks
            // table.
            data.setLocked(lock > 0 ? 1 : 0);
            data.setFavorite(c.getInt(6));
            data.setArchive(c.getInt(14));
            data.setNumber(c.getInt(7));
            // Every row is reported as type 1, matching the media_type=1 filter in the lock
            // subquery.
            data.setType(1);
            data.setThumbnail(c.getString(9));
            data.setCmd(c.getString(10));
            channelList.add(data);
        }
        // Closing here releases the cursor once all rows have been copied into Datum objects.
        if (c != null && !c.isClosed()) {
            c.close();
        }
        return channelList;
    }

    //Query Channels by Stalker genre Id
    private ArrayList<Datum> getChannelsByGenre(String genre_id, String order, String keywords) {
        ArrayList<Datum> channelList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{genre_id, keywords};
        // Argument order must match the placeholders: genre_id binds first, then keywords.
        String selectQuery = "SELECT  *, (SELECT  count(*) as cnt FROM " + LOCK_TABLE + " " + "WHERE " + "record_id=stalker_id and media_type=1" + ") AS has_lock FROM " + CHANNEL_TABLE + " where genre_id=? and name like ? " + " ORDER BY " + order;
        Cursor c = db.rawQuery(selectQuery, args); // runs the above query on the db and stores in cursor

        while (c.moveToNext()) {
            int lock = c.getInt(15);
            Datum data = new Datum();
            data.setId(c.getString(1));
            data.setLabel(c.getString(3));
            data.setDescription(c.getString(4));
            data.setLocked(lock > 0 ? 1 : 0);
            data.setFavorite(c.getInt(6));
            data.setArchive(c.getInt(14));
            data.setNumber(c.getInt(7));
            data.setType(1);
            data.setThumbnail(c.getString(9));
            data.setCmd(c.getString(10));
            channelList.add(data);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return channelList;
    }

    //Get All Channels without Genre Id
    private ArrayList<Datum> getAllChannels(String order, String keywords) {
        ArrayList<Datum> channelList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{keywords};
        // Same mapping as the other list queries, without a genre or favorite filter.
        String selectQuery = "SELECT  *, (SELECT  count(*) as cnt FROM " + LOCK_TABLE + " " + "WHERE " + "record_id=stalker_id and media_type=1" + ") AS has_lock FROM " + CHANNEL_TABLE + " where name like ? " + " ORDER BY " + order;
        Cursor c = db.rawQuery(selectQuery, args); // runs the above query on the db and stores in cursor

        while (c.moveToNext()) {
            int lock = c.getInt(15);
            Datum data = new Datum();
            data.setId(c.getString(1));
            data.setLabel(c.getString(3));
            data.setDescription(c.getString(4));
            data.setLocked(lock > 0 ? 1 : 0);
            data.setFavorite(c.getInt(6));
            data.setArchive(c.getInt(14));
            data.setNumber(c.getInt(7));
            data.setType(1);
            data.setThumbnail(c.getString(9));
            data.setCmd(c.getString(10));
            channelList.add(data);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return channelList;
    }


    /**
     * val is stored as given; the favorites query only matches rows whose value compares equal to
     * '1'. Always returns true, even when no channel has that stalker_id.
     */
    public boolean setFavorite(String id, String val) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("favorite", val);
        db.update(CHANNEL_TABLE, contentValues, "stalker_id = ?", new String[]{id});
        return true;
    }


}

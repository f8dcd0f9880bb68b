/*
 * Keeps one shared DAO over a SQLiteOpenHelper for the history table. It stores posts converted
 * from HtmlVo, or ready HistoryVo rows, and reads them back by post link, media link or page,
 * newest first. Each add stamps a date later than the current time, the table's largest date and
 * the last date it handed out, and delete uses that date as the row key. The helper is bound to
 * the application context and rebuilt when a different one arrives; every method that opens the
 * database is synchronized on the instance.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralavia.videodownloaderforinstagram.vo.HistoryVo;
import com.dralavia.videodownloaderforinstagram.vo.HtmlVo;
import com.dralavia.videodownloaderforinstagram.vo.Note;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of posts and media links, in the SQLite database "history.db". A row's date is
 * unique (each new row gets a later one), so it identifies the row.
 */
public class HistoryDao {
    private static HistoryDao instance;
    private DbHelper helper;
    private Context helperContext;
    /**
     * The last date given out, in milliseconds. It is reset with the helper, so the next add
     * derives it again from MAX(date).
     */
    private long lastDate;

    private HistoryDao() {
    }

    public static synchronized HistoryDao getInstance() {
        if (instance == null) {
            instance = new HistoryDao();
        }
        return instance;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Version 1; onCreate runs only when the database file does not yet exist.
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, img_url TEXT,"
                    + " video_url TEXT, title TEXT, hash_tags TEXT, res_link TEXT, type INTEGER, notes TEXT, date INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** The database of this application (opened again when the application changes). */
    private synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity, so another application context opens a new helper on
        // that context's database.
        if (helper == null || helperContext != app) {
            helper = new DbHelper(app);
            helperContext = app;
            lastDate = 0;
        }
        return helper.getWritableDatabase();
    }

    /** Stores a post with its items; the new row's date is returned inside the HistoryVo. */
    public HistoryVo add(Context context, HtmlVo htmlVo) {
        HistoryVo vo = new HistoryVo();
        vo.setUrl(htmlVo.url);
        vo.setImgUrl(htmlVo.imageUrl);
        vo.setVideoUrl(htmlVo.videoUrl);
        vo.setTitle(htmlVo.title);
        vo.setHashTags(htmlVo.hashTag);
        vo.setResLink(htmlVo.resLink);
        vo.setType(htmlVo.getType());
        vo.setNotes(notesToJson(htmlVo.noteArray));
        return add(context, vo);
    }

    /** Stores a row as given (media links: type 2 or 4, url and video_url = the link), dated now. */
    public synchronized HistoryVo add(Context context, HistoryVo vo) {
        SQLiteDatabase db = db(context);
        long maxDate = 0;
        try (Cursor c = db.rawQuery("SELECT MAX(date) FROM history", null)) {
            if (c.moveToFirst()) {
                maxDate = c.getLong(0);
            }
        }
        // Example: now is 1000 and the table's largest date is 1000, so the date becomes max(1000,
        // 1001) = 1001. A second add in the same millisecond gets 1002, and a clock set back still
        // yields a later date.
        lastDate = Math.max(System.currentTimeMillis(), Math.max(lastDate, maxDate) + 1);
        vo.setDate(lastDate);
        ContentValues values = new ContentValues();
        values.put("url", vo.getUrl());
        values.put("img_url", vo.getImgUrl());
        values.put("video_url", vo.getVideoUrl());
        values.put("title", vo.getTitle());
        values.put("hash_tags", vo.getHashTags());
        values.put("res_link", vo.getResLink());
        values.put("type", vo.getType());
        // A null notes value is stored as "", matching what notesToJson returns for no items.
        values.put("notes", vo.getNotes() == null ? "" : vo.getNotes());
        values.put("date", vo.getDate());
        db.insert("history", null, values);
        return vo;
    }

    public boolean contains(Context context, String url) {
        // Runs the full findByUrl query just to test whether any row exists; a null url answers
        // false.
        return url != null && !findByUrl(context, url).isEmpty();
    }

    /** The rows of this post link, newest first. */
    public List<HistoryVo> findByUrl(Context context, String url) {
        if (url == null) {
            return new ArrayList<>();
        }
        // The link is bound as a ? argument, so it is never spliced into the SQL text.
        return query(context, "SELECT * FROM history WHERE url = ? ORDER BY date DESC", url);
    }

    /** The newest row whose video_url is this link, or null. */
    public HistoryVo findByDownloadLink(Context context, String link) {
        if (link == null) {
            return null;
        }
        List<HistoryVo> list = query(context, "SELECT * FROM history WHERE video_url = ? ORDER BY date DESC LIMIT 1", link);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Page index (from 0) of pageSize rows, newest first. */
    public List<HistoryVo> queryPage(Context context, int pageSize, int index) {
        // Example: pageSize 20 and index 2 give OFFSET 40, which is rows 41 to 60 of the
        // newest-first order.
        return query(context, "SELECT * FROM history ORDER BY date DESC LIMIT ? OFFSET ?",
                String.valueOf(pageSize), String.valueOf(index * pageSize));
    }

    /** Deletes the row of this date. */
    public synchronized void delete(Context context, long date) {
        // Removes every row carrying this date; rows stored through add each have their own date.
        db(context).delete("history", "date = ?", new String[]{String.valueOf(date)});
    }

    /**
     * Synchronized with add and delete, so a read never runs alongside a write from this DAO. The
     * try-with-resources closes the cursor even when a row fails to convert.
     */
    private synchronized List<HistoryVo> query(Context context, String sql, String... args) {
        List<HistoryVo> list = new ArrayList<>();
        try (Cursor c = db(context).rawQuery(sql, args)) {
            while (c.moveToNext()) {
                list.add(toHistoryVo(c));
            }
        }
        return list;
    }

    private static HistoryVo toHistoryVo(Cursor c) {
        HistoryVo vo = new HistoryVo();
        // Columns are looked up by name, so the column order of SELECT * does not matter; a
        // missing column throws.
        vo.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
        vo.setImgUrl(c.getString(c.getColumnIndexOrThrow("img_url")));
        vo.setVideoUrl(c.getString(c.getColumnIndexOrThrow("video_url")));
        vo.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        vo.setHashTags(c.getString(c.getColumnIndexOrThrow("hash_tags")));
        vo.setResLink(c.getString(c.getColumnIndexOrThrow("res_link")));
        vo.setType(c.getInt(c.getColumnIndexOrThrow("type")));
        String notes = c.getString(c.getColumnIndexOrThrow("notes"));
        // A NULL notes column becomes "", the same value that empty item lists are stored as.
        vo.setNotes(notes == null ? "" : notes);
        vo.setDate(c.getLong(c.getColumnIndexOrThrow("date")));
        return vo;
    }

    /** [{"imageUrl":..,"videoUrl":..,"video":true}], or "" when there are no items. */
    private static String notesToJson(List<Note> notes) {
        // Both null and empty lists give "", so readers test for one empty value only.
        if (notes == null || notes.isEmpty()) {
            return "";
        }
        JSONArray array = new JSONArray();
        try {
            for (Note note : notes) {
                JSONObject object = new JSONObject();
                // Null links are written as "", so every object carries both keys.
                object.put("imageUrl", note.imageUrl == null ? "" : note.imageUrl);
                object.put("videoUrl", note.videoUrl == null ? "" : note.videoUrl);
                object.put("video", note.video);
                array.put(object);
            }
        } catch (JSONException e) {
            // put never fails for strings and booleans
        }
        return array.toString();
    }
}

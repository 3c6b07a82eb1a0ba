/*
 * Part of the host stand-ins: a ContentProvider over one in-memory SQLite table, serving a table
 * path and its rows by id. The media store and address book stand-ins are built on it.
 */
package hoststub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Keeps one table in an in-memory SQLite database behind a ContentProvider: onCreate registers the
 * table path and its "/#" row path and creates the table, so it must run before any other call.
 * Query, update and delete add the row's id to the selection, while insert never matches the URI
 * and first passes a copy of the values through toRow.
 */
abstract class TableProvider extends ContentProvider {
    private static final int TABLE = 1;
    private static final int ROW = 2;
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final String authority;
    private final String path;
    private final String table;
    private final String columns;
    private SQLiteDatabase db;

    TableProvider(String authority, String path, String table, String columns) {
        this.authority = authority;
        this.path = path;
        this.table = table;
        this.columns = columns;
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(authority, path, TABLE);
        matcher.addURI(authority, path + "/#", ROW);
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns + ")");
        return true;
    }

    private String where(Uri uri, String selection) {
        boolean empty = selection == null || selection.isEmpty();
        if (matcher.match(uri) == ROW) {
            String byId = "_id = " + ContentUris.parseId(uri);
            return empty ? byId : "(" + selection + ") AND " + byId;
        }
        if (matcher.match(uri) != TABLE) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return empty ? null : selection;
    }

    /** The row as it is stored; a subclass fills derived columns. */
    ContentValues toRow(ContentValues values) {
        return values;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table, null, toRow(new ContentValues(values)));
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table, values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return (matcher.match(uri) == ROW ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table;
    }
}

/*
 * Keeps an in-memory list of strings for the life of the process: insert appends the "testitem"
 * value, query returns every stored value in insert order as a one-column cursor, and delete
 * empties the list. No method looks at the URI, projection, selection or sort order. Nothing is
 * persisted, so the list starts empty after each process start.
 */
package com.teltario.atd.smmitest.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the test item names that StartByOthers inserts, one row each in the column "testitem",
 * so that the calling program can read them back with a query.
 */
public class TestItemProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.atd.smmitest.provider/testitem");
    private final List<String> testItems = new ArrayList<String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"testitem"});
        for (String s : testItems) {
            cursor.addRow(new Object[] {s});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // A missing "testitem" key appends null, which query then returns as a null row.
        testItems.add(values.getAsString("testitem"));
        // The returned URI ends in the zero-based position of the new row: the first insert gives
        // .../testitem/0, the second .../testitem/1.
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(testItems.size() - 1));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns how many rows were removed, which is always every row, because the selection is
        // ignored.
        int count = testItems.size();
        testItems.clear();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Keeps recognition results in one SQLite table named current, with one row per recognized audio
 * segment, so a session survives restarts. insertItem adds a row and stores the generated id in
 * the item. updateItem rewrites a row by that id, loadItems reads all rows back in table order,
 * and clearItems empties the table. The table is created on first open, and version 1 has no
 * upgrade steps.
 */
package com.dortenia.avtools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AsrDBOpenHelper extends SQLiteOpenHelper {

    //store current session in database
    public final String tableName = "current";
    public final String idColumn = "ID"; //primary key
    public final String filenameColumn = "FILENAME"; //the source file path of the extracted audio
    public final String startColumn = "START"; //start time of the audio segment
    public final String endColumn = "END";  //length of the audio segment
    public final String textColumn = "TEXT"; //result of the ASR recognized text of this segment
    public final String otherColumn = "OTHER"; //other text, reserved

    public AsrDBOpenHelper(Context context) {
        super(context, "asr", null, 1);
    }

    /**
     * Appends every row to itemList and gives each an index counted from 0 in row order. Columns
     * are read by position, so this depends on the column order in onCreate; OTHER is not read.
     * Returns the list size after appending, which also counts any items already in the list, but
     * returns 0 when the table is empty even if the list is not.
     */
    public int loadItems(ArrayList<AsrResultItem> itemList) {
        AsrResultItem item;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            return 0;
        }
        cursor.moveToFirst();

        int dbIndex = 0;
        do {
            item = new AsrResultItem();
            item.setIndex(dbIndex);
            dbIndex++;
            item.setId(cursor.getInt(0));
            item.setFilename(cursor.getString(1));
            item.setStart(cursor.getInt(2));
            item.setEnd(cursor.getInt(3));
            item.setText(cursor.getString(4));
            itemList.add(item);
        } while (cursor.moveToNext());
        cursor.close();

        return itemList.size();
    }

    public void clearItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where-clause deletes every row, and AUTOINCREMENT keeps old ids from being handed
        // out again.
        db.delete(tableName, null, null);
        db.close();
    }

    public void insertItem(AsrResultItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(filenameColumn, item.filename);
        values.put(startColumn, item.start);
        values.put(endColumn, item.end);
        values.put(textColumn, item.text);
        values.put(otherColumn, "");
        // ID is left out so that AUTOINCREMENT assigns it; the item keeps it for updateItem.
        item.setId((int) db.insert(tableName, null, values));
        db.close();
    }

    /**
     * Changes only START, END and TEXT of the row whose ID equals item.id, and returns the number
     * of rows changed, which is 0 when no row matches.
     */
    public int updateItem(AsrResultItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(startColumn, item.start);
        values.put(endColumn, item.end);
        values.put(textColumn, item.text);

        return db.update(tableName, values, idColumn + "=?", new String[]{String.valueOf(item.id)});
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE IF NOT EXISTS " + tableName +
                "(" +
                idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                filenameColumn + " TEXT, " +
                startColumn + " INTEGER, " +
                endColumn + " INTEGER," +
                textColumn + " TEXT," +
                otherColumn + " TEXT" +
                ");";
        db.execSQL(createTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}

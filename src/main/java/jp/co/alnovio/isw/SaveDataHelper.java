/*
 * SQLite helper for database "isw", version 1, with two progress tables. passed holds chapter,
 * label and a page count; selected holds chapter, label and a choice number. insertRecord writes
 * one row through AdvRun.dbHelper, opening and closing a writable database on each call. hasRecord
 * queries the separate static database field, which must already hold an open database.
 */
package jp.co.alnovio.isw;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// ゲームの進行記録を扱うsqliteヘルパー
// 通過したページと選んだ選択肢を記録する

public final class SaveDataHelper extends SQLiteOpenHelper {
	
	
	public SaveDataHelper(final Context context) {
		super(context, "isw", null, 1);
		
	}
	
	private long lastInsertId;
	
    public final void onCreate(final SQLiteDatabase dbx) {
    	
    	lastInsertId = 0L;
    	
        // "if not exists" lets onCreate run on a file that already has the tables without failing.
        dbx.execSQL(
        		"create table if not exists passed( _id integer primary key autoincrement, chapter integer, label integer, pages integer )"
                );

        dbx.execSQL(
        		"create table if not exists selected( _id integer primary key autoincrement, chapter integer, label integer, selnum integer )"
                );
        
        
    }
    
    public final static void insertRecord(final String table, int chapter, int label, int parm) {
    	
    	
		final SQLiteDatabase db = AdvRun.dbHelper.getWritableDatabase();
		
    	final ContentValues map = new ContentValues();
    	map.put("chapter", chapter);
    	map.put("label", label);

    	// A table value matching neither branch inserts nothing, but the database is still closed.
    	if ( table == "passed" ) {
    		map.put("pages", parm);
    		db.insert("passed", "", map);
    		
    	} else if ( table == "selected" ) {
    		map.put("selnum", parm);
    		db.insert("selected", "", map);
    	}


		db.close();
    	
	}
	
	
	public static SQLiteDatabase database;
	
	public final static boolean hasRecord(final String table, final int chapter, final int label, final int parm) {
		
		String sql = null;
		
		if ( table == "passed" ) {
			// For passed, a row matches when its page count is at least parm: a stored 10 answers
			// true for parm 7 and false for 11.
			sql = "select * from passed " + "where ( chapter = " + chapter + " and " + "label = " + label + " and " + "pages >= " + parm + ");";
			
		} else if ( table == "selected" ) {
			sql = "select * from selected " + "where ( chapter = " + chapter + " and " + "label = " + label + " and " + "selnum = " + parm + ");";
			
		}
		
		
		
		
		final Cursor cursor = database.rawQuery(sql, null);

		cursor.moveToFirst();
		
		// Only the row count is used; the result is true when at least one row matched.
		int j = cursor.getCount();
		
		cursor.close();
		

		return j != 0;
	}
	

    public final void onUpgrade(SQLiteDatabase dbx, int oldVersion, int newVersion) {
    }
    
}

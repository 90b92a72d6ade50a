/*
 * Stores byte arrays under integer ids in a one-table key-value store named Property. defineTable
 * adds its schema to the list a helper creates on first open; getValue and setValue read and write
 * single entries by id.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;

import java.util.List;

public class PropertyAccess {
	public static void clearProperties( SQLiteDatabase db ) throws SQLException {
		db.execSQL( "DELETE FROM Property" );
	}
	
	/**
	 * Returns null both when no row has the id and when the stored value is null; setValue relies
	 * on that to choose between insert and update.
	 */
	public static byte[] getValue( SQLiteDatabase db, int propertyId ) throws Exception {
		Cursor curRow=db.rawQuery( "SELECT value FROM Property WHERE propertyId = ?", new String[]{ String.valueOf( propertyId ) } );
		try {
			if( !curRow.moveToFirst() ) {
				return null;
			}
			return curRow.getBlob( 0 );
		} finally {
			curRow.close();
		}
	}

	public static void defineTable(List<ImportEntry> tables){
		// propertyId is the primary key, so each id holds at most one value.
		tables.add( new ImportEntry( "Property", "CREATE TABLE IF NOT EXISTS Property (propertyId INTEGER PRIMARY KEY, value BLOB)" ) );
	}
	
	public static void setValue( SQLiteDatabase db, int propertyId, byte[]value ) throws Exception {
		
		// Inserts a row when getValue returns null, replacing any row that holds a null value;
		// otherwise it overwrites the value of the existing row.
		if( getValue(db,propertyId)==null ) {
			ContentValues vals=new ContentValues();
			try {
				vals.put( "propertyId", propertyId );
				vals.put( "value", value );
				db.insertWithOnConflict( "Property", null, vals, SQLiteDatabase.CONFLICT_REPLACE );
			} finally {
				vals.clear();
			}
		} else {
			ContentValues vals=new ContentValues();
			try {
				vals.put( "value", value );
				String idString=String.valueOf( propertyId );
				db.update( "Property", vals, "propertyId = ?", new String[]{ idString } );
			} finally {
				vals.clear();
			}
		}
	}
}

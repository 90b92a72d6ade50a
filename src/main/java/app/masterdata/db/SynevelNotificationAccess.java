/*
 * Keeps one notification row per synevel UID in the SynevelNotification table, with its flags
 * stored as integers. Rows are inserted from an ExtendedRecord and read back as Settings2 objects
 * by readNotification, using fixed column positions. They can be counted or tested by flag, and
 * changed one flag at a time. Deleting a single notification also empties the list of registered
 * ids held by PushListenerService.
 */
package app.masterdata.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.db.ImportEntry;
import app.synevel.ExtendedRecord;
import app.wire.Settings2;

import com.zenlaro.client.android.push.PushListenerService;

import java.util.ArrayList;
import java.util.List;

public class SynevelNotificationAccess {
	public static int countNotifications( SQLiteDatabase db, boolean isDelete, boolean valid ) {
		// Booleans are bound as "1" or "0" to match the stored flags; e.g. isDelete true and valid
		// false counts rows with 1 and 0.
		Cursor cur=db.rawQuery( "SELECT COUNT(*) FROM SynevelNotification WHERE isDeleteNotification=? AND isValid=?", 
				new String[]{String.valueOf( isDelete ? 1 : 0 ), String.valueOf( valid ? 1 : 0 )} );
		try {
			if( !cur.moveToNext() ) {
				return 0;
			}
			return cur.getInt( 0 );
		} finally {
			cur.close();
		}
	}
	
	public static void deleteNotification( SQLiteDatabase db, int synevelUID ) throws Exception {
		db.delete( "SynevelNotification", "synevelUID = ?", new String[]{ String.valueOf( synevelUID ) } );
		// The whole shared list is cleared whichever UID was deleted; a null list is left alone.
		ArrayList<Integer> ids=PushListenerService.registeredIds;
		if( ids != null ) {
			ids.clear();
		}
	}
	
	public static void deleteAllNotifications( SQLiteDatabase db ) throws SQLException {
		db.execSQL( "DELETE FROM SynevelNotification" );
	}
	
	public static Settings2 getNotification( SQLiteDatabase db, int synevelUID ) throws Exception {
		Cursor curRow=db.rawQuery( "SELECT * FROM SynevelNotification WHERE synevelUID = ?", 
				new String[]{String.valueOf( synevelUID )} );
		try {
			if( !curRow.moveToFirst() ) {
				return null;
			}
			return readNotification(curRow);
		} finally {
			curRow.close();
		}
	}
	
	/**
	 * Inserts the notification if none is stored yet for its synevel UID.
	 */
	public static void insertNotification( SQLiteDatabase db, ExtendedRecord record ) throws Exception {
		// An existing row for the UID is kept unchanged, and the new record is then ignored.
		if( getNotification( db, record.getMuid() ) == null ) {
			ContentValues values=new ContentValues();
			try {
				values.put( "synevelUID", record.getMuid() );
				// Columns take their values from getters with other names: getVersion fills
				// syncPrio, getCompressed isDeleteNotification, getDeleted useRingtone and
				// getModified isForNotificationCenter. isValid starts true, stored as 1.
				values.put( "syncPrio", record.getVersion() );
				values.put( "isDeleteNotification", record.getCompressed() );
				values.put( "isValid", true );
				values.put( "useRingtone", record.getDeleted());
				values.put( "isForNotificationCenter", record.getModified() );
				values.put( "compressedData", record.getData() );
				
				db.insertOrThrow( "SynevelNotification", null, values );
			} finally {
				values.clear();
			}
		}	
	}
	
	/**
	 * returns the valid status of a synevel's non-delete notification
	 */
	public static boolean isValid( SQLiteDatabase db, int synevelUID ) throws Exception {
		// Only a row with isDeleteNotification 0 counts, and only a stored 1 reads as valid; no
		// such row gives false.
		Cursor c=db.rawQuery( "SELECT isValid FROM SynevelNotification WHERE synevelUID=? AND isDeleteNotification=?", 
				new String[]{String.valueOf( synevelUID ), String.valueOf( 0 )} );
		
		try {
			if( !c.moveToNext() ) {
				return false;
			}
			return c.getInt( 0 )==1;
		} finally {
			c.close();
		}
	}
	
	/**
	 * get all records, delete notifications first
	 */
	public static ExtendedRecord[] getAllNotifications( SQLiteDatabase db ) throws Exception {
		// DESC puts rows flagged 1 before rows flagged 0, and the order within each group is not
		// set. An empty table gives an empty array.
		String sql = "SELECT * FROM SynevelNotification ORDER BY isDeleteNotification DESC";
		
		Cursor c=db.rawQuery( sql, new String[0] );
		
		List filteredStocks=new ArrayList();
		try {
			while( c.moveToNext() ) {
				filteredStocks.add( readNotification(c) );
			}
			return (ExtendedRecord[])filteredStocks.toArray( new ExtendedRecord[0] );
		} finally {
			c.close();
		}
	}
	
	/** 
	 * reads a notification from the current cursor row
	 * @param curRow set the cursor to the desired row before calling this method 
	 */
	private static Settings2 readNotification( Cursor curRow ) throws Exception{
		// Column positions follow the order in defineTable: 0 synevelUID through 6 compressedData.
		// Any nonzero flag value reads as true.
		int synevelUID =curRow.getInt(0);
		// syncPrio is narrowed to a byte, so values beyond its range lose their high bits, e.g.
		// 300 reads as 44.
		byte syncPrio=(byte)curRow.getShort(1);
		boolean isDelete = curRow.getShort(2)!=0;
		boolean isValid = curRow.getShort(3)!=0;
		boolean useRingtone = curRow.getShort(4)!=0;
		boolean isForNotificationCenter = curRow.getShort(5)!=0;
		
		byte[] compressedData = curRow.getBlob(6);
		return new Settings2( synevelUID, syncPrio, isDelete, isValid, useRingtone, isForNotificationCenter, compressedData );
	}
	
	
	public static void defineTable( List<ImportEntry> tables ) {
		// Column order here fixes the positions readNotification reads by index.
		tables.add( new ImportEntry( "SynevelNotification","CREATE TABLE IF NOT EXISTS " +
					"SynevelNotification " +
					"(synevelUID INTEGER PRIMARY KEY, syncPrio INTEGER, "+
					" isDeleteNotification INTEGER, "+
					"isValid INTEGER, useRingtone INTEGER, isForNotificationCenter INTEGER, " +
					"compressedData BLOB)" ) );
	}
	
	/**
	 * sets the delete flag of a notification
	 */
	public static void setDeleteFlag( SQLiteDatabase db, int synevelUID, boolean isDelete ) {
		ContentValues values=new ContentValues();
		try {
			// ContentValues stores the boolean as 1 or 0; with no row for the UID nothing changes.
			values.put( "isDeleteNotification", isDelete );
			String whereID=String.valueOf( synevelUID );
			db.update( "SynevelNotification", values, "synevelUID=?", new String[]{ whereID } );
		} finally {
			values.clear();
		}
	}
	
	/**
	 * sets the valid flag of a notification
	 * 
	 * @param db database
	 * @param synevelUID uid
	 * @param isValid valid flag to be set
	 */
	public static void setValidFlag( SQLiteDatabase db, int synevelUID, boolean isValid) {
		ContentValues values=new ContentValues();
		try {
			// Written the same way as the delete flag, so isValid and countNotifications see 1 for
			// true.
			values.put( "isValid", isValid);
			String whereID=String.valueOf( synevelUID );
			db.update( "SynevelNotification", values, "synevelUID=?", new String[]{ whereID } );
			
		} finally {
			values.clear();
		}
	}
}

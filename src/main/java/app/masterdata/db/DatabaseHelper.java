/*
 * Opens a SQLite database whose file name is a base name plus a suffix, through an
 * AssetDatabaseContext wrapper around the given context. When the database is first created, it
 * runs each supplied entry's creation statement and its extra statements. Version changes in
 * either direction leave the file untouched. backup and restore copy the database file to or from
 * a given path, finding its location the same way, and restore then opens the database for
 * writing.
 */
package app.masterdata.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.db.AssetDatabaseContext;
import app.db.ImportEntry;
import app.storage2.FileUtils;

import java.io.File;
import java.util.List;

/**
 * a SQLite helper
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	private final String tag=DatabaseHelper.class.getSimpleName();
	/**
	 * Joined after prefix to form the file name, e.g. "data_V16" + "MN" gives "data_V16MN".
	 */
	private final String suffix;
	/**
	 * Entries run in list order by onCreate, which runs only when the database is new.
	 */
	private final List<ImportEntry> tables;
	private final String prefix;
	
		
	public DatabaseHelper( Context context, String dbName, String suffix, List<ImportEntry> tableNames, int version ) {
		super( new AssetDatabaseContext( context ), dbName + suffix, null, version );
		this.suffix=suffix;
		this.tables=tableNames;
		this.prefix = dbName;
	}
	
	
	public void backup( Context context, String backupPath ) throws Exception {
		// Finds the path through the same wrapper type the constructor hands to the superclass, so
		// it points at the file this helper opens; missing parent folders of the target are
		// created first.
		File inputDbFile=new AssetDatabaseContext( context ).getDatabasePath( prefix + suffix );
		File retFile=new File( backupPath );
		retFile.getParentFile().mkdirs();
		FileUtils.copyFile( inputDbFile, retFile );
		Log.i( this.tag, "Database backup successful: " + retFile );
	}
	
	
	public SQLiteDatabase restore( Context context, String backupPath ) throws Exception {
		File retFile=new AssetDatabaseContext( context ).getDatabasePath( prefix + suffix );
		File inputDbFile=new File( backupPath );
		retFile.getParentFile().mkdirs();
		// The backup replaces the file at the database path before getWritableDatabase opens it.
		FileUtils.copyFile( inputDbFile, retFile );
		Log.i( this.tag, "Database restore successful: " + inputDbFile );

		return getWritableDatabase();
	}
	
	
	/**
	 * Write-ahead logging is turned off for this database.
	 */
	@Override
	public void onConfigure( SQLiteDatabase db ) {
		try {
			db.disableWriteAheadLogging();
		}
		catch (Exception e){ e.printStackTrace(); }
		super.onConfigure( db );
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		// Each entry's getPath value is run as one SQL statement, then each string from getFiles;
		// a null list skips that step.
		for(ImportEntry table:tables) {
			new StringBuilder().append( "OnCreate() createTable:" ).append( table.getName() );
			db.execSQL( table.getPath() );
			List<String> indices = table.getFiles();
			if(indices!=null) {
				for(String index : indices) {
					db.execSQL(index);
				}
			}
		}
	}
	

	/**
	 * Left empty, so a version change leaves existing tables as they are. SynevelDatabaseHelper
	 * puts the version in the file name, so a new version opens a new file and onCreate runs.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}
	
	
	/**
	 * Left empty so that opening a file whose stored version is higher than the requested one does
	 * not fail, which the default SQLiteOpenHelper behaviour would do.
	 */
	@Override
	public void onDowngrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}	
	
}

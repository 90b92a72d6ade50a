package app.masterdata.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps a single shared database connection in static mode and counts its users,
 * so that multiple activities can access the same database concurrently without
 * getting problems with multiple opened connections.
 */
public class DatabaseManager {

    private int openCount;
    private static DatabaseHelper helper;
    private SQLiteDatabase database;
    private static DatabaseManager instance;

    public static synchronized DatabaseManager getInstance( SynevelDatabaseHelper synevelDatabaseHelper ){
    	// The helper is taken only on the first call; helpers passed in later calls are ignored.
    	if(DatabaseManager.instance==null){
    		DatabaseManager.instance=new DatabaseManager();
            helper = synevelDatabaseHelper;
    	}
        return DatabaseManager.instance;
    }
    
    /*
     * make sure, at the end of your activity to close the database
     */
    public synchronized void release() {
    	openCount--;
        if(openCount == 0) {
        	database.close(); 
        }
    }
    
    /*
     *  make sure, at the beginning of your activity to open the database
     */
    public synchronized SQLiteDatabase acquire() {
    	// The connection opens on the first acquire and closes when releases bring the count back
    	// to zero, so every acquire needs exactly one release.
    	openCount++;
        if(openCount == 1){
            database = helper.getWritableDatabase();
        }
        return database;
    }
    
}

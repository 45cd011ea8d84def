package com.braravel.ambameter.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * <h1>DatabaseHelper</h1>
 * This class provides the method to handle database.
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private String lastQuery;
	
	public DatabaseHelper(Context context) {
		
		// Schema version 1; raising it runs onUpgrade, which drops every table along with its
		// queued rows.
		super(context, "TaxiMeter", null, 1);
		
	}
	
	/**** Method to close the data base.
	 * 
	 */
  public void closeDatabase(){
  	
    SQLiteDatabase db = getReadableDatabase();
    if(db.isOpen() | db!=null){
		db.close();
  	}
  	return;
  }
  
  
	/**** Method to insert the data into the table Error log.
	 * 
	 */
	public void insertErrorLog(ErrorLogItem errorItem) {

		// Gets data source in write mode
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("ErrorLogDetails", errorItem.getDetails());

		// Inserting row
		db.insert("ErrorLog", null, contentValues);
		// Each method opens and closes the database itself; no connection is held between calls.
		db.close(); // Closing database connection

	}


	/**** Method to insert the data into the table Panic Alert.
	 * 
	 */
	public void insertPanicAlert(PanicAlertItem panicItem) {

		// Gets data source in write mode
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("PanicAlertValues", panicItem.getValues());

		// Inserting row
		db.insert("PanicAlert", null, contentValues);
		db.close(); // Closing database connection
		Log.d("panic data", "inserted");
	}


	/**** Method to check the availability of data in the PanicAlert table and 
	 * send the data to the server whenever data is not empty.
	 * 
	 */
	public void sendPanicAlert(TcpConnection connection) {

		// Sends at most one row per call, the first the query returns; callers must call
		// repeatedly to empty the table.
		SQLiteDatabase db = this.getReadableDatabase(); 

		Cursor cursor = db.rawQuery("SELECT * FROM PanicAlert", null);

		int oid = 0;

		if (cursor.getCount() > 0) { // if record available in panic alert table

			String message;
			// move the set pointer to first record
			cursor.moveToFirst();

			oid = cursor.getInt(0);
			message = cursor.getString(1);
			// The row id is appended: values "A,B" with OID 7 become "A,B,7".
			message+= ","+oid;
			connection.sendMessage(message);
			Log.d("panic status data sending", message);	
			
			// sendMessage reports no failure to the caller, so the row is deleted whether or not
			// it reached the server.
			db.execSQL("DELETE FROM PanicAlert WHERE OID=" + oid);
		}
		cursor.close();
		db.close();
	}


  /**** Method to insert the data into the table VehicleStatus.
   * 
   */
	public void insertVehicleStatus(VehicleStatusItem vehicleStatusItem) {

		// Gets data source in write mode
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("VehicleStatusValues", vehicleStatusItem.getValues());

		// Inserting row
		db.insert("VehicleStatus", null, contentValues);
		db.close(); // Closing database connection
		Log.d("vehicle data", "inserted");
	}

	
	/****  Method to check the availability of data in the VehicleStatus table and 
	 * send the data to the server whenever data is not empty.
	 * 
	 */
	public void sendVehicleStatus(TcpConnection connection) {

		SQLiteDatabase db = this.getReadableDatabase(); 
		Cursor cursor = db.rawQuery("SELECT * FROM VehicleStatus", null);

		int oid = 0;

		if (cursor.getCount() > 0) { // if record available in vehicle status table
			// move the set pointer to first record then
			// send the vehicle status data to the server
			// and delete that record from the table
			String message;

			cursor.moveToFirst();

			oid = cursor.getInt(0);
			message = cursor.getString(1);
			// Vehicle rows also get the end marker: "A,B" with OID 7 becomes "A,B,7,@@";
			// sendMessage then adds a newline.
			message+= ","+oid+","+TimeFormatter.PACKET_END;
			connection.sendMessage(message);
			Log.d("vehicle status data sending", message);	
			db.execSQL("DELETE FROM VehicleStatus WHERE OID=" + oid);
		}
		cursor.close();
		db.close();
		
	}

	
	/**** Method to insert the data into the table TaxiData.
	 * 
	 */
	public void insertTaxiData(TaxiDataItem taxiItems) {

		// Gets data source in write mode
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues contentValues = new ContentValues();
		contentValues.put("TaxiDataValues", taxiItems.getValues());

		// Inserting row
		db.insert("TaxiData", null, contentValues);
		db.close(); // Closing data base connection
		Log.d("taxi data", "inserted");
	}

	
	/**** Method to check the availability of data in the TaxiData table and 
	 * send the data to the server whenever data is not empty.
	 * 
	 */
	public void sendTaxiData(TcpConnection connection) {

		SQLiteDatabase db = this.getReadableDatabase();
		int oid = 0;
		Cursor cursor = db.rawQuery("SELECT * FROM TaxiData", null);

		if (cursor.getCount() > 0) { // if record available in taxi data table
			
			// move the set pointer to first record	
			String message;

			cursor.moveToFirst();

			oid = cursor.getInt(0);
			message = cursor.getString(1);
			
			// Taxi rows are sent exactly as stored, with no OID or end marker added.
			connection.sendMessage(message);
			Log.d("taxi status data sending", message);
			db.execSQL("DELETE FROM TaxiData WHERE OID=" + oid);
		}

		cursor.close();
		db.close();
		
			
	}

	
	/**** Method to check the availability of data in the ErrorLog table and 
	 * send the data to the server whenever data is not empty.
	 * 
	 */
	public void sendErrorLog(TcpConnection connection) {

		SQLiteDatabase db = this.getReadableDatabase();
		int oid = 0;
		Cursor cursor = db.rawQuery("SELECT * FROM ErrorLog", null);

		if (cursor.getCount() > 0) { // if record available in error log table

			// move the set pointer to first record	
			String message;

			cursor.moveToFirst();

			oid = cursor.getInt(0);
			message = cursor.getString(1);

			// Error rows are framed when stored, so they are sent exactly as stored.
			connection.sendMessage(message);
			Log.d("error log data sending", message);
			db.execSQL("DELETE FROM ErrorLog WHERE OID=?", new Object[]{oid});
		}

		cursor.close();
		db.close();
	}

	
	/**
	 * Deletes the row only if it exists; oid is bound as a query parameter.
	 */
	public void deleteVehicleStatus(String oid){
		
		SQLiteDatabase db = this.getReadableDatabase();

		String query = "SELECT * FROM VehicleStatus WHERE OID=?";

		lastQuery=query;
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(oid)});

		if (cursor.getCount() > 0) 
			db.execSQL("DELETE FROM VehicleStatus WHERE OID=?", new Object[]{String.valueOf(oid)});

		cursor.close();
		db.close();
	}
	
	
	/**
	 * Saves the media ad when it belongs to this device and acknowledges it
	 * to the server when its URL is stored
	 * 
	 * @param stringArray array of string values to be inserted
	 * @param connection object of TcpConnection
	 * @param activityImeiNo IMEI number fetched at activity level
	 */
	public void saveMediaData(String[] stringArray, TcpConnection connection,String activityImeiNo){
		SQLiteDatabase db=this.getWritableDatabase();
		// Expects at least 11 fields; the ad is stored only when field 3 equals this device's
		// IMEI. A null activityImeiNo throws.
		if(activityImeiNo.equals(stringArray[3])) {
			ContentValues adValues = new ContentValues();

			adValues.put("MediaType", stringArray[0]);
			adValues.put("MediaID", stringArray[1]); 
			adValues.put("AdsName", stringArray[2]);
			adValues.put("ImeiNo", stringArray[3]);
			adValues.put("Lat", stringArray[4]);
			adValues.put("Lng", stringArray[5]);
			adValues.put("Radius", stringArray[6]);
			adValues.put("MediaURL", stringArray[7]);
			adValues.put("PlayDate", stringArray[8]);
			adValues.put("PlayTime", stringArray[9]);
			adValues.put("PlayDuration", stringArray[10]);
			// MediaType acts as the key: one row per type, and a new ad of the same type
			// overwrites the old one.
			Cursor cursor1=db.rawQuery("SELECT * FROM MediaData WHERE MediaType=?", new String[]{String.valueOf(stringArray[0])});
			if(cursor1.getCount() > 0){
				db.update("MediaData", adValues, "MediaType=?", new String[]{String.valueOf(stringArray[0])});
			}
			else{
				db.insert("MediaData", null, adValues);
			}
			cursor1.close();
			

		} 

		// Runs even when the IMEI did not match: any stored row with this URL triggers
		// "##06,<MediaID>,true,@@".
		Cursor cursor=db.rawQuery("SELECT * FROM MediaData WHERE MediaURL=?", new String[]{String.valueOf(stringArray[7])});
		if(cursor.getCount() > 0){
			connection.sendMessage("##06,"+stringArray[1]+",true,"+TimeFormatter.PACKET_END);
		}
		cursor.close();
		db.close();
	}
	
	
	/**
	 * Saves the customer data 
	 * 
	 * @param stringArray array of string values to be inserted
	 * @param connection object of TcpConnection
	 * @param activityImeiNo IMEI number fetched at activity level
	 */

	public void saveCustomerData(String[] stringArray, TcpConnection connection,String activityImeiNo){
		SQLiteDatabase db=this.getWritableDatabase();
		// Needs at least 3 fields; field 0 is not stored, fields 1 and 2 become RowID and ImeiNo.
		if(activityImeiNo.equals(stringArray[2])) {
			ContentValues cusValues = new ContentValues();
			
			cusValues.put("RowID", stringArray[1]);
			cusValues.put("ImeiNo", stringArray[2]);

			db.insert("CustomerData", null, cusValues);
			
		}

		db.close();
	}
	
	
	/**
	 * Called when the database is created for the first time. This
	 * is where the creation of tables and the initial population
	 * of the tables should happen.
	 *
	 * @param db The database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// AUTOINCREMENT keeps OIDs from being reused after deletes, so an OID sent to the server
		// names one row only.
		db.execSQL("CREATE TABLE " + "VehicleStatus" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "VehicleStatusValues" + " VARCHAR(120))");

		db.execSQL("CREATE TABLE " + "TaxiData" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "TaxiDataValues" + " VARCHAR(120))");

		db.execSQL("CREATE TABLE " + "PanicAlert" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "PanicAlertValues" + " VARCHAR(120))");

		db.execSQL("CREATE TABLE " + "MediaData" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "MediaID INTEGER,"
				+ "AdsName VARCHAR(30),"
				+ "ImeiNo VARCHAR(20),"
				+ "Lat VARCHAR(30),"
				+ "Lng VARCHAR(30),"
				+ "Radius REAL,"
				+ "MediaURL VARCHAR(300),"
				+ "PlayDate VARCHAR(20),"
				+ "PlayTime VARCHAR(20),"
				+ "PlayDuration INTEGER,"
				+ "MediaType INTEGER)");

		db.execSQL("CREATE TABLE " + "ImageData" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "RowID VARCHAR(20),"
				+ "ImeiNo VARCHAR(20),"
				+ "Date VARCHAR(15),"
				+ "Time VARCHAR(15),"
				+ "ImageValues VARCHAR(250),"
				+ "PacketCount INTEGER)");

		db.execSQL("CREATE TABLE " + "CustomerData" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "RowID VARCHAR(20),"
				+ "ImeiNo VARCHAR(20))");
		
		db.execSQL("CREATE TABLE " + "ErrorLog" + "(" + "OID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ErrorLogDetails" + " VARCHAR(400))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		// Upgrade keeps no data: all tables are dropped and rebuilt, discarding any unsent
		// packets.
		db.execSQL("DROP TABLE IF EXISTS " + "VehicleStatus");
		db.execSQL("DROP TABLE IF EXISTS " + "TaxiData");
		db.execSQL("DROP TABLE IF EXISTS " + "PanicAlert");
		db.execSQL("DROP TABLE IF EXISTS " + "MediaData");
		db.execSQL("DROP TABLE IF EXISTS " + "ImageData");
		db.execSQL("DROP TABLE IF EXISTS " + "CustomerData");
		db.execSQL("DROP TABLE IF EXISTS " + "ErrorLog");
		onCreate(db);

	}
}

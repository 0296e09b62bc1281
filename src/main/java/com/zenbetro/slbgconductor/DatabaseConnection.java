/*
 * Manages the app's local SQLite database through Android's SQLiteOpenHelper, with four tables:
 * sections, a fare table per section, issued tickets and key/value app settings. The constructor
 * opens the database right away, so onCreate builds the schema when the object is constructed.
 * Insert methods copy model fields into ContentValues and report failure when insert returns -1.
 * Query methods read columns by position, so the column order in onCreate must match the order of
 * the model constructor arguments. Each database method obtains the writable database itself, so
 * callers need no open or close sequence.
 */
package com.zenbetro.slbgconductor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenbetro.datamodels.PriceDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseConnection extends SQLiteOpenHelper 
{
	/**
	 * File name handed to the helper; the database persists under this name across app launches.
	 */
	public static final String DATABASE_NAME = "slbg_conductor";
	/**
	 * Schema version passed to the helper; raising it makes the helper call onUpgrade on devices
	 * that already have the database.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME_SECTIONS 	= "sections";
	public static final String TABLE_NAME_PRICE_LIST 	= "price_list";
	public static final String TABLE_NAME_TICKETS 		= "tickets";
	public static final String TABLE_NAME_APP_DATA 	= "app_data";

	/**
	 * SECTION_ID and SEC_ID share the column name id but belong to the sections and price tables
	 * respectively.
	 */
	public static final String SECTION_ID 		= "id";
	public static final String SECTION_NAME 	= "section_name";
	
	public static final String SEC_ID 			= "id";
	public static final String PRICE_NORMAL 	= "price_normal";
	public static final String PRICE_SEMI 		= "price_semi"; 
	public static final String PRICE_AC 		= "price_ac";
	public static final String PRICE_SPECIAL 	= "price_special";
	
	/**
	 * Ticket columns, created in this order; the ticket readers rely on this order through indexes
	 * 0 to 7.
	 */
	public static final String TICKET_ID 		= "ticket_id";
	public static final String DATE_TIME 		= "date_time";
	public static final String SEC_FROM 		= "sec_from";
	public static final String SEC_TO 			= "sec_to";
	public static final String QTY_FULL 		= "qty_full";
	public static final String QTY_HALF 		= "qty_half";
	public static final String TOTAL 			= "ticket_total";
	public static final String CASH_PAID 		= "cash_paid";
	
	/**
	 * Key column of app_data, declared PRIMARY KEY, so each key holds at most one row.
	 */
	public static final String KEY_STRING 		= "key_string";
	public static final String VALUE_STRING 	= "value_string";

	/**
	 * Names the four tables for deleteAll; deleteData keeps its own mapping that also supplies
	 * each table's key column.
	 */
	public enum Table
	{
		SECTIONS,
		PRICE_LIST,
		TICKETS,
		APP_DATA;

		/**
		 * Maps each constant to its table-name string; all four constants have a case.
		 */
		public static String getTableNameString(Table t)
		{
			String str = "";
			switch(t)
			{
				case SECTIONS:
					str = TABLE_NAME_SECTIONS;
					break;
				case PRICE_LIST:
					str = TABLE_NAME_PRICE_LIST;
					break;
				case TICKETS:
					str = TABLE_NAME_TICKETS;
					break;
				case APP_DATA:
					str = TABLE_NAME_APP_DATA;
					break;
			}
			return str;
		}
	}

	public DatabaseConnection(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here makes the helper run onCreate when this object is constructed,
		// rather than on the first later query.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Runs before the tickets table is created, so a tickets table already present would be
		// replaced by the new definition.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TICKETS);
		db.execSQL("CREATE TABLE " + TABLE_NAME_SECTIONS + " ("+SECTION_ID+" INTEGER PRIMARY KEY, "+SECTION_NAME+" TEXT)");
		// Column order is id, normal, semi, ac, special; getAllPriceData reads the first four by
		// index.
		db.execSQL("CREATE TABLE "+TABLE_NAME_PRICE_LIST+" ("+SEC_ID+" INTEGER PRIMARY KEY, "+PRICE_NORMAL+" INTEGER, "+PRICE_SEMI+" INTEGER, "+PRICE_AC+" INTEGER, "+PRICE_SPECIAL+" INTEGER)");
		// The type name LONG gets SQLite's NUMERIC affinity and is not INTEGER PRIMARY KEY, so
		// ticket_id is a separate unique column rather than the rowid; a duplicate id makes insert
		// return -1.
		db.execSQL("CREATE TABLE " + TABLE_NAME_TICKETS + " ("+TICKET_ID+" LONG PRIMARY KEY, "+DATE_TIME+" TEXT, "+SEC_FROM+" TEXT, "+SEC_TO+" TEXT, "+QTY_FULL+" INTEGER, "+QTY_HALF+" INTEGER, "+TOTAL+" INTEGER, "+CASH_PAID+" INTEGER)");
		// The TEXT PRIMARY KEY rejects a second row with the same key, which is why the map
		// overload clears the table before inserting.
		db.execSQL("CREATE TABLE " + TABLE_NAME_APP_DATA + " ("+KEY_STRING+" TEXT PRIMARY KEY, "+VALUE_STRING+" TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	/**
	 * Rebuilds the fare table: clears it, derives one row per listed normal fare, inserts each row
	 * and hands the same list to Configuration.
	 */
	public void firstTimeArrangeAndInsertSectionPrice()
	{
		this.getWritableDatabase();
		deleteAll(DatabaseConnection.Table.PRICE_LIST);

		// Comma-separated normal fares, one per section in order; an entry's position in the list
		// becomes its section id.
		String inputTxt = "10,13,17,21,25,29,34,35,38,40,42,45,48,50,53,55,57,60,62,64,67,69,71,73,76,78,81,83,86,88,90,93,95,98,100,102,104,107,109,112,114,117,119,121,123,126,128,131,133,135,138,140,143,145,148,150,152,154,157,159,160,163,166,168,170,173,175,177,180,182,185,187,189,191,193,196,198,201,203,205,208,210,213,215,217,220,222,224,227,229,232,234,236,238,240,243,245,248,250,252,255,257,259,261,264,266,269,271,273,276,278,281,283,285,288,290,292,295,297,300,302,304,306,308,311,313,316,318,320,323,325,327,330,332,335,337,339,341,344,346,349,351,353,356,358,360,363,365,368,370,372,374,376,379,381,384,386,388,391,393,395,398,400,403,405,407,409,411,414,416,419,421,424,426,428,430,433,436,438,440,442,444,447,449,452,454,456,459,461,463,466,468,471,473,475,477,479,482,484,487,489,491,494,496,499,501,503,506,508,510,512,515,517,520,522,524,527,529,531,534,536,539,541,543,545,547,550,552,555,557,559,562,564,567,569,571,574,576,578,581,583,586,588,590,592,595,597,599,602,604,607,609,611,613,615,618,620,623,625,627,630,632,634,637,639,642,644,646,649,651,654,656,658,660,662,665,667,670,672,674,677,679,681,683,686,688,691,693,695,698,700,702,705,707,710,712,714,717,719,722,724,726,728,730,733,735,738,741,743,745,748,750,753,755,758,760,762,764,767,769,772,775,777,779,781,784,786,789,791,794,796,798,801,804,806,808,810,813,815,817,820,822,825,827,830,832,834,837,840,842";
		// Spaces are removed before splitting, so an entry such as " 13" still parses.
		String[] list = inputTxt.replaceAll(" ", "").split(",");

		ArrayList<PriceDataModel> sectionPriceList = new ArrayList<PriceDataModel>();
		int id = 0;
		for(String string : list)
		{
			try
			{
				// Semi-luxury is 1.5x normal (rounded up), AC is 2x normal
				int normal = Integer.parseInt(string);
				// Worked example: a normal fare of 13 gives ceil(19.5) = 20 for semi and 26 for
				// ac; a fare of 10 gives 15 and 20.
				int semi = (int) Math.ceil(normal * 1.5);
				int ac = normal * 2;

				// The pre-increment makes the first id 1, and id only advances after parsing
				// succeeds, so an entry that fails to parse is skipped without leaving a gap in
				// the ids.
				PriceDataModel p = new PriceDataModel(++id, normal, semi, ac);
				// The boolean from insertPriceData is not checked; the row is added to the
				// in-memory list either way.
				insertPriceData(p);
				sectionPriceList.add(p);
			}
			catch(NumberFormatException e)
			{
			}
			catch(Exception e)
			{
			}
		}
		// Publishes the list just built, so callers can use the fares without reading the table
		// back.
		Configuration.setSectionPriceList(sectionPriceList);
	}

	/**
	 * Inserts one section; returns false when insert reports -1, for example when the id already
	 * exists as primary key.
	 */
	public boolean insertSectionData(Sections.Section section)
	{
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(SECTION_ID, section.id);
		contentValues.put(SECTION_NAME, section.name);		
		result = db.insert(TABLE_NAME_SECTIONS, null, contentValues);
		
		if(result == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Writes all five price columns, including the special price, from the model's getters.
	 */
	public boolean insertPriceData(PriceDataModel price)
	{
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(SEC_ID, price.getId());
		contentValues.put(PRICE_NORMAL, price.getNormalPrice());
		contentValues.put(PRICE_SEMI, price.getSemiLuxuryPrice());
		contentValues.put(PRICE_AC, price.getAcPrice());
		contentValues.put(PRICE_SPECIAL, price.getSpecial());
		result = db.insert(TABLE_NAME_PRICE_LIST, null, contentValues);

		if(result == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores a ticket; returns false when insert fails, for example when a ticket with the same
	 * ticket_id already exists.
	 */
	public boolean insertTicketData(BasePanel.Ticket ticket)
	{
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(TICKET_ID, ticket.ticketId);
		contentValues.put(DATE_TIME, ticket.dateTime);
		contentValues.put(SEC_FROM, ticket.sectionFrom);
		contentValues.put(SEC_TO, ticket.sectionTo);
		contentValues.put(QTY_FULL, ticket.qtyFull);
		contentValues.put(QTY_HALF, ticket.qtyHalf);
		contentValues.put(TOTAL, ticket.total);
		contentValues.put(CASH_PAID, ticket.cashPaid);

		result = db.insert(TABLE_NAME_TICKETS, null, contentValues);
		
		if(result == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Adds one setting; returns false if the key is already present because of the primary key.
	 */
	public boolean insertNewAppData(String key, String value)
	{
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();

		contentValues.put(KEY_STRING, key);
		contentValues.put(VALUE_STRING, value);		
		result = db.insert(TABLE_NAME_APP_DATA, null, contentValues);

		if(result == -1)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Replaces the whole settings table with the map: clearing first removes keys absent from the
	 * map and avoids key conflicts; per-key results are ignored.
	 */
	public void insertNewAppData(HashMap<String, String> map)
	{
		deleteAll(Table.APP_DATA);
		for(Map.Entry<String, String> entry : map.entrySet())
		{
			insertNewAppData(entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Returns every section as (column 0 id, column 1 name); an empty table yields an empty list.
	 */
	public ArrayList<Sections.Section> getAllSectionsData()
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_SECTIONS, null);
		ArrayList<Sections.Section> sectionList = new ArrayList<Sections.Section>();
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				Sections.Section section = new Sections.Section(result.getInt(0), result.getString(1));
				sectionList.add(section);
			}
		}
		result.close();
		return sectionList;
	}
	
	public ArrayList<BasePanel.Ticket> getAllTicketData()
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_TICKETS, null);
		ArrayList<BasePanel.Ticket> ticketList = new ArrayList<BasePanel.Ticket>();
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				// Arguments follow the column order from onCreate: id, date_time, from, to, full
				// qty, half qty, total, cash paid.
				BasePanel.Ticket ticket = new BasePanel.Ticket(result.getLong(0),
															   result.getString(1),
															   result.getString(2),
															   result.getString(3),
															   result.getInt(4), 
															   result.getInt(5),
															   result.getInt(6),
															   result.getInt(7));
				ticketList.add(ticket);
			}
		}
		result.close();
		return ticketList;
	}

	public ArrayList<BasePanel.Ticket> getAllTicketData(String dateFrom, String dateTo)
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// BETWEEN is inclusive and compares date_time as TEXT, so the range follows chronological
		// order only if the stored date strings sort lexically in time order.
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_TICKETS+" WHERE "+DATE_TIME+ " BETWEEN ? AND ?", new String[]{String.valueOf(dateFrom), String.valueOf(dateTo)});
		ArrayList<BasePanel.Ticket> ticketList = new ArrayList<BasePanel.Ticket>();
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				BasePanel.Ticket ticket = new BasePanel.Ticket(result.getLong(0),
															   result.getString(1),
															   result.getString(2),
															   result.getString(3),
															   result.getInt(4), 
															   result.getInt(5),
															   result.getInt(6),
															   result.getInt(7));
				ticketList.add(ticket);
			}
		}
		result.close();
		return ticketList;
	}
	
	public ArrayList<BasePanel.Ticket> getAllTicketData(String referenceID)
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// LIKE with % on both sides matches any ticket whose id contains referenceID as text, e.g.
		// "12" matches both 312 and 1205.
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_TICKETS+" WHERE "+TICKET_ID+ " LIKE ?", new String[]{"%"+referenceID+"%"});
		ArrayList<BasePanel.Ticket> ticketList = new ArrayList<BasePanel.Ticket>();
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				BasePanel.Ticket ticket = new BasePanel.Ticket(result.getLong(0),
															   result.getString(1),
															   result.getString(2),
															   result.getString(3),
															   result.getInt(4), 
															   result.getInt(5),
															   result.getInt(6),
															   result.getInt(7));
				ticketList.add(ticket);
			}
		}
		result.close();
		return ticketList;
	}

	/**
	 * Builds models from columns 0 to 3 (id, normal, semi, ac); the special price column is not
	 * read here.
	 */
	public ArrayList<PriceDataModel> getAllPriceData()
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_PRICE_LIST, null);

		ArrayList<PriceDataModel> priceList = new ArrayList<PriceDataModel>();
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				PriceDataModel price = new PriceDataModel(result.getInt(0), result.getInt(1), result.getInt(2), result.getInt(3));
				priceList.add(price);
			}
		}
		result.close();
		return priceList;
	}

	/**
	 * Loads all settings into a map; keys are unique in the table, so no entry is overwritten
	 * while loading.
	 */
	public HashMap<String, String> getAllAppData()
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		result = db.rawQuery("SELECT * FROM "+TABLE_NAME_APP_DATA, null);
		HashMap<String, String> appDataMap = new HashMap<String, String>();

		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				appDataMap.put(result.getString(0), result.getString(1));
			}
		}
		result.close();
		return appDataMap;
	}


	/**
	 * Rewrites the name of the section with this id; returns true only if a row matched, and a
	 * missing id inserts nothing.
	 */
	public boolean updateData(int id, String sectionString)
	{
		long result = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(SECTION_ID, id);
		cv.put(SECTION_NAME, sectionString);
		result = db.update(TABLE_NAME_SECTIONS, cv, SECTION_ID+"=?", new String[]{Integer.toString(id)});

		if(result > 0)
		{	
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Deletes rows whose key column equals id, choosing table and key column together; true only
	 * when at least one row was removed.
	 */
	public boolean deleteData(Table table, String id)
	{
		long result = 0;
		String tableName = null, keyString = null;

		switch(table)
		{
			case SECTIONS:
				tableName = TABLE_NAME_SECTIONS;
				keyString = SECTION_ID;
				break;
			case PRICE_LIST:
				tableName = TABLE_NAME_PRICE_LIST;
				keyString = SEC_ID;
				break;
			case TICKETS:
				tableName = TABLE_NAME_TICKETS;
				keyString = TICKET_ID;
				break;
			case APP_DATA:
				tableName = TABLE_NAME_APP_DATA;
				keyString = KEY_STRING;
				break;
		}
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is passed as a bound argument, so it is compared as a value and is not spliced
		// into the SQL.
		result = db.delete(tableName, keyString+"=?", new String[]{id});

		if(result <= 0)
		{	
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Empties a table; false is returned both on an exception and when the table was already
	 * empty, so false alone does not indicate an error.
	 */
	public boolean deleteAll(Table table)
	{
		String tableName = Table.getTableNameString(table);
		try
		{
			SQLiteDatabase db = this.getWritableDatabase();
			long deletedRows = db.delete(tableName, null, null);
			if(deletedRows > 0)
				return true;
			else
				return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Returns the highest stored ticket id, or 0 when the cursor yields no row.
	 */
	public long getLastTicketID()
	{
		Cursor result = null;
		SQLiteDatabase db = this.getWritableDatabase();
		// An aggregate MAX query returns a single row, so the loop below returns during its first
		// pass.
		result = db.rawQuery("SELECT MAX("+TICKET_ID+") FROM "+TABLE_NAME_TICKETS, null);
		if(result.getCount() != 0)
		{
			while(result.moveToNext())
			{
				long lastId = result.getInt(0);
				result.close();
				return lastId;
			}
		}
		result.close();
		return 0;
	}
}

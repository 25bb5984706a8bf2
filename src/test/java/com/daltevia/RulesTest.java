package com.daltevia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltevia.data.SharedData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestCase {

	@Test
	public void pricesShowThousandsAndTwoDecimals() {
		assertEquals("1,234,567.89", Utils.FormatPriceString("1234567.891"));
		assertEquals("999.50", Utils.FormatPriceString("999.5"));
		assertEquals("1,000.00", Utils.FormatPriceString("1000"));
		assertEquals("", Utils.FormatPriceString(""));
	}

	@Test
	public void versionOneDatabaseIsUpgradedKeepingTheTwitterLogin() {
		Context context = RuntimeEnvironment.getApplication();
		String name = context.getString(R.string.database_name);
		SQLiteOpenHelper versionOne = new SQLiteOpenHelper(context, name, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table MyConfig(id integer primary key autoincrement, twitter_username varchar(100), "
						+ "twitter_password varchar(100), asking_again int, local_option integer)");
				db.execSQL("insert into MyConfig values (1, 'reader', 'secret', -1, 1)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		versionOne.getWritableDatabase().close();

		Database database = Database.GetDatabase(context);
		assertEquals("reader", SharedData.msTwitterUsername);
		assertEquals("secret", SharedData.msTwitterPassword);
		assertEquals(SharedData.LOCAL_OPTION_CURRENT_LOCATION, SharedData.msLocalOption);
		SharedData.msLastZipCode = "94305";
		assertEquals(true, database.UpdateConfigData());
	}
}

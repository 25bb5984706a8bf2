/*
 * Checks rules behind the screens without driving any UI: price formatting in Utils, XML service
 * replies, rows seeded into the database, and the upgrade of a version-one database.
 */
package com.daltevia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.daltevia.data.SharedData;
import com.daltevia.xml.XMLResponseParser;
import com.daltevia.xml.XMLSearchDataParser;
import com.daltevia.xml.XMLSellDataParser;

import java.io.StringReader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;

public class RulesTest extends AppTestCase {

	@Test
	public void pricesShowThousandsAndTwoDecimals() {
		// Thousands are grouped and two decimals kept, rounding the rest: 1234567.891 gives
		// 1,234,567.89, 999.5 gives 999.50, and empty input stays empty.
		assertEquals("1,234,567.89", Utils.FormatPriceString("1234567.891"));
		assertEquals("999.50", Utils.FormatPriceString("999.5"));
		assertEquals("1,000.00", Utils.FormatPriceString("1000"));
		assertEquals("", Utils.FormatPriceString(""));
	}

	@Test
	public void serviceRepliesParseWithoutConditionAndWithPaddedPages() throws Exception {
		XMLSellDataParser sell = new XMLSellDataParser();
		// A merchant reply with no condition element is expected to read as used, and its single
		// price becomes the total.
		new XMLResponseParser(sell).Parse(new InputSource(new StringReader("<response status=\"ok\"><page><merchants>"
				+ "<merchant><merchant_id>12</merchant_id><name>Cash4Books</name><prices><price>9.00</price></prices>"
				+ "</merchant></merchants></page></response>")));
		assertEquals("9.00", sell.GetBuySellData().get(0).mTotalPrice);
		assertEquals("used", sell.GetBuySellData().get(0).mConditionText);

		XMLSearchDataParser search = new XMLSearchDataParser();
		// Whitespace and newlines around the pages value must not break parsing, so the padded 4
		// reads as 4.
		new XMLResponseParser(search).Parse(new InputSource(new StringReader(
				"<response status=\"ok\">\n<page>\n  <pages>\n    4\n  </pages>\n</page>\n</response>")));
		assertEquals(4, search.GetTotalPages());
	}

	@Test
	public void seedScriptsKeepAccentedNames() {
		Database database = Database.GetDatabase(RuntimeEnvironment.getApplication());
		// The accented letter must survive the load from the seed scripts into the table for
		// category 2.
		assertEquals("Gödel, Escher, Bach: An Eternal Golden Braid", database.FetchWinnerDataByCategoryId(2).get(0).mBookName);
	}

	@Test
	public void versionOneDatabaseIsUpgradedKeepingTheTwitterLogin() {
		Context context = RuntimeEnvironment.getApplication();
		String name = context.getString(R.string.database_name);
		// A version-one helper creates the old MyConfig table with one row under the app's
		// database name, so GetDatabase meets a version-one file and has to upgrade it.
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
		// Opening and closing the database writes the version-one file to disk before Database
		// opens it.
		versionOne.getWritableDatabase().close();

		Database database = Database.GetDatabase(context);
		assertEquals("reader", SharedData.msTwitterUsername);
		assertEquals("secret", SharedData.msTwitterPassword);
		// The stored local_option of 1 is expected to come back as the current-location option.
		assertEquals(SharedData.LOCAL_OPTION_CURRENT_LOCATION, SharedData.msLocalOption);
		SharedData.msLastZipCode = "94305";
		// Saving the config must still succeed on the upgraded table once a zip code is set.
		assertEquals(true, database.UpdateConfigData());
	}
}

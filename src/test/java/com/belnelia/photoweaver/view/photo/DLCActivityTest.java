/*
 * Builds DLCActivity with intent_flag 0 against a local AppServer and checks four tab titles and
 * tab switching. Themes fetched from the server must both fill the list and be written to the
 * theme_serial table. The server is started before each test with NetworkTool.SERVER, a static,
 * pointed at it, and is stopped after each, so no two tests share a server.
 */
package com.belnelia.photoweaver.view.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.model.MyDB;
import com.belnelia.photoweaver.model.Network;
import com.belnelia.photoweaver.tool.NetworkTool;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DLCActivityTest {

	private AppServer server;

	@Before
	public void startServer() throws Exception {
		server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void fourTitledTabsAndTheServersThemes() throws Exception {
		DLCActivity dlc = Robolectric.buildActivity(DLCActivity.class, new Intent().putExtra("intent_flag", 0)).setup().get();
		// The tab strip's first child holds the tab views, one per title, in title order.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) dlc.findViewById(R.id.dlc_title_tab)).getChildAt(0);
		int[] titles = {R.string.title_dlc_1, R.string.title_dlc_2, R.string.title_dlc_3, R.string.title_dlc_4};
		assertEquals(4, tabs.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(dlc.getString(titles[i]), ((TextView) tabs.getChildAt(i)).getText().toString());
		}

		// Clicking the second tab must move the pager to page 1, where the theme list is then
		// looked up.
		tabs.getChildAt(1).performClick();
		assertEquals(1, ((ViewPager) dlc.findViewById(R.id.dlc_viewPager)).getCurrentItem());
		ListView themes = (ListView) dlc.findViewById(R.id.theme_listview);
		// Waits up to 100 rounds of 50 ms for the server reply to be posted back and run on the
		// main looper.
		for (int i = 0; i < 100 && themes.getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, themes.getCount());
		assertEquals("森林", ((Network.Theme) themes.getItemAtPosition(0)).title);
		// Two stored rows matching the two listed themes show that the fetch is also kept in the
		// database.
		assertEquals(2, MyDB.getInstance(dlc).db.rawQuery("select * from theme_serial", null).getCount());
	}
}

/*
 * Drives the settings screens under Robolectric: a click on the about entry must start
 * AboutActivity showing the version text, and a click on invite must show a share dialog whose
 * list is non-empty and lacks one excluded entry. The feedback test runs ReviewActivity against a
 * local AppServer. It first points NetworkTool.SERVER, a static the app code reads, at that
 * server, and stops the server in a finally block. Replies arrive off the main thread, so the test
 * polls: it sleeps and idles the main looper until the list fills or the button is clickable
 * again.
 */
package com.belnelia.photoweaver.view.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelia.photoweaver.R;
import com.belnelia.photoweaver.tool.NetworkTool;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** The settings jobs: about, invite, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Test
	public void aboutOpensWithTheVersion() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_about).performClick();
		// getNextStartedActivity pops the intent the click queued, and the same intent then builds
		// AboutActivity, so the about screen gets whatever extras the settings screen put on it.
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void inviteShowsTheShareDialogWithoutTheHiddenPlatform() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.setting_invite).performClick();
		// The invite click shows a dialog rather than starting an activity, so the dialog is taken
		// from the shadow's record of the latest AlertDialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ListView platforms = dialog.getListView();
		assertTrue(platforms.getAdapter().getCount() > 0);
		// Every row is checked, because the excluded entry could sit at any position in the
		// adapter.
		for (int i = 0; i < platforms.getAdapter().getCount(); i++) {
			assertTrue(!"WechatFavorite".equals(platforms.getAdapter().getItem(i)));
		}
	}

	@Test
	public void feedbackRefusesAnEmptyMessageAndListsASentOne() throws Exception {
		// Port 0 lets the server take any free port; url() reports the one it got, which is why
		// SERVER is set from it rather than from a fixed address.
		AppServer server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		Context context = RuntimeEnvironment.getApplication();
		// The device id is fixed before the activity is built, so the feedback sent and listed
		// later belongs to a known device rather than whatever Robolectric reports by default.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-7");
		try {
			ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
			TextView send = (TextView) review.findViewById(R.id.review_send);
			// With the edit box still empty, the click must be refused with a toast.
			send.performClick();
			assertEquals("请输入您的宝贵意见", ShadowToast.getTextOfLatestToast());

			((EditText) review.findViewById(R.id.review_edit)).setText("More stickers, please");
			send.performClick();
			ListView list = (ListView) review.findViewById(R.id.review_listview);
			// Up to 50 rounds of 100 ms, about five seconds; each round lets the background reply
			// post to the main thread and idles the looper to run it, stopping as soon as the list
			// has rows.
			for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(2, list.getAdapter().getCount());

			// Opened again, the screen shows what the server holds for this device.
			review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
			list = (ListView) review.findViewById(R.id.review_listview);
			for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertEquals(1, list.getAdapter().getCount());

			// A send that fails says so and frees the button for another try.
			NetworkTool.SERVER = "http://localhost:1";
			((EditText) review.findViewById(R.id.review_edit)).setText("And frames");
			// The button is looked up again because review now refers to the second activity, and
			// the earlier reference belongs to the first screen.
			send = (TextView) review.findViewById(R.id.review_send);
			send.performClick();
			// The loop waits on clickability rather than on the list, since the failing send is
			// expected to leave the button unclickable until the error comes back.
			for (int i = 0; i < 50 && !send.isClickable(); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			assertTrue(send.isClickable());
			assertEquals("出错了", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally so the server's port is released even when an assertion above
			// fails.
			server.stop();
		}
	}
}

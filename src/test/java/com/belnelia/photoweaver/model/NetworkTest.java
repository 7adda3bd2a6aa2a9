/*
 * Exercises model.Network over HTTP. Before each test a fresh stub server starts on a free port,
 * and NetworkTool.SERVER is pointed at it before Network is made. Tests that need a reply the stub
 * data lacks call answer, which moves SERVER to a second, in-process server that returns one fixed
 * body for every path. The expected titles, counts and URLs come from the files under
 * stubs/server/data.
 */
package com.belnelia.photoweaver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.belnelia.photoweaver.tool.NetworkTool;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/** model.Network against the replacement server (stubs/server) as the app calls it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	private AppServer server;
	private Network network;
	/**
	 * Created by the first answer call only, and stopped in stopServer when it is present.
	 */
	private HttpServer other;
	/**
	 * Read on each request, so a later answer call changes the body without a new server.
	 */
	private byte[] reply;

	@Before
	public void startServer() throws Exception {
		server = AppServer.start(0, new File("stubs/server/data"));
		NetworkTool.SERVER = server.url();
		network = new Network(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
		if (other != null) {
			other.stop(0);
		}
	}

	/** Points the app at a server that gives every request this answer. */
	private void answer(String body) throws Exception {
		reply = body.getBytes(StandardCharsets.UTF_8);
		if (other == null) {
			other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			other.createContext("/", ex -> {
				// An empty body sends -1, which tells HttpServer that no body follows; a length of
				// 0 would instead mean a chunked reply.
				ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				ex.getResponseBody().write(reply);
				ex.close();
			});
			other.start();
		}
		// SERVER is pointed at this server on every call, replacing the stub server's url set in
		// startServer.
		NetworkTool.SERVER = "http://localhost:" + other.getAddress().getPort();
	}

	/**
	 * Returns the title object as JSON text with its two language keys.
	 */
	private static String title(String zh, String en) throws Exception {
		return new JSONObject().put("name_zh", zh).put("name_en", en).toString();
	}

	@Test
	public void registerDevice() throws Exception {
		assertTrue(network.registerDevice("device-1").success);
		// With an empty body, registerDevice must report no success.
		answer("");	// an empty answer is no success
		assertFalse(network.registerDevice("device-1").success);
	}

	@Test
	public void feedbackSentComesBackInTheDevicesList() {
		assertTrue(network.sendReview("device-1", "你好 & hi").success);
		// A review from another device must not appear in device-1's list.
		network.sendReview("device-2", "other");

		List<Network.ChatMsg> list = network.getReviews("device-1", 0, -1);
		assertEquals(1, list.size());
		assertEquals("你好 & hi", list.get(0).text);
		assertEquals(0, list.get(0).type);
	}

	@Test
	public void searchFiltersTagsByKey() {
		List<Network.Theme> found = network.searchThemeList("海");
		assertEquals(1, found.size());
		assertEquals("海边", found.get(0).title);
		// The cover comes back as the server url joined to the stub's image path.
		assertEquals(server.url() + "/img/cover_seaside.png", found.get(0).cover);
		// An empty key returns all four themes in the stub data.
		assertEquals(4, network.searchThemeList("").size());
	}

	@Test
	public void themeMaterialsOfEachType() {
		Network.ThemeMaterial theme = network.getThemeMaterials(1);
		assertEquals("森林", theme.title);
		assertEquals(3, theme.materialList.size());

		Network.Material image = theme.materialList.get(0);
		assertEquals(1, image.type);
		assertEquals("红心", image.materialTitle);
		assertEquals("$森林$笑脸", image.tag);
		assertEquals(server.url() + "/img/heart.png", image.materialSrc);

		Network.Material bubble = theme.materialList.get(1);
		assertEquals(2, bubble.type);
		// The remark values are parsed to floats and compared within 1e-6.
		assertEquals(0.2f, bubble.remark.top, 1e-6);
		assertEquals(0.15f, bubble.remark.right, 1e-6);
		assertEquals(1f, bubble.remark.alpha, 1e-6);
		assertEquals(Color.rgb(0, 0, 0), bubble.remark.color);

		Network.Material scene = theme.materialList.get(2);
		assertEquals(3, scene.type);
		assertEquals(server.url() + "/zip/lake.zip", scene.zipSrc);
		assertEquals(240, scene.width);
		// A type 3 material carries a zip url, a width and its layer list; layer 2 names its image
		// file and layer 1 its x offset.
		assertEquals(3, scene.layerList.size());
		assertEquals("lake_base.png", scene.layerList.get(2).src);
		assertEquals(20, scene.layerList.get(1).x);
	}

	@Test
	public void bubbles() {
		List<Network.Material> bubbles = network.getBubbles(-1);
		assertEquals(3, bubbles.size());
		assertEquals("方气泡", bubbles.get(1).materialTitle);
		assertEquals("$海边", bubbles.get(1).tag);
		assertEquals(Color.rgb(255, 255, 255), bubbles.get(1).remark.color);
		// A bubble without tags gives a null tag.
		assertNull(bubbles.get(2).tag);
	}

	@Test
	public void anEntryWithoutSomeFieldsKeepsTheRestOfItsList() throws Exception {
		answer(new JSONObject().put("success", true).put("materials", new JSONArray()
				.put(new JSONObject().put("id", 1).put("title", title("甲", "A")).put("tags", new JSONArray()))
				.put(new JSONObject().put("id", 2).put("title", title("乙", "B")).put("remark", "{\"top\":0.2}"))).toString());
		// Both bubbles are kept even with fields missing: one has an empty tags array, the other a
		// remark holding only top.
		List<Network.Material> bubbles = network.getBubbles(-1);	// one with no tag, one with no colour
		assertEquals(2, bubbles.size());
		assertNull(bubbles.get(0).tag);
		assertEquals(0.2f, bubbles.get(1).remark.top, 1e-6);

		// This text layer has no text field, and the assertion below expects its text to equal the
		// src value.
		JSONObject text = new JSONObject().put("type", 2).put("src", "angle");	// a text layer, no angle field
		answer(new JSONObject().put("success", true).put("tag", new JSONObject().put("id", 5).put("title", title("林", "Wood")))
				.put("materials", new JSONArray()
						.put(new JSONObject().put("id", 1).put("type", 3).put("title", title("甲", "A"))
								.put("layer", new JSONObject().put("layers", new JSONArray().put(text)))
								.put("tags", new JSONArray().put(new JSONObject().put("title", title("林", "Wood")))))
						.put(new JSONObject().put("id", 2).put("type", 1).put("title", title("乙", "B")))).toString());	// no tags
		Network.ThemeMaterial theme = network.getThemeMaterials(5);
		assertEquals(2, theme.materialList.size());
		assertEquals("angle", theme.materialList.get(0).layerList.get(0).text);
		// The material with no tags key must give an empty tag string, whereas the bubble with an
		// empty tags array gave null.
		assertEquals("", theme.materialList.get(1).tag);
	}
}

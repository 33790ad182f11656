package com.pelvedor.prosportsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvedor.prosportsframework.utils.Const;
import com.pelvedor.prosportsframework.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: when a feed is downloaded again, and that every message number has a case. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	@ClassRule
	public static final ExternalResource SERVERS = AppRun.servers();

	@Test
	public void feedIsSavedOnlyWhenTheServersCopyIsNewer() throws Exception {
		String url = Const.SERVER_URL + "feeds/galleries.xml";
		File file = File.createTempFile("feed", ".xml");
		long modified = Utils.refreshFeed(null, url, file.getPath(), 0);
		assertTrue(modified > 0);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<rss"));
		file.delete();
		assertTrue(Utils.refreshFeed(null, url, file.getPath(), modified) <= modified);
		assertFalse(file.exists());
		AppRun.content.addItem("galleries", "Parade photos", "The parade.");
		assertTrue(Utils.refreshFeed(null, url, file.getPath(), modified) > modified);
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Parade photos"));
	}

	@Test
	public void answerWithoutLastModifiedCountsAsNewAndFailureAsNot() throws Exception {
		long before = System.currentTimeMillis();
		assertTrue(Utils.refreshFeed(null, Const.SERVER_URL + "nextgame", null, before - 1) >= before - 1000);
		assertEquals(0, Utils.refreshFeed(null, Const.SERVER_URL + "feeds/none.xml", null, 5));
		assertEquals(0, Utils.refreshFeed(null, "http://127.0.0.1:1/feeds/articles.xml", null, 5));
	}

	@Test
	public void unknownMessageNumbersFallToTheDefaultCase() {
		assertEquals(Const.Msg.MESSAGE_UNKNOWN, Const.Msg.int2Enum(-1));
		assertEquals(Const.Msg.MESSAGE_UNKNOWN, Const.Msg.int2Enum(Const.Msg.values().length));
		assertEquals(Const.Msg.MESSAGE_CONNECTED, Const.Msg.int2Enum(Const.Msg.MESSAGE_CONNECTED.ordinal()));
	}
}

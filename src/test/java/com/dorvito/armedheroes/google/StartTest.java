/*
 * Checks the state the app starts in: the static MainActivity.main is the running activity, the GL
 * view is the first child of the content view and has a renderer, the database is open with no
 * orders, and game.prop names a local passport address.
 */
package com.dorvito.armedheroes.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dorvito.armedwarriors.Bridge;

import org.junit.Test;

import java.util.HashMap;

public class StartTest extends AppTest {

	@Test
	public void mainComesUpWithItsViewStoreAndSettings() {
		assertEquals(main, MainActivity.main);
		assertEquals(main.mGLView, ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
		assertNotNull(main.mGLView.mRenderer);
		assertTrue(MainActivity.db.isOpen());
		assertEquals(0, MainActivity.googleDBmgr.queryOrderList(MainActivity.db).getCount());
		HashMap<String, String> prop = new HashMap<String, String>();
		Bridge.loadProperties(Bridge.getResPath(MainActivity.RES_PATH_NAME) + "game.prop", prop);
		assertEquals("127.0.0.1:8765", prop.get("passporturl"));
	}
}

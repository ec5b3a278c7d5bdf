/*
 * Tests what the app persists: Store's state across a simulated restart, JournalBudget's daily
 * count and rollover, and AIKeyStore's validation and stored form. fresh() is called mid-test to
 * drop the singletons, so the next get reads from disk.
 */
package com.fenmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDate;

/** What the app keeps on the phone: the state file, the journal budget and the AI key. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends Fresh {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test public void stateSurvivesARestartAndUnnamedPhotosAreDropped() throws Exception {
		Store.get(app).change(s -> s.managed.add("com.example.video"));
		File photos = new File(app.getFilesDir(), "photos");
		assertTrue(photos.mkdirs());
		File stray = new File(photos, "stray.jpg");
		assertTrue(stray.createNewFile());
		// No memory names stray.jpg, so reloading the Store removes it while keeping the managed
		// app and setting day to today.
		fresh();
		assertTrue(Store.get(app).snapshot().managed.contains("com.example.video"));
		assertEquals(LocalDate.now().toString(), Store.get(app).snapshot().day);
		assertFalse(stray.exists());
	}

	@Test public void journalBudgetRollsOverAndTakesThePagesLargerCount() {
		JournalBudget budget = JournalBudget.get(app);
		String today = LocalDate.now().toString();
		// Of the page's two counts for today the larger, 60 000, is kept, and the count for
		// yesterday is ignored. A native spend of 5 000 then gives 65 000 used and 1 800 000 − 65
		// 000 = 1 735 000 left.
		budget.reconcile(today, 60_000);
		budget.reconcile(today, 20_000);
		budget.reconcile(LocalDate.now().minusDays(1).toString(), 600_000);
		assertEquals(60_000, budget.used());
		budget.spend(5_000);
		assertEquals(30 * 60_000L - 65_000, budget.balance());
		// Setting the stored day to a past date makes used() read 0, so the rollover happens when
		// the count is read.
		app.getSharedPreferences("fenmetix-journal-budget", Context.MODE_PRIVATE).edit().putString("day", "2020-01-01").commit();
		assertEquals(0, budget.used());
	}

	@Test public void aiKeyIsKeptEncryptedAndMalformedKeysAreRefused() throws Exception {
		AIKeyStore keys = new AIKeyStore(app);
		try {
			// A key containing a space is refused, and nothing is stored.
			keys.save("sk-12 34");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(keys.ready());
		keys.save("sk-abcDEF123");
		assertTrue(keys.ready());
		assertEquals("sk-abcDEF123", keys.read());
		// The stored preference does not contain the key's text.
		assertFalse(app.getSharedPreferences("fenmetix-ai", Context.MODE_PRIVATE).getString("key", "").contains("abcDEF"));
		keys.clear();
		assertFalse(keys.ready());
		assertEquals("", keys.read());
	}
}

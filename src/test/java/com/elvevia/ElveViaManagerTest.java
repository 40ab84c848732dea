package com.elvevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.SQLException;

import com.elvevia.bin.Album;
import com.elvevia.bin.Gallery;
import com.elvevia.bin.Photo;
import com.elvevia.db.DBHelper;
import com.elvevia.db.DBInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The customer's galleries, albums and photos fetched from the gallery host into the local store, page by page. */
@RunWith(RobolectricTestRunner.class)
public class ElveViaManagerTest {

	private StubServer server;
	private final List<ArrayList<Gallery>> results = new ArrayList<ArrayList<Gallery>>();

	private final ElveViaManager.OnGetElveViaInterface listener = new ElveViaManager.OnGetElveViaInterface() {
		@Override
		public void onSuccess(ArrayList<Gallery> galleries) {
			results.add(galleries);
		}

		@Override
		public void onFailed() {
			results.add(null);
		}
	};

	@Before
	public void setUp() {
		TestUtil.resetApp();
		// both singletons keep the previous test's application and load state
		ReflectionHelpers.setStaticField(ElveViaManager.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(DBInstance.class, "INSTANCE", null);
		server = StubServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadsGalleriesAlbumsAndPhotosPageByPage() {
		ElveViaManager manager = ElveViaManager.getInstance(RuntimeEnvironment.getApplication());
		DBInstance db = DBInstance.getInstance(RuntimeEnvironment.getApplication());
		manager.startGetVAlbums(listener, true, 0);
		waitForResults(1);

		// newest gallery first, each with its albums of the first page (newest first)
		ArrayList<Gallery> galleries = results.get(0);
		assertEquals(2, galleries.size());
		assertEquals("百天照", galleries.get(0).getName());
		assertEquals("album1", galleries.get(0).getAlbums().get(0).getId());
		List<Photo> photos = galleries.get(0).getAlbums().get(0).getPhotos();
		assertEquals(12, photos.size());
		assertEquals("p01", photos.get(0).getId());
		assertEquals(11, photos.get(11).getIndex());
		assertTrue(photos.get(11).isMp4());
		assertEquals("周岁照", galleries.get(1).getName());
		assertEquals(4, galleries.get(1).getAlbums().size());
		assertEquals("album2", galleries.get(1).getAlbums().get(0).getId());

		// a later caller without refresh is handed the same result
		manager.startGetVAlbums(listener, false, 0);
		assertEquals(galleries, results.get(1));

		// the store holds the first page only, until the next one is fetched
		assertEquals(0, db.getAlbums(5).size());
		manager.startGetVAlbums(listener, true, 5);
		waitForResults(3);
		assertEquals(5, db.getAlbums(0).size());
		List<Album> second = db.getAlbums(5);
		assertEquals(1, second.size());
		assertEquals("album6", second.get(0).getId());
		assertEquals("g2", second.get(0).getGalleryId());
		assertEquals("photo/a06", second.get(0).getPhotos().get(0).getPath());

		// reloading from the first page replaces what was stored, nothing twice
		manager.startGetVAlbums(listener, true, 0);
		waitForResults(4);
		assertEquals(12, results.get(3).get(0).getAlbums().get(0).getPhotos().size());
		assertEquals(4, results.get(3).get(1).getAlbums().size());
		assertEquals(0, db.getAlbums(5).size());
	}

	@Test
	public void aStoreThatFailedToOpenOpensOnTheNextCall() {
		// a folder where the database file goes fails the first open, as full storage would
		File file = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DB_NAME);
		assertTrue(file.mkdirs());
		DBInstance db = DBInstance.getInstance(RuntimeEnvironment.getApplication());
		assertThrows(SQLException.class, () -> db.getGalleries());
		assertTrue(file.delete());
		assertEquals(0, db.getGalleries().size());
	}

	private void waitForResults(final int count) {
		TestUtil.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return results.size() == count;
			}
		});
	}
}

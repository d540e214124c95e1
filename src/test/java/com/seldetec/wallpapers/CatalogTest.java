/*
 * Checks Catalog against Robolectric's application context: an unknown id falls back to the first
 * wallpaper, dark mode picks a night partner only when one exists, and update keeps only catalogs
 * that parse and change.
 */
package com.seldetec.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void anAbsentIdFallsBackToTheFirstWallpaper() {
        List<Catalog.Wall> walls = Catalog.all(c);
        // Bundled order is golden_eclipse at 0, then neon_hood at 1.
        assertEquals(1, Catalog.indexOf(walls, "neon_hood"));
        assertEquals(0, Catalog.indexOf(walls, "gone"));
        assertEquals("golden_eclipse", Catalog.forMode(c, "gone", false).id);
    }

    @Test
    public void darkModePicksTheNightPartnerOnlyWhenThereIsOne() {
        Catalog.update(c, MainActivityTest.NIGHT_PAIR);
        assertEquals("dusk", Catalog.forMode(c, "dawn", true).id);
        assertEquals("dawn", Catalog.forMode(c, "dawn", false).id);
        // neon_hood has no nightId, so dark mode returns it unchanged.
        assertEquals("neon_hood", Catalog.forMode(c, "neon_hood", true).id);
    }

    @Test
    public void updateKeepsOnlyAValidChangedCatalog() {
        // An entry with only an id fails getString on "name", so parse throws, update returns
        // false and only the 2 bundled walls remain.
        assertFalse(Catalog.update(c, "{\"walls\":[{\"id\":\"x\"}]}"));
        assertFalse(Catalog.update(c, "not json"));
        assertEquals(2, Catalog.all(c).size());
        assertTrue(Catalog.update(c, MainActivityTest.NIGHT_PAIR));
        // 2 bundled plus dawn and dusk gives 4.
        assertEquals(4, Catalog.all(c).size());
        assertFalse(Catalog.update(c, MainActivityTest.NIGHT_PAIR));
        // The replace is case-sensitive, so only dusk's name changes. The text differs, so update
        // stores it, and index 3 (dusk) reads "Late dusk".
        assertTrue(Catalog.update(c, MainActivityTest.NIGHT_PAIR.replace("Dusk", "Late dusk")));
        assertEquals("Late dusk", Catalog.all(c).get(3).name(c));
    }
}

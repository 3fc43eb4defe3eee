/*
 * Builds the category list from a collection holding one lift, then adds a green after buildView
 * and checks that the adapter sees it without being built again.
 */
package milator.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import milator.pois.PoiCollectionImpl;
import milator.pois.PoiGenericWithCategory;

/** The waypoints listed by category: a loaded collection that grows is listed whole. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPoiListAdapterTest {

	@Test
	public void aCollectionThatGrowsIsListedWhole() {
		PoiCollectionImpl pois = new PoiCollectionImpl();
		pois.setKey("lifts");
		pois.addPoi(PoiCollectionImpl.makePoiImpl(1, 1, Float.NaN, 2, PoiGenericWithCategory.LIFT));
		CategoryPoiListAdapter adapter = new CategoryPoiListAdapter(RuntimeEnvironment.getApplication());
		adapter.buildView(pois);

		// The two POIs have different categories, so two groups of one child each are expected.
		pois.addPoi(PoiCollectionImpl.makePoiImpl(2, 2, Float.NaN, 2, PoiGenericWithCategory.GREEN));
		assertEquals(2, adapter.getGroupCount());
		assertEquals(1, adapter.getChildrenCount(1));
	}
}

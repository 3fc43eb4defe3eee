/*
 * Shows a purchasable catalog and buys the item the user taps. onCreate builds the list and
 * refresh button, then creates a CatalogRefreshUtil for this activity and starts a refresh;
 * updateCatalog and setRefreshButtonVisibility carry results back to the screen. A tapped row
 * passes its sku to the AppStore made by prepareInAppBilling, and the boolean answer becomes the
 * info dialog's text.
 */
package com.example.dungeons;

import java.util.Enumeration;
import java.util.Vector;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import milator.storage.CatalogEntry;
import milator.view.ActivityWithBuiltInDialogs;
import milator.view.R;
import milator.view.VectorBasedListAdapter;

/**
 * The purchase screen: lists the in-app catalog that CatalogRefreshUtil fetches, with a refresh
 * button, and sends a chosen item to the store; the store's answer is shown in the info dialog.
 */
public class Dungeons extends ActivityWithBuiltInDialogs {

	private CatalogRefreshUtil _catalogRefreshUtil;
	private VectorBasedListAdapter _listAdapter;
	private Button _refreshButton;
	private AppStore _appStore = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Purchase Chart Folios");
		// Runs first so _listAdapter and _refreshButton are set before the first refresh starts.
		setupView();
		_catalogRefreshUtil = new CatalogRefreshUtil(this);
		_catalogRefreshUtil.setUpView();
		_catalogRefreshUtil.refreshCatalogList();
	}

	private void setupView() {
		setContentView(R.layout.dungeons);

		_refreshButton = (Button)findViewById(R.id.dungeonsRefreshButton);
		_refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_catalogRefreshUtil.refreshCatalogList();
			}
		});

		_listAdapter = new VectorBasedListAdapter(this);
		ListView itemsView = (ListView)findViewById(R.id.dungeonsCatalogList);
		itemsView.setAdapter(_listAdapter);
		itemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				VectorBasedListAdapter.KeyValueListElement ele =
						(VectorBasedListAdapter.KeyValueListElement)_listAdapter.getItem(position);
				// The key is the entry's sku and the name its display name, as updateCatalog
				// stored them.
				purchase(ele.getKey(), ele.getName());
			}
		});
	}

	public void setRefreshButtonVisibility(int visibility) {
		_refreshButton.setVisibility(visibility);
	}

	public void updateCatalog(Vector catalog) {
		// The list is rebuilt from scratch, so an empty catalog leaves it empty. Every element
		// must be a CatalogEntry or the cast throws.
		_listAdapter.removeAllElements();
		Enumeration iter = catalog.elements();
		while (iter.hasMoreElements()) {
			CatalogEntry entry = (CatalogEntry)iter.nextElement();
			_listAdapter.addElement(new VectorBasedListAdapter.KeyValueListElement(entry.sku, entry.displayName));
		}
		// One notification after all adds, so the list view redraws once.
		_listAdapter.notifyDataSetChanged();
	}

	public void prepareInAppBilling() {
		// Repeated calls keep the first AppStore; until the first call _appStore is null.
		if (_appStore == null) {
			_appStore = new AppStore(this);
		}
	}

	private void purchase(String sku, String displayName) {
		boolean paid = _appStore.requestPurchase(sku);
		String mesg;
		if (paid) {
			mesg = displayName + " was purchased.";
		}
		else {
			mesg = displayName + " was not purchased: the store answered unpaid.";
		}
		// The dialog text must be set before showDialog asks for INFO_DIALOG.
		prepareInfoDialog("Purchase", mesg, null);
		showDialog(INFO_DIALOG);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			return actionBarButtonClick();
		}
		// Other menu items are left unconsumed.
		return false;
	}

	@Override
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}
}

/*
 * Hands its whole setup to ImportFromEmailBase.OnCreateBody, and lets the action-bar home button
 * run the default back action; other menu items return false.
 */
package milator.view;

import android.os.Bundle;
import android.view.MenuItem;

public class ImportFromEmailActivity extends ActivityWithBuiltInDialogs {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImportFromEmailBase.OnCreateBody(this);
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=false;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		ret=actionBarButtonClick();
	    		break;
	    }
		return ret;
	}

	@Override
	protected boolean actionBarButtonClick() {
		return defaultBackButtonAction();
	}	
	
}

/*
 * Hosts a DigitalProductFragment built from the "product" Bundle extra, in a window whose action
 * bar overlays the content.
 */
package com.melnobex.com.btsuccess.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.melnobex.com.btsuccess.app.Fragments.DigitalProductFragment;

public class DigitalProductActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must come before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		setContentView(R.layout.activity_digital_product);
		
		// On recreation the FragmentManager restores the existing fragment, so adding it only on a
		// fresh start avoids a duplicate.
		if(savedInstanceState == null){
			Bundle extras = getIntent().getBundleExtra("product");
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			DigitalProductFragment fragment = new DigitalProductFragment();
			fragment.setArguments(extras);
			ft.add(R.id.digitalProductsContainer, fragment);
			ft.commit();
		}
	}
}

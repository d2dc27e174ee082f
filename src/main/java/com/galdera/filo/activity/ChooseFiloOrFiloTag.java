/*
 * Shows a screen with a custom title bar, runs ListDeviceLoader against this activity and offers a
 * buy button. onCreate does all the setup in order: it sets the layout before looking up views,
 * then attaches a click handler. That handler opens a shop page in an external viewer and records
 * a metrics event. The app bar's home item and the back key both close the activity.
 */
package com.galdera.filo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.ListDeviceLoader;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;

/**
 * The Class ChooseFiloOrFiloTag lets the user choose a device and offers a buy button.
 *
 */
public class ChooseFiloOrFiloTag extends AppCompatActivity {
	
	/** The appbar. */
	private CustomizeAppBar appbar;
	
	/** The buy now. */
	private RelativeLayout buy_now;
	/** The buy now text. */
	private TextView buy_now_text;

	LinearLayout filo;
	LinearLayout filotag;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or the buy button lookup
		// would find nothing.
		setContentView(R.layout.activity_choose_filo_or_filo_tag);
		FiloConfiguration.checkFontAndZoomSettings(this);
		// set app bar
		appbar = new CustomizeAppBar(this, getString(R.string.choose_filo_title));

		new ListDeviceLoader();
		ListDeviceLoader.loader(this);
		// set buy button
		buy_now = (RelativeLayout) findViewById(R.id.buy_now_button);
		buy_now_text = (TextView) buy_now.findViewById(R.id.buy_now_text);

		// The buy label is a format string filled with the device name resource.
		buy_now_text.setText(getString(R.string.menu_buy_filo, getString(R.string.device_name)));

		buy_now.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String buy_filo_url = SettingPreference.getInstance().getBuyNowUrl(ChooseFiloOrFiloTag.this);
				boolean matched = false;
				try {
					// A null stored URL makes matcher throw, and the empty catch swallows it, so
					// matched stays false and the default shop is used.
					matched = Patterns.WEB_URL.matcher(buy_filo_url).matches();
				} catch (Exception ex) { }
				// fall back to the default shop when the stored URL is missing or invalid
				String url = ChooseFiloOrFiloTag.this.getString(R.string.uri_shop);
				// Only a stored value that matches the web URL pattern and is non-empty replaces
				// uri_shop; plain text like "shop" keeps the default.
				if (matched && buy_filo_url != null && !buy_filo_url.isEmpty()) {
					url = buy_filo_url;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				// The event is logged after launch, so if startActivity throws because no app
				// handles the intent, nothing is recorded.
				AppMetrics.getInstance(ChooseFiloOrFiloTag.this).logSimpleEvent(ChooseFiloOrFiloTag.this.getString(R.string.wizmenubuyfilo));
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			return true;

		}

		// Any item other than home is reported as unhandled.
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Calling finish after the default back handling makes sure the activity closes.
		finish();
	}
}

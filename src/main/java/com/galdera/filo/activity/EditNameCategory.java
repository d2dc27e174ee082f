/*
 * Reads the device and two flags from the launching intent, marks the current category among eight
 * round buttons and fills the name field. Clicks change a local category code, and a text watcher
 * turns the save button on or off. Save writes the name and category into the received Filo, hands
 * it to Repository and, when a cloud user is signed in, pushes the repository's device list
 * through FirebaseRepository. Save, the toolbar arrow and system back all end in onBackPressed, so
 * NavigationUtility picks the next screen using the flags as they were read.
 */
package com.galdera.filo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.CategoryDrawable;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CircleButton;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;

/**
 * Renames an existing device and changes its category, on the form of SetupFiloNameCategory
 * filled with the current values. Save stores both locally and in the cloud; save and back both
 * return to DetailSettings with the device and the control flags it was opened with.
 */
public class EditNameCategory extends AppCompatActivity {

    /**
     * The object received from the intent; save changes it in place, so the object passed on when
     * leaving carries the new name and category.
     */
    private Filo filo;
    /**
     * Read once from the intent, defaulting to false, and used only to pass back to
     * NavigationUtility when leaving.
     */
    private boolean controlBT, controlGeneral;
    /**
     * Starts as the stored category and follows the last clicked button; it reaches filo only on
     * save, so leaving without saving drops the choice.
     */
    private int category_code;
    /**
     * The button shown as chosen; null when no button maps to the stored category, so the first
     * click only activates its own button.
     */
    private CircleButton prevButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before inflating, so the views are built with the font scale already reset.
        FiloConfiguration.checkFontAndZoomSettings(this);
        setContentView(R.layout.activity_setup_filo_name_category);

        // Without extras or a "FILO" parcelable this throws before anything is drawn.
        filo = getIntent().getExtras().getParcelable("FILO");
        controlBT = getIntent().getBooleanExtra("CONTROL_BT", false);
        controlGeneral = getIntent().getBooleanExtra("CONTROL_GENERAL", false);
        category_code = filo.getCategory();

        new CustomizeAppBar(this, getString(R.string.setting_title));
        ((TextView) findViewById(R.id.setting_tip)).setText(getString(R.string.setting_tip,
                FiloType.FILOTAG.equals(filo.getType()) ? "Filo Tag" : getString(R.string.device_name)));
        // Preview of the chosen category, redrawn on every click.
        final CircleImageWithCorner choosed_category = (CircleImageWithCorner) findViewById(R.id.choosed_category);
        choosed_category.setColor(this, R.color.white, R.color.green_corner, R.color.green_corner, CategoryDrawable.category2drawable(category_code));

        int[] buttonIds = {R.id.choose_category_carkey_button, R.id.choose_category_wallet_button, R.id.choose_category_bag_button,
                R.id.choose_category_key_button, R.id.choose_category_backpack_button, R.id.choose_category_laptop_button,
                R.id.choose_category_car_button, R.id.choose_category_other_button};
        // The button of the current category starts activated; a click moves the choice as in
        // SetupFiloNameCategory.
        for (int id : buttonIds) {
            final CircleButton button = (CircleButton) findViewById(id);
            if (CategoryDrawable.idButton2category(id) == category_code) {
                button.setActivated(true);
                prevButton = button;
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    button.setActivated(true);
                    // Clicking the already active button skips the deactivation, so it stays on.
                    if (prevButton != null && prevButton != button)
                        prevButton.setActivated(false);
                    prevButton = button;
                    // Uses the same id-to-category mapping that picked the starting button.
                    category_code = CategoryDrawable.idButton2category(button.getId());
                    choosed_category.setColor(EditNameCategory.this, R.color.white, R.color.green_corner, R.color.green_corner, CategoryDrawable.category2drawable(category_code));
                }
            });
        }

        final EditText edit_filoname = (EditText) findViewById(R.id.filo_name_edit);
        final Button save_button = (Button) findViewById(R.id.setup_name_category_button_continue);
        // An empty name keeps the save button off.
        edit_filoname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                save_button.setEnabled(s.length() > 0);
            }
        });
        // The watcher is attached first, so this setText runs it and sets the save button for the
        // stored name; an empty stored name leaves save disabled.
        edit_filoname.setText(filo.getName());

        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only place the name and category are written, on the shared filo, before
                // saving locally.
                filo.setName(edit_filoname.getText().toString());
                filo.setCategory(category_code);
                Repository repository = Repository.getInstance(EditNameCategory.this);
                repository.updateNameCategory(filo);
                FirebaseRepository fbRep = FirebaseRepository.getInstance();
                // Only makes sure the auth listener object exists; whether the cloud is written
                // depends on getUser below.
                fbRep.instantiateFirebaseAuth();
                // Signed out, only the local save happens; signed in, the whole list from
                // getFiloDeviceByUser is pushed, not just this device.
                if (fbRep.getUser() != null)
                    fbRep.updateFiloList(repository.getFiloDeviceByUser());
                // Leaves through the same path as back, so the edited filo goes to
                // NavigationUtility.
                onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts as back; any other item is left unhandled by returning false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the next screen comes from NavigationUtility, using the device
        // and the flags from onCreate.
        new NavigationUtility().editNameCategoryBackOrEdit(this, filo, controlBT, controlGeneral);
    }
}

/*
 * Walks from DetailSettings to EditNameCategory and back. The editor opens with the stored name,
 * keeps Save disabled while the name is empty, and on Save stores the new name and category both
 * locally and in the cloud, then starts DetailSettings, which shows the new name in its app bar.
 */
package com.galdera.filo.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: a tag's new name and category, edited from its settings, stored and shown on return. */
@RunWith(PhoneRunner.class)
public class EditNameCategoryTest {

    @Test
    public void newNameAndCategoryAreStoredAndShownOnReturn() {
        StoredTag.store("Keys");
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        settings.findViewById(R.id.edit_name_category).performClick();
        // Settings finishes as it starts the editor, so the editor is built from the intent it
        // left.
        assertTrue(settings.isFinishing());
        EditNameCategory editor = Robolectric.buildActivity(EditNameCategory.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText name = editor.findViewById(R.id.filo_name_edit);
        assertEquals("Keys", name.getText().toString());

        // An empty name keeps Save off.
        name.setText("");
        assertFalse(editor.findViewById(R.id.setup_name_category_button_continue).isEnabled());
        name.setText("Car keys");
        // The car category is stored as 8, held as an int locally and read back from the cloud as
        // the long 8L.
        editor.findViewById(R.id.choose_category_car_button).performClick();
        editor.findViewById(R.id.setup_name_category_button_continue).performClick();

        assertEquals("Car keys", StoredTag.stored().getName());
        assertEquals(8, StoredTag.stored().getCategory());
        assertEquals("Car keys", StoredTag.cloud("name"));
        assertEquals(8L, StoredTag.cloud("category"));
        Intent back = shadowOf(editor).getNextStartedActivity();
        assertEquals(DetailSettings.class.getName(), back.getComponent().getClassName());
        // The returned intent is used to build a fresh settings screen, as the system would.
        settings = Robolectric.buildActivity(DetailSettings.class, back).setup().get();
        assertEquals("Car keys", ((TextView) settings.findViewById(R.id.title_appbar)).getText().toString());
    }
}

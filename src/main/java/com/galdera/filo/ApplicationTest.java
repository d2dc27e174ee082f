/*
 * Base instrumentation test that builds its fixture from the plain Application class.
 */
package com.galdera.filo;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}

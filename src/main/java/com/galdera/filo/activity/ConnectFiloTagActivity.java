package com.galdera.filo.activity;

/**
 * The FILO-TAG twin of ConnectFilo: the same screen, which scans for a FILO-TAG and shows the
 * error dialogs in their FILO-TAG form.
 */
public class ConnectFiloTagActivity extends ConnectFilo {

    @Override
    protected boolean isFiloTag() {
        return true;
    }
}

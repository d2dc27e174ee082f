/*
 * Callback that receives the new checked state from SwitchAdapter.
 */
package com.galdera.filo.activity.utility.adapter;

public interface CustomSwitchInterface {

    void onCheckedChangeListener(boolean checked);
}

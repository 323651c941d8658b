/*
 * Shows the HISTORY list by giving ListFragmentActivity a HistoryFragment for that data type.
 */
package com.mirero.eyesfreereader;

import android.support.v4.app.Fragment;

public class HistoryActivity extends ListFragmentActivity {

    @Override
    protected Fragment getFragment() {
        return HistoryFragment.getInstance(History.DataType.HISTORY);
    }
}

package com.galdera.filo.activity.utility.adapter;

import android.content.Context;

import com.galdera.filo.R;

/**
 * Date adapter used for the last position time
 */

public class TimeAdapter {
    private Context context;

    public TimeAdapter(Context context) {
        this.context = context;
    }

    public String getTime(long filotime) {

        String returntime = "";

        // The elapsed time is in whole seconds. A future timestamp gives a negative value, which
        // shows as "now".
        long resume = (System.currentTimeMillis() - filotime) / 1000;

        if (resume < 60)
            returntime = context.getResources().getString(R.string.now);
        else {
            // For example, 7,200 s gives 120 minutes, then 2 hours.
            long expvalue = resume / 60;//i minuti
            if (expvalue < 60) {
                //from minutes to hr
                returntime = context.getResources().getString(R.string.pref_time) + " " + expvalue + " " + context.getResources().getString(R.string.mins);
            } else if ((expvalue = expvalue / 60) < 24) {
                //from hr to a day
                returntime = context.getResources().getString(R.string.pref_time) + " " + expvalue + " " + context.getResources().getString(R.string.hr);
            } else if ((expvalue = expvalue / 24) < 30) {
                //from day to month
                returntime = context.getResources().getString(R.string.pref_time) + " " + expvalue + " " + context.getResources().getString(R.string.days);

            } else if (expvalue / 30 <= 500) { //a 30 giorni all'incirca ci sono un mese.
                // Months are counted as 30 days each, for example 95 days shows as 3 months. Ages
                // of more than about 500 months return an empty string.
                expvalue = expvalue / 30;
                //from month to year
                returntime = context.getResources().getString(R.string.pref_time) + " " + expvalue + " " + context.getResources().getString(R.string.months);
            }
        }

        return returntime;
    }
}

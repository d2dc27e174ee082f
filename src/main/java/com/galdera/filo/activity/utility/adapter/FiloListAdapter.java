/*
 * Builds list rows for Filo devices. Each getView call fills a new list_row with the name, the
 * category icon, an address from PositionAdapter, the elapsed time from TimeAdapter and the
 * styling for the connection state. It also shows the comfort-zone icon when
 * FiloConfig.isComfortOn. INITIALIZED is drawn as connected (green), DISCONNECTED as gray, and any
 * other state as connecting with a spinning corner.
 */
package com.galdera.filo.activity.utility.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdera.filo.FiloConfig;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;

import java.util.List;

public class FiloListAdapter extends ArrayAdapter<Filo> {

    /**
     * The same list object given to the superclass; getView indexes it by position, so it must
     * hold at least as many items as the adapter reports.
     */
    List<Filo> data = null;
    private Activity context;

    public FiloListAdapter(Activity context, int resource, List<Filo> data) {
        super(context, resource, data);

        this.context = context;
        this.data = data;

    }


    /**
     * The lint warning is suppressed because the row is inflated with a null parent.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertview, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertview is never reused, so no state carries
        // over from an earlier row.
        View row = inflater.inflate(R.layout.list_row, null);

        TextView nametv = (TextView) row.findViewById(R.id.detail_list_filo_name);
        TextView pos = (TextView) row.findViewById(R.id.detail_list_last_seen_address);
        TextView press_text = (TextView) row.findViewById(R.id.detail_list_press);

        TextView time_text = (TextView) row.findViewById(R.id.detail_list_last_seen_time);
        CircleImageWithCorner img = (CircleImageWithCorner) row.findViewById(R.id.icon_category);

        ImageView corner = (ImageView) row.findViewById(R.id.icon_corner);
        ImageView clock = (ImageView) row.findViewById(R.id.list_lastseen_clock);


        final Filo filo = data.get(position);
        nametv.setText(filo.getName());

        // Uses the one-argument category2drawable, so unlisted categories show the other icon; the
        // null theme loads the drawable without theme attributes.
        img.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), CategoryDrawable.category2drawable(filo.getCategory()), null));

        // Colors and corner spinner are set from the state first; the text styling for the same
        // state follows below.
        changeStateConnectingImage(filo.getState_connection(), img, corner);


        // Resolves the address on the calling thread unless the coordinates equal the last lookup.
        // The resolved string, possibly empty, is written back into the Filo before being shown.
        String position_address = PositionAdapter.getInstance().getMyPosAddress(filo.getLatitude(), filo.getLongitude(), context);
        filo.setPosition(position_address);
        pos.setText(filo.getPosition());

        final long time = filo.getLastTimePosition();
        // Relative to now: a fix 90 seconds old gives 90/60 = 1, shown as pref_time + " 1 " +
        // mins.
        String timestr = new TimeAdapter(context).getTime(time);

        time_text.setText(timestr);


        // Only INITIALIZED counts as connected, with the press hint and gray clock; every other
        // state, connecting included, gets the red last-seen style.
        if (filo.getState_connection() == ConnectionState.INITIALIZED) {
            press_text.setText(context.getString(R.string.press_address));
            disconnect_lastSeen(false, time_text, clock);
        } else {
            press_text.setText(context.getString(R.string.detail_list_last_seen));
            disconnect_lastSeen(true, time_text, clock);
        }


        if (FiloConfig.isComfortOn) {

            ImageView comfortzone = (ImageView) row.findViewById(R.id.comfortactive);
            comfortzone.setVisibility(View.VISIBLE);
            // Codes 0 and unrecognized values hide the icon, 1 shows it enabled and 2 shows it
            // temporarily disabled; this overrides the VISIBLE set just above.
            switch (filo.getComfortActivated()) {
                case 0:
                    comfortzone.setImageResource(R.drawable.cz_disable);
                    comfortzone.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    comfortzone.setImageResource(R.drawable.cz_enable);
                    comfortzone.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    comfortzone.setImageResource(R.drawable.cz_disable_temp);
                    comfortzone.setVisibility(View.VISIBLE);
                    break;
                default:
                    comfortzone.setImageResource(R.drawable.cz_disable);
                    comfortzone.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        return row;

    }

    private void changeStateConnectingImage(int state_connection, CircleImageWithCorner img, ImageView corner) {

        if (state_connection == ConnectionState.INITIALIZED) {
            // connecting(false) applies the connecting colors and hides the corner, then
            // connected() overwrites the colors; swapping the two would leave the connecting
            // colors.
            connecting(false, img, corner);
            connected(img);
        } else if (state_connection == ConnectionState.DISCONNECTED) {
            connecting(false, img, corner);
            disconnect(img);
        } else {
            connecting(true, img, corner);
        }
    }


    private void connected(CircleImageWithCorner img) {
        img.setColorIcon(context, R.color.white, R.color.green_corner, R.color.green_corner);
    }

    void disconnect(CircleImageWithCorner img) {

        img.setColorIcon(context, R.color.white, R.color.grayDisc_c0c0c0, R.color.grayDisc_c0c0c0);
    }


    public void connecting(boolean connecting, final CircleImageWithCorner img, final ImageView corner) {

        // Always applied first; the connected and disconnected paths overwrite these colors after
        // this call returns.
        img.setColorIcon(context, R.color.white, R.color.green_connecting, R.color.transparent);
        if (connecting) {

            corner.setVisibility(View.VISIBLE);


            // keeps the corner spinning by restarting the rotation at the end of each turn
            Runnable cprogress = new Runnable() {
                @Override
                public void run() {

                    // Each end action starts another 2000 ms full turn while the row is on screen;
                    // a row the list has dropped stops at the end of its turn.
                    if (corner.isAttachedToWindow())
                        corner.animate().rotationBy(360).withEndAction(this)
                                .setDuration(2000).setInterpolator(new LinearInterpolator()).start();
                }
            };

            // Starts the first full turn; cprogress chains each later turn from its end action.
            corner.animate().rotationBy(360).withEndAction(cprogress)
                    .setDuration(2000).setInterpolator(new LinearInterpolator()).start();

            // Nothing here makes it clickable again, but each row is inflated fresh, so later
            // states start from the layout default.
            img.setClickable(false);
        } else {

            if (corner.getAnimation() != null) {
                corner.getAnimation().reset();
            }
            // INVISIBLE rather than GONE, so the corner keeps its layout space and the row does
            // not shift.
            corner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * true gives red time text and the disconnected clock icon; false gives gray text and the
     * normal clock.
     */
    void disconnect_lastSeen(boolean disconnect, TextView time_text, ImageView clock) {
        if (disconnect) {
            time_text.setTextColor(ContextCompat.getColor(context, R.color.red));
            clock.setImageResource(R.drawable.detail_icon_last_seen_disc);
        } else {
            time_text.setTextColor(ContextCompat.getColor(context, R.color.gray878787));
            clock.setImageResource(R.drawable.detail_icon_clock);
        }

    }

}

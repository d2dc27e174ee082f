/*
 * Singleton that draws one tag's last known position on a GoogleMap: a colored accuracy circle
 * plus a pin built from a layered drawable with the tag's category icon. uploadMap stores the tag,
 * picks a zoom from its accuracy, draws the pin and sets the camera listeners. updateIconOnMap
 * redraws on the map kept from uploadMap. As the camera moves, the accuracy radius is turned into
 * screen pixels, and the pin gets an invisible icon once the circle is wider than half the pin.
 * addComponent2Map must run before the camera moves, since the move listener shows the centre
 * button. updateInfoLocation fills text views with the last-seen address and time.
 */
package com.galdera.filo.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.CategoryDrawable;
import com.galdera.filo.activity.utility.adapter.PositionAdapter;
import com.galdera.filo.activity.utility.adapter.TimeAdapter;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapHelper {


    /**
     * Holds the Context from the first getInstance call; Contexts passed on later calls are
     * ignored.
     */
    static MapHelper instance;
    private Marker marker;
    private LatLng point_center;
    /**
     * Last camera target set by uploadMap, which the centre button jumps back to.
     */
    private CameraUpdate center;
    private Context context;
    private Filo filo;
    private GoogleMap mMap;
    /**
     * Earth's equatorial circumference in meters, used by getPixelsPerMeter to turn meters into
     * pixels.
     */
    public double EQUATOR_LENGTH = 40075004;
    /**
     * Pin bitmap from the latest setIconOnMap, restored whenever the pin becomes visible again.
     */
    BitmapDescriptor drawableMarker;
    BitmapDescriptor invisibleMarker;
    CircleOptions circle;
    ImageButton nav2centre;
    /**
     * Width in pixels of the last pin bitmap, set by drawableToBitmap; 0 until a pin has been
     * built.
     */
    double marker_dim;

    public static MapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MapHelper(context);
        }

        return instance;
    }

    private MapHelper(Context context) {
        this.context = context;
    }

    /**
     * The button starts hidden and is shown by any camera move; clicking it recentres and hides it
     * again.
     */
    public void addComponent2Map(ImageButton nav2centre){
        this.nav2centre = nav2centre;
        nav2centre.setVisibility(View.INVISIBLE);
        enableCentreOnMarker();
    }

    public void uploadMap(GoogleMap map, boolean bool_update, Filo filo) {

        this.filo = filo;
        point_center = new LatLng(filo.getLatitude(), filo.getLongitude());


        if (map != null) {

            // Coordinates of exactly (0,0) mean the tag has never been located: the camera shows
            // the world at zoom 1, and no circle or pin is drawn.
            if (filo.getLatitude() == 0 && filo.getLongitude() == 0){
                center = CameraUpdateFactory.newLatLngZoom(point_center, 1);
            }else {
                // Without either location permission the method returns here, before the camera,
                // the listeners and mMap are updated.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                int zoom = calculate_zoom2accuracy(filo.getAccuracy());

                // A first load (bool_update false) clears the map and animates to the tag. An
                // update only redraws the pin, and moveCamera below then jumps to the same target.
                if (!bool_update) {
                    map.clear();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(point_center, zoom));
                }
                setIconOnMap(map, point_center);
                center = CameraUpdateFactory.newLatLngZoom(point_center, zoom);
            }
            map.moveCamera(center);

            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    Log.i("CAMERA","onCameraIdle"+map.getCameraPosition().zoom);
                    Log.i("CAMERA","accuracy"+MapHelper.this.filo.getAccuracy());
                    Log.i("CAMERA","ACCxPIXEL"+getPixelsPerMeter(MapHelper.this.filo.getLatitude(),map.getCameraPosition().zoom)*MapHelper.this.filo.getAccuracy());
                    // Hides the pin when the accuracy circle's radius in pixels exceeds half the
                    // pin width. With no pin (a tag never located) there is nothing to change.
                    if (marker == null) {
                        return;
                    }
                    // Example: with a 96 px pin, the pin hides once the accuracy radius exceeds 48
                    // px on screen; equal to 48 keeps it shown.
                    if (getPixelsPerMeter(MapHelper.this.filo.getLatitude(),map.getCameraPosition().zoom)*MapHelper.this.filo.getAccuracy()>marker_dim/2){
                        invisibleMarker = BitmapDescriptorFactory.fromResource(R.drawable.pixel_invisible_map);
                        marker.setIcon(invisibleMarker);
                    }else{
                        marker.setIcon(drawableMarker);
                        marker.setVisible(true);
                    }
                }
            });

            // Runs on every camera move. It requires addComponent2Map to have set nav2centre,
            // which it makes visible.
            map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    choosePinByAccuracy(map.getCameraPosition().zoom,MapHelper.this.filo);

                    nav2centre.setVisibility(View.VISIBLE);
                }
            });

            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    Log.i("CAMERA", "onCameraSTARTMove" + map.getCameraPosition().zoom);
                }
            });

            map.getUiSettings().setMapToolbarEnabled(true);

        }
        // Stored even when map is null, and later read by updateIconOnMap, choosePinByAccuracy and
        // the centre button.
        mMap = map;
    }

    /**
     * Maps accuracy in meters to a zoom band, so a looser fix shows more area: e.g. 75 m gives 15
     * and 800 m gives 10. Zero or negative accuracy falls in the first band, 18.
     */
    private int calculate_zoom2accuracy(double accuracy) {

        int zoom = 18;

        Log.i("ACCURACY",""+accuracy);

        if (accuracy<=30) {
            zoom = 18;
        }else if (accuracy<=50) {
            zoom = 16;
        } else if (accuracy<=100) {
            zoom = 15;
        } else if (accuracy<=200) {
            zoom = 14;
        } else if (accuracy<=500) {
            zoom = 13;
        } else {
            zoom = 10;
        }
        Log.i("ACCURACY",accuracy+" "+zoom);
        return zoom;
    }

    /**
     * Always stores the tag, but redraws only once uploadMap has stored a non-null map.
     */
    public void updateIconOnMap(Filo filo) {
        this.filo = filo;
        LatLng point = new LatLng(filo.getLatitude(), filo.getLongitude());
        if (mMap != null) {
            setIconOnMap(mMap, point);
        }
    }

    private void setIconOnMap(final GoogleMap map, LatLng point) {

        int colorCorner = ContextCompat.getColor(context, R.color.green_corner);
        int colorFill = ContextCompat.getColor(context,R.color.green_44db5e_alpha);

        // A disconnected tag is drawn in gray; any other state uses green.
        if (filo.getState_connection() == ConnectionState.DISCONNECTED){
            colorCorner = ContextCompat.getColor(context,R.color.gray707070);
            colorFill = ContextCompat.getColor(context,R.color.grayD707070_alpha);
        }

        // Clearing first removes the previous circle and pin, so each call leaves exactly one
        // circle on the map plus the new pin.
        map.clear();
        // A zero or negative accuracy is drawn as a 30 m circle so the circle stays visible.
        circle = new CircleOptions().center(point)
                .radius(filo.getAccuracy() > 0 ? filo.getAccuracy() : 30)
                .strokeWidth(12)
                .strokeColor(colorCorner)
                .fillColor(colorFill);
        map.addCircle(circle).setClickable(true);

        Log.i("ACCURACY",""+filo.getAccuracy());
        Log.i("DIM"," A: "+filo.getAccuracy());

        ContextCompat.getDrawable(context,
                                                    R.drawable.map_pin_circle);
        // The cast requires map_pin_circle to be a layer-list drawable.
        LayerDrawable mapPinLayers = (LayerDrawable) ContextCompat.getDrawable(context,
                R.drawable.map_pin_circle);

        if (filo != null) {
            Drawable categoryDrawable = ContextCompat.getDrawable(context,
                    CategoryDrawable.category2pinmap(filo.getCategory()));

            // The pin background layer and the category icon get the same state, so both render in
            // the disconnected look or the connected look together.
            if (filo.getState_connection() == ConnectionState.DISCONNECTED) {
                mapPinLayers.getDrawable(0).setState(new int[] {-android.R.attr.state_active});
                categoryDrawable.setState(new int[] {-android.R.attr.state_active});
            } else {
                mapPinLayers.getDrawable(0).setState(new int[] {android.R.attr.state_active});
                categoryDrawable.setState(new int[] {android.R.attr.state_active});
            }
            // Swaps the layer with id second_image for the tag's category icon before the layers
            // are flattened into a bitmap.
            mapPinLayers.setDrawableByLayerId(R.id.second_image,categoryDrawable);

            // drawableToBitmap also sets marker_dim here, which choosePinByAccuracy needs before
            // it compares sizes.
            drawableMarker = BitmapDescriptorFactory.fromBitmap(drawableToBitmap(mapPinLayers));
            // Anchor 0.5, 0.5 centres the pin on the point, matching the circle's centre.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(point)
                    .anchor(0.5f,0.5f)
                    .icon(drawableMarker);

            try {
                marker = map.addMarker(markerOptions);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            map.setOnCircleClickListener(new GoogleMap.OnCircleClickListener(){

                @Override
                public void onCircleClick(Circle circle) {
                    Log.i("CIRCLE","Clicked");
                }
            });

            if (marker!=null) {
                choosePinByAccuracy(map.getCameraPosition().zoom, filo);
            }
        }
    }

    /**
     * Renders at the drawable's intrinsic size, so the drawable must have a positive intrinsic
     * width and height for createBitmap to succeed.
     */
    public Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        Log.i("CAMERA","BITMAP W: "+canvas.getWidth()+" H: "+canvas.getHeight());

        // Records the pin width that the hide test compares against half of.
        marker_dim = canvas.getWidth();
        return bitmap;
    }

    /**
     * update UI with last Position (time and location).
     */
    public void updateInfoLocation(Filo filo, TextView address, TextView location,
                                   TextView time, ImageView icon) {


        // A last position time of 0 means no fix yet, so every view is hidden instead of filled.
        if (filo.getLastTimePosition() != 0) {
            // An INITIALIZED tag gets the press_address label; all other states get the last-seen
            // label.
            if(filo.getState_connection() == ConnectionState.INITIALIZED){
                address.setText(context.getString(R.string.press_address));
            } else {
                address.setText(context.getString(R.string.detail_list_last_seen));
            }

            // The address text is worked out from the coordinates and saved back into the tag
            // before it is shown.
            filo.setPosition(PositionAdapter.getInstance()
                    .getMyPosAddress(filo.getLatitude(), filo.getLongitude(),
                            context));
            location.setText(filo.getPosition());
            time.setText(new TimeAdapter(context).getTime(filo.getLastTimePosition()));

            address.setVisibility(View.VISIBLE);
            location.setVisibility(View.VISIBLE);
            time.setVisibility(View.VISIBLE);

            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
            }
        } else {
            address.setVisibility(View.INVISIBLE);
            location.setVisibility(View.INVISIBLE);
            time.setVisibility(View.INVISIBLE);

            if (icon != null) {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Example: at densityDpi 480 (density 3) and zoom 15, totalPixels = 256 × 3 × 32768 =
     * 25,165,824. At latitude 45°, the circumference is about 28,337,000 m, giving about 0.89 px
     * per meter, so a 50 m accuracy spans about 44 px. Each zoom step doubles the result.
     */
    public double getPixelsPerMeter (double projectionLatitude, double projectionZoom){
        //Convert meters to pixels at the given zoom and latitude,
        //in order to know the pixels that the accuracy circle occupies compared to the marker,
        //which has a fixed dimension and does not depend on zoom.
        //When the accuracy is greater than the marker dimension, the marker must be invisible.

        double pixelDensity = context.getResources().getDisplayMetrics().densityDpi / 160.0;

        // First, calculate total number of pixels possible
        double totalPixels = 256 * pixelDensity * Math.pow(2, projectionZoom);

        // Use the total number of pixels to calculate the circumference at given latitude
        double pixels =  totalPixels / (Math.cos(Math.toRadians(projectionLatitude)) * EQUATOR_LENGTH);

        Log.i("CAMERA","PIXELS "+ pixels);

        return pixels;
    }

    /**
     * Recreates the pin from the last drawableMarker if none exists, then hides or shows it by
     * comparing the accuracy radius in pixels with half the pin width.
     */
    public void choosePinByAccuracy(double zoom, Filo fil) {
        // The circle radius in pixels, since accuracy is a radius.
        double radius_pixel = getPixelsPerMeter(fil.getLatitude(),zoom)*fil.getAccuracy();

        // If mMap is null, addMarker throws NullPointerException inside the try. The catch absorbs
        // it and marker stays null, so nothing below runs.
        if (marker==null){

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(fil.getLatitude(), fil.getLongitude()))
                    .anchor(0.5f,0.5f)
                    .icon(drawableMarker);

            try {
                marker = mMap.addMarker(markerOptions);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }
        if (marker!=null) {
            // Strictly greater, so a radius equal to half the pin width keeps the pin shown.
            if (radius_pixel > marker_dim/2) {
                invisibleMarker = BitmapDescriptorFactory.fromResource(R.drawable.pixel_invisible_map);
                marker.setIcon(invisibleMarker);
                if (circle!=null)
                circle.visible(true);
            }else{
                marker.setIcon(drawableMarker);
                marker.setVisible(true);
                if (circle!=null)
                    circle.visible(false);
            }
        }

    }

    /**
     * The click jumps, without animation, to the last target uploadMap computed, not to the tag's
     * current position.
     */
    public void enableCentreOnMarker(){
        nav2centre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.moveCamera(center);
                nav2centre.setVisibility(View.INVISIBLE);
            }
        });
    }


}

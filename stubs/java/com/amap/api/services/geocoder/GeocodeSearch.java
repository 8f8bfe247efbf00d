package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Location;

import com.amap.api.services.core.LatLonPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands for the AMap search SDK's GeocodeSearch, written from this app's callers
 * (LocalImageHelper): reverse geocoding without AMap's servers. The address is that of the
 * nearest place within 100 km in a small table shipped beside this class (places.txt); a point
 * farther from all of them gets an address of empty texts. The answer reaches the listener once
 * both the query and the listener are there: a listener set after getFromLocationAsyn, as the
 * callers do, is answered at once, within setOnGeocodeSearchListener.
 */
public class GeocodeSearch {

    /** The result code of a lookup that worked. */
    private static final int SUCCESS = 1000;
    /** The farthest a point may lie from a place of the table and take its address, in metres. */
    private static final float MAX_DISTANCE = 100000f;

    /** The table's rows: latitude, longitude, province, city, district, township, street. */
    private static List<String[]> places;

    private RegeocodeResult result;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        result = new RegeocodeResult(nearest(query.getPoint()));
        deliver();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
        deliver();
    }

    private void deliver() {
        if (result != null && listener != null) {
            RegeocodeResult answer = result;
            result = null;
            listener.onRegeocodeSearched(answer, SUCCESS);
        }
    }

    private static RegeocodeAddress nearest(LatLonPoint point) {
        String[] best = null;
        float bestDistance = MAX_DISTANCE;
        float[] distance = new float[1];
        for (String[] place : places()) {
            Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                    Double.parseDouble(place[0]), Double.parseDouble(place[1]), distance);
            if (distance[0] <= bestDistance) {
                best = place;
                bestDistance = distance[0];
            }
        }
        if (best == null) {
            return new RegeocodeAddress("", "", "", "", "");
        }
        return new RegeocodeAddress(best[2], best[3], best[4], best[5], best[6]);
    }

    private static synchronized List<String[]> places() {
        if (places == null) {
            InputStream in = GeocodeSearch.class.getResourceAsStream("places.txt");
            if (in == null) {
                throw new IllegalStateException("places.txt is not on the class path");
            }
            List<String[]> table = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        table.add(line.split("\t"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("can't read places.txt", e);
            }
            places = table;
        }
        return places;
    }

    /** Told the answer to a query. */
    public interface OnGeocodeSearchListener {

        void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode);

        /** For forward geocoding, which the callers never ask for. */
        void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode);
    }
}

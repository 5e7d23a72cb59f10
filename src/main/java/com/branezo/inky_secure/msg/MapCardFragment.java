/*
 * Shows one place from a message on a Google map and offers map actions from the inbox toolbar.
 * The message key and place index come from setIndices, or from the saved bundle after a
 * configuration change, and must be in place before onViewCreated, which looks the message up in
 * MessagePool, centers the map on the chosen Place and marks it. onResume swaps the toolbar menu
 * for the map menu, whose listener uses the shared map, streetInfo, currentMarker and routeLine
 * fields to draw the device position and a connecting line, or hands the place to an external maps
 * app.
 */
package com.branezo.inky_secure.msg;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.branezo.inky_secure.InboxPage;
import com.branezo.inky_secure.R;
import com.branezo.inky_secure.helper.AppHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Locale;

public class MapCardFragment extends SupportMapFragment
{
    /**
     * Null until onViewCreated finds the place and the map is ready; getCurrentLocation returns
     * null while it is.
     */
    GoogleMap map;

    /**
     * The place being shown; it stays null when the message, its locations or the index is
     * missing, and each menu action then only logs and returns.
     */
    Place streetInfo;

    /**
     * Marker for the device position; it is removed before a new one is added, so at most one is
     * on the map, and routeLine below is replaced the same way.
     */
    Marker currentMarker;

    Polyline routeLine;

    private InboxPage inboxPage;
    /**
     * Key into MessagePool and index into that message's locations list, written by setIndices or
     * restoreState and read in onViewCreated.
     */
    private int msgUuid, streetIndex;
    private Marker lastMarker;

    /**
     * Chooses the secondary toolbar in dual pane layout and the primary one otherwise, clears
     * whatever menu it holds so earlier entries do not remain, then inflates the map menu and
     * routes its clicks to menuListener.
     */
    private void updateToolbar()
    {
        Toolbar toolbar;

        if (InboxPage.isDualPane())
        {
            toolbar = InboxPage.getSecondaryToolbar();
        }
        else
        {
            toolbar = InboxPage.getPrimaryToolbar();
        }

        Menu toolbarMenu = toolbar.getMenu();
        if (toolbarMenu != null)
        {
            toolbarMenu.clear();
        }

        toolbar.inflateMenu(R.menu.menu_map);
        toolbar.setOnMenuItemClickListener(menuListener);
    }

    /**
     * Returns the map's current my-location fix, or null when the map is missing or has no fix
     * yet; only with warningDlg set does a null result also raise a warning dialog.
     */
    private Location getCurrentLocation(boolean warningDlg)
    {
        Location loc = null;
        if (map != null)
        {
            loc = map.getMyLocation();
        }
        if (loc == null && warningDlg)
        {
                AppHelper.showDialogRes(getActivity(), R.string.title_warning,
                        R.string.location_missing);
        }
        return loc;

    }

    /**
     * The three map items return true even when streetInfo is null; a null item or any other id
     * returns false.
     */
    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem)
        {
            if (menuItem != null)
            {
                switch (menuItem.getItemId())
                {
                    case R.id.menu_place_location:
                    {
                        if (streetInfo == null)
                        {
                            Log.e("MapCardFragment", "NULL Street Info");
                            return true;
                        }

                        // Passing true makes a missing fix show the warning dialog before this
                        // action gives up.
                        final Location currentLoc = getCurrentLocation(true);
                        if (currentLoc == null || streetInfo == null)
                        {
                            Log.e("MapCardFragment", "NULL Current Location");
                            return true;
                        }

                        final LatLng currentLatLng = new LatLng(currentLoc.getLatitude(),
                                currentLoc.getLongitude());

                        if (currentMarker != null)
                        {
                            currentMarker.remove();
                        }

                        currentMarker = map.addMarker(new MarkerOptions().title(
                                getString(R.string.current_location)).position(
                                currentLatLng));

                        PolylineOptions polOpt = new PolylineOptions();
                        polOpt.add(new LatLng(streetInfo.latitude, streetInfo.longitude));
                        polOpt.add(currentLatLng);
                        polOpt.color(getResources().getColor(R.color.btn_enabled));
                        polOpt.width(1);

                        List<LatLng> points = polOpt.getPoints();
                        // The bounds grow to cover both points and the camera fits them with 100
                        // pixels of padding: a place at (48.0, 11.0) and a device at (48.1, 11.2)
                        // give a box from (48.0, 11.0) to (48.1, 11.2), so both ends stay on
                        // screen.
                        LatLngBounds.Builder bld = new LatLngBounds.Builder();
                        for (LatLng pt : points)
                        {
                            bld.include(pt);
                        }

                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), 100));

                        // Remove last drawn line
                        if (routeLine != null)
                        {
                            routeLine.remove();
                        }

                        routeLine = map.addPolyline(polOpt);

                        return true;
                    }
                    case R.id.menu_place_navigate:
                    {
                        if (streetInfo == null)
                        {
                            Log.e("MapCardFragment", "NULL Street Info");
                            return true;
                        }

                        // A missing fix does not stop this action: false suppresses the dialog,
                        // the marker and line are skipped, and navigation to the place still
                        // starts.
                        final Location currentLoc = getCurrentLocation(false);
                        if (currentLoc != null)
                        {
                            final LatLng currentLatLng = new LatLng(currentLoc.getLatitude(),
                                    currentLoc.getLongitude());

                            if (currentMarker != null)
                            {
                                currentMarker.remove();
                            }

                            currentMarker = map.addMarker(new MarkerOptions().title(
                                    getString(R.string.current_location)).position(
                                    currentLatLng));

                            PolylineOptions polOpt = new PolylineOptions();
                            polOpt.color(getResources().getColor(R.color.btn_enabled));
                            polOpt.width(1);
                            polOpt.add(new LatLng(streetInfo.latitude, streetInfo.longitude));
                            polOpt.add(currentLatLng);

                            List<LatLng> points = polOpt.getPoints();
                            LatLngBounds.Builder bld = new LatLngBounds.Builder();
                            for (LatLng pt : points)
                            {
                                bld.include(pt);
                            }

                            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), 100));

                            // Remove last drawn line
                            if (routeLine != null)
                            {
                                routeLine.remove();
                            }

                            routeLine = map.addPolyline(polOpt);
                        }
                        else
                        {
                            Log.e("MapCardFragment", "NULL Current Location");
                        }

                        // Navigate
                        String location = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)",
                                streetInfo.latitude, streetInfo.longitude, getString(R.string.place_location));
                        // The address is formatted with Locale.ENGLISH so %f always writes a dot:
                        // latitude 48.5 and longitude 11.25 give daddr=48.500000,11.250000, where
                        // a comma decimal separator would blur the comma between the two numbers.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                        // Pinning the Google Maps component makes startActivity throw
                        // ActivityNotFoundException when that app is absent, which the catch below
                        // handles.
                        intent.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            // The fallback sends the same address without a fixed component, first
                            // checking that some installed app resolves it, and shows an error
                            // dialog when none does.
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
                            if (unrestrictedIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            {
                                startActivity(unrestrictedIntent);
                            }
                            else
                            {
                                AppHelper.showDialogRes(getActivity(), R.string.title_error, R.string.maps_not_installed);
                            }
                        }
                        return true;
                    }
                    case R.id.menu_place_view:
                    {
                        if (streetInfo == null)
                        {
                            Log.e("MapCardFragment", "NULL Street Info");
                            return true;
                        }

                        // Launch Google maps
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "geo:" + streetInfo.latitude + "," + streetInfo.longitude
                                        + "?z=15"));
                        // The geo URI is built by concatenating the doubles, for example
                        // geo:48.5,11.25?z=15 for zoom level 15.
                        intent.setClassName("com.google.android.apps.maps",
                                "com.google.android.maps.MapsActivity");
                        try
                        {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            // The fallback uses a web maps address with the same coordinates and
                            // zoom, checked for a resolving app before launch as in the navigate
                            // case.
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?ll="
                                    + streetInfo.latitude + "," + streetInfo.longitude + "&q=&z=15"));
                            if (unrestrictedIntent.resolveActivity(getActivity().getPackageManager()) != null)
                            {
                                startActivity(unrestrictedIntent);
                            }
                            else
                            {
                                AppHelper.showDialogRes(getActivity(), R.string.title_error, R.string.maps_not_installed);
                            }
                        }
                        break;
                    }
                }
            }
            return false;
        }
    };

    /**
     * The public no-argument constructor lets the framework recreate the fragment; state then
     * comes from the saved bundle, not from setIndices.
     */
    public MapCardFragment()
    {
    }

    /**
     * msgIndex is stored as msgUuid, the key passed to MessagePool.getMessage.
     */
    public void setIndices(int msgIndex, int streetIndex)
    {
        msgUuid = msgIndex;
        this.streetIndex = streetIndex;

    }
    /**
     * saveState and restoreState share the two bundle keys; restoreState skips a null bundle, so
     * on first creation the values from setIndices are kept.
     */
    public void saveState(Bundle out)
    {
        out.putInt("MapCardMsgUUID", msgUuid);
        out.putInt("MapCardStreetIndex", streetIndex);
    }

    public void restoreState(Bundle in)
    {
        if (in != null)
        {
            msgUuid = in.getInt("MapCardMsgUUID");
            streetIndex = in.getInt("MapCardStreetIndex");
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must be an InboxPage, or this cast throws ClassCastException.
        inboxPage = (InboxPage)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Activity configuration changes
        restoreState(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (InboxPage.isDualPane())
        {
            InboxPage.getSecondaryToolbar();
        }
        else
        {
            InboxPage.getPrimaryToolbar();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reinstalls the map menu each time the fragment resumes.
        updateToolbar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Activity configuration changes
        saveState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Nothing is drawn when the message is gone, has no locations, or streetIndex is past the
        // end; map and streetInfo then stay null.
        Message msg = MessagePool.getMessage(msgUuid);
        if (msg != null && msg.locations != null)
        {
            if (streetIndex < msg.locations.size())
            {
                streetInfo = msg.locations.get(streetIndex);

                // If getMap returns null, streetInfo is still set: view and navigate keep working,
                // while the location action gets a null fix and shows the warning.
                map = getMap();
                if (map != null && streetInfo != null)
                {
                    // The place marker is not kept in a field, so the menu actions never remove
                    // it; enabling the my-location layer is what lets getCurrentLocation obtain a
                    // fix.
                    LatLng fromPosition = new LatLng(streetInfo.latitude, streetInfo.longitude);

                    // Move the camera instantly to position with a zoom of 13.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(fromPosition, 13));

                    // Place a marker on street position.
                    map.addMarker(new MarkerOptions()
                            .title(getString(R.string.place_location))
                            .snippet(getString(R.string.map_snippet))
                            .position(fromPosition));

                    // Current/My Location
                    map.setMyLocationEnabled(true);
                }
            }
        }
    }
}

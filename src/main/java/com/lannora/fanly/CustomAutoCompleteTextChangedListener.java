/*
 * Re-filters and re-ranks the map search suggestions on every keystroke. It saves the typed text
 * to shared preferences, or falls back to the last saved text when the field is empty. Stores are
 * kept if they lie within 20 km of the fragment's last location, when radius search is on. The
 * list is then sorted by how closely each name matches the text, and a fresh SearchAdapter is set
 * on the fragment's AutoCompleteTextView. Levenshtein turns edit distance into a 0–100 similarity
 * score that drives the sort.
 */
package com.lannora.fanly;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.lannora.generatedobjects.Store;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

//Autocompletetextview for searchbar
public class CustomAutoCompleteTextChangedListener implements TextWatcher
{
    public static final String TAG = "CustomAutoCompleteTextChangedListener.java";

    Context context;
    MapFragment frag;
    /**
     * The full candidate list; when no radius filter applies it is sorted in place, so the
     * caller's list is reordered.
     */
    ArrayList<Store> storelist;

    public CustomAutoCompleteTextChangedListener(Context context, MapFragment frag, ArrayList<Store> storelist)
    {
        this.context = context;
        this.frag = frag;
        this.storelist = storelist;
    }

    @Override
    public void afterTextChanged(Editable arg0)
    {
        //no action
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        //no action
    }

    @Override
    public void onTextChanged(CharSequence userInput, int start, int before, int count)
    {
        try
        {
            SharedPreferences preferences = MainActivity.getAppContext().getSharedPreferences("Fanly", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            String searchText;
            // Typed text is saved as CurrentMapSearch; an empty field reuses the last saved
            // search, so clearing the box keeps ranking by the previous term.
            if(userInput.toString().length() > 0)
            {
                edit.putString("CurrentMapSearch", userInput.toString());
                edit.commit();
                searchText = userInput.toString();
            }
            else
            {
                searchText = preferences.getString("CurrentMapSearch", "");
            }
            final String inputUserFinal = searchText;
            Log.e(TAG, "User input: " + inputUserFinal);
            Log.e(TAG, "Frag Actv: " + frag.actv.getText());

            frag.adapter.notifyDataSetChanged();
            ArrayList<Store> storefinallist = new ArrayList<>();
            // Filtering needs both a known location and radius mode; otherwise every store is
            // ranked.
            if (frag.LastLocation != null && frag.radiusOn)
            {
                Store s;
                for (int i = 0; i < storelist.size(); i++)
                {
                    s = storelist.get(i);

                    if (isWithinRadius(frag.LastLocation, s.Lon, s.Lat))
                    {
                        storefinallist.add(s);
                    }
                }
                //add an empty store without a name
                storefinallist.add(new Store());
            }
            else
                storefinallist = storelist;

            // Stores with a null name go last; the rest sort by descending similarity. For input
            // "cafe", "Cafe" scores 100 and "Cake" 75, so compare(Cafe, Cake) is 75 - 100 = -25
            // and Cafe comes first.
            Collections.sort(storefinallist, new Comparator() {
                   @Override
                       public int compare(Object o1, Object o2) {
                       Store p1 = (Store) o1;
                       Store p2 = (Store) o2;
                       return p1.Name == null ? 1 : p2.Name == null ? -1 : Levenshtein(inputUserFinal, p2.Name) - Levenshtein(inputUserFinal, p1.Name);
                   }
            });

            // update the adapater
            frag.adapter = new SearchAdapter(this.context, R.layout.searchlist_item, storefinallist);
            // The new adapter replaces the old one, so the dropdown shows the re-ranked list.
            frag.actv.setAdapter(frag.adapter);

        }
        catch (NullPointerException ex)
        {
            // Any failure is only printed; the previous adapter stays in place.
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // True when the store lies within 20 km of the given location.
    private boolean isWithinRadius(Location location, double lon, double lat)
    {
        // Note the parameter order is longitude, then latitude, matching the s.Lon, s.Lat call;
        // the distance is in metres, so 20000 means 20 km.
        return SphericalUtil.computeDistanceBetween(new LatLng(location.getLatitude(), location.getLongitude()), new LatLng(lat, lon)) <= 20000;

    }

    /*****************************************************************
     **
     ** Similarity of two strings as a percentage,
     ** based on their Levenshtein distance (case-insensitive).
     *****************************************************************/
    public int Levenshtein(String S1, String S2)
    {
        int M = 0;
        int N = 0;
        int Result = 0;

        if (S1 == null)
            S1 = new String("");

        if (S2 == null)
            S2 = new String("");

        // Lowercasing makes "CAFE" and "cafe" score 100.
        String SC1 = S1.toLowerCase();
        String SC2 = S2.toLowerCase();

        M = SC1.length();
        N = SC2.length();

        // Cell [i][j] holds the edit distance between the first i chars of SC1 and the first j
        // chars of SC2.
        int[][] Distance = new int[M + 1][N + 1];

        // Initialize the distance, S1 and S2 are the two strings to compare,
        // M and N are their respective lengths.
        if ((M + N) == 0)
        {
            // Two zero-length strings
            Result = 100;
        }
        else if (M == 0)
        {
            // One zero-length string
            Result = 0;
        }

        else if (N == 0)
        {
            // One zero-length string
            Result = 0;
        }

        else
        {
            int i = 0;

            // Turning a prefix of length i into an empty string takes i deletions; the row below
            // uses j insertions.
            for (i = 0; i <= M; i++)
            {
                Distance[i][0] = i;
            }

            int j = 0;

            for (j = 0; j <= N; j++)
            {
                Distance[0][j] = j;
            }

            for (i = 1; i <= M; i++)
            {
                for (j = 1; j <= N; j++)
                {

                    char Si = SC1.charAt(i - 1);
                    char Tj = SC2.charAt(j - 1);
                    int Cost = 1;

                    if (Si == Tj)
                    {
                        Cost = 0;
                    }

                    // Takes the cheapest of a deletion, an insertion or a substitution, where a
                    // substitution is free when the chars match.
                    Distance[i][j] = Math.min(
                            Math.min(Distance[i - 1][j] + 1, Distance[i][j - 1] + 1),
                            Distance[i - 1][j - 1] + Cost);
                }
            }

            // Distance scaled by the longer length: "kitten" vs "sitting" has distance 3 and max
            // length 7, so (1 - 3/7) * 100 rounds to 57.
            Result = (int) Math.round((1 - ((double) Distance[M][N] / Math.max(M, N))) * (double) 100);
        }

        return Result;
    }
}

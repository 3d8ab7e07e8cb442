/*
 * Stores the favourites as one JSON array string under PrefsName.FAVORITE_LIST, with each object
 * carrying all five ListItems fields. Loading rebuilds the list from that string, and saving
 * overwrites it whole.
 */
package com.brivetor.kino.online;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * загрузка и сохранение списка избранных каналов
 */
public class LoadSaveFavorite {

    // список избранного; пустой, если ничего не сохранено
    public static ArrayList<ListItems> LoadList(Context context) {
        ArrayList<ListItems> list = new ArrayList<>();
        try {
            // A missing key parses as "[]", so the first use gives an empty list.
            JSONArray jArray = new JSONArray(Global.getPrefs(context).getString(PrefsName.FAVORITE_LIST, "[]"));
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject o = jArray.getJSONObject(i);
                // image and image_num are optional and come back null when absent; a missing name,
                // url or country throws, which ends the loop and returns the entries read so far.
                list.add(new ListItems(o.getString("name"), o.optString("image", null), o.getString("url"),
                        o.optString("image_num", null), o.getString("country")));
            }
        } catch (JSONException e) {
            Log.e("Favorite", e.toString());
        }
        return list;
    }

    public static void SaveList(Context context, ArrayList<ListItems> list) {
        JSONArray jArray = new JSONArray();
        try {
            for (ListItems item : list) {
                // JSONObject.put with a null value removes the key, so null image fields are left
                // out and read back as null through optString's default.
                jArray.put(new JSONObject().put("name", item.name).put("image", item.image).put("url", item.url)
                        .put("image_num", item.image_num).put("country", item.country));
            }
        } catch (JSONException e) {
            Log.e("Favorite", e.toString());
        }
        // commit writes synchronously, so a LoadList right after it sees the new list; the star
        // click depends on this.
        Global.getPrefs(context).edit().putString(PrefsName.FAVORITE_LIST, jArray.toString()).commit();
    }
}

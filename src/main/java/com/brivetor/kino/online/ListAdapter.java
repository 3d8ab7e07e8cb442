/*
 * Fills each channel row with the name, a logo, a highlight and a favourite star. The logo is
 * picked in order: a bundled drawable by number, then a remote image loaded by Picasso, else the
 * default. The row at PlayerActivity.POSITION_LIST is highlighted, and the star shows whether the
 * channel is in the saved favourites. A star click reloads the favourites from preferences through
 * LoadSaveFavorite, toggles this channel, saves the list and redraws. The stored list, not the
 * adapter's data, therefore decides what the stars show.
 */
package com.brivetor.kino.online;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * строки списка телеканалов: название, логотип и кнопка избранного
 */
public class ListAdapter extends ArrayAdapter<ListItems> {

    Context context;
    int layout;

    public ListAdapter(Context context, int layout, ArrayList<ListItems> list) {
        super(context, layout, list);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is given; every view of a recycled row is set again
        // below, so no old logo, colour or listener stays.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        final ListItems item = getItem(position);
        ((TextView) convertView.findViewById(R.id.row_name)).setText(item.getName());
        ImageView image = convertView.findViewById(R.id.row_image);
        // An image_num of null or "0" means there is no bundled logo; a null, empty or "0" image
        // URL then falls through to the default.
        if (item.image_num != null && !"0".equals(item.image_num)) {
            image.setImageDrawable(ImageHelper.getImageFromNum(context, item.image_num));
        } else if (item.image != null && !"".equals(item.image) && !"0".equals(item.image)) {
            // Picasso shows the default logo while loading and again if the load fails.
            Picasso.with(context).load(item.image).placeholder(R.drawable.image_def).error(R.drawable.image_def).into(image);
        } else {
            image.setImageResource(R.drawable.image_def);
        }
        // текущий канал выделяем
        convertView.setBackgroundColor(position == PlayerActivity.POSITION_LIST
                ? context.getResources().getColor(R.color.colorRowSelected) : Color.TRANSPARENT);
        ImageView favorite = convertView.findViewById(R.id.row_favorite);
        // Reads the whole favourites list from preferences each time a row is drawn.
        favorite.setImageResource(indexOfFavorite(item, LoadSaveFavorite.LoadList(context)) >= 0 ? R.drawable.btn_star_on : R.drawable.btn_star_off);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // добавляем канал в избранное или убираем его оттуда
                ArrayList<ListItems> favorites = LoadSaveFavorite.LoadList(context);
                int index = indexOfFavorite(item, favorites);
                if (index >= 0)
                    favorites.remove(index);
                else
                    favorites.add(item);
                LoadSaveFavorite.SaveList(context, favorites);
                // Redraws so that this row's star matches the change just saved.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    // канал в избранном тот же, если совпадают название и источник
    private static int indexOfFavorite(ListItems item, ArrayList<ListItems> favorites) {
        // Matches on name and country only, so a favourite whose URL has changed still counts as
        // the same channel; returns the first match, or -1 if there is none.
        for (int i = 0; i < favorites.size(); i++) {
            if (favorites.get(i).getName().equals(item.getName()) && favorites.get(i).getCountry().equals(item.getCountry()))
                return i;
        }
        return -1;
    }
}

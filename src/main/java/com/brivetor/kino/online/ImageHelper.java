package com.brivetor.kino.online;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * логотипы каналов по номеру
 */
public class ImageHelper {

    // логотип image_<номер>, или image_def, если такого нет
    public static Drawable getImageFromNum(Context context, String num) {
        // getIdentifier gives 0 when no such drawable exists, which selects image_def.
        int id = context.getResources().getIdentifier("image_" + num, "drawable", context.getPackageName());
        return context.getResources().getDrawable(id != 0 ? id : R.drawable.image_def);
    }
}

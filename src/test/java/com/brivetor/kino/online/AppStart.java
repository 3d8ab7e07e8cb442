/*
 * Runs the whole app once against the backend data in DATA and reports what it shows. Each channel
 * row is printed as a CHANNEL line with its name, country and URL. The activity window is then
 * drawn into a bitmap and saved as a PNG under target. Native graphics mode makes the drawing
 * produce real pixels.
 */
package com.brivetor.kino.online;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: mvn test -Dtest=AppStart. Runs the app on stubs/data, prints its channel list and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends HostRunner {

    @Test
    public void run() throws Exception {
        backend = standin.Backend.start(DATA);
        startWithList();
        ListAdapter rows = PlayerActivity.listView.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            ListItems item = (ListItems) rows.getItem(i);
            System.out.println("CHANNEL " + item.getName() + " | " + item.getCountry() + " | " + item.getUrl());
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes its size from the decor view, so the view must already be laid out; a
        // zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // The quality value of 100 has no effect, because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT target/screenshot.png");
    }
}

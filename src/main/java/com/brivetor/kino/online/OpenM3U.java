/*
 * Lets the user browse external storage, starting at its root, and pick a playlist. showDir
 * rebuilds, for one folder, the parallel lists of files and names and the adapter of the list
 * view. A click on a folder, or on ".." for the parent, opens that folder. A click on a file
 * passes its absolute path to PlayerActivity.LoadNewPlayList, shows the channel list and closes
 * the picker.
 */
package com.brivetor.kino.online;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * выбор файла плейлиста .m3u в памяти устройства
 */
public class OpenM3U extends Activity {

    ListView listView;
    /**
     * Kept in the same order as the names shown, so a clicked position indexes straight into it.
     */
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    showDir(file);
                } else {
                    PlayerActivity.LoadNewPlayList(file.getAbsolutePath());
                    PlayerActivity.showList();
                    finish();
                }
            }
        });
        showDir(Environment.getExternalStorageDirectory());
    }

    // папки и файлы .m3u/.m3u8 папки; первая строка ".." ведёт вверх
    private void showDir(File dir) {
        files.clear();
        ArrayList<String> names = new ArrayList<>();
        // A folder with no parent gets no ".." row.
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            names.add("..");
        }
        // listFiles returns null for a folder that cannot be read; the view then shows only "..".
        File[] list = dir.listFiles();
        if (list != null) {
            // Sorts by File's natural path order before filtering, so folders and playlists appear
            // mixed alphabetically.
            Arrays.sort(list);
            for (File file : list) {
                // Lower-casing makes the extension check ignore case (TV.M3U is listed), while the
                // shown name keeps its original case.
                String name = file.getName().toLowerCase();
                if (file.isDirectory() || name.endsWith(".m3u") || name.endsWith(".m3u8")) {
                    files.add(file);
                    names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}

/*
 * Builds one checkbox for each entry of KEYS, labelled by the string at the same index of
 * settings_titles. Each checkbox shows and stores one boolean preference. Changing either source
 * checkbox saves the value and has PlayerActivity reload the channel list; the external player
 * checkbox only saves its value.
 */
package com.brivetor.kino.online;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * настройки: источники каналов UA и RU, внешний плеер
 */
public class Settings extends Activity {

    /**
     * The order must match settings_titles, because titles[i] labels KEYS[i]; more keys than
     * titles would throw an index error.
     */
    static final String[] KEYS = {PrefsName.CHANEL_UA, PrefsName.CHANEL_RU, PrefsName.OPEN_IN_FX_PLAYER};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] titles = getResources().getStringArray(R.array.settings_titles);
        for (int i = 0; i < KEYS.length; i++) {
            final String key = KEYS[i];
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(titles[i]);
            // источники включены по умолчанию, внешний плеер выключен
            checkBox.setChecked(Global.getPrefs(this).getBoolean(key, !key.equals(PrefsName.OPEN_IN_FX_PLAYER)));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // commit is synchronous, so the reload started next already reads the new
                    // value.
                    Global.getPrefs(Settings.this).edit().putBoolean(key, isChecked).commit();
                    // смена источника перезагружает список каналов
                    if (!key.equals(PrefsName.OPEN_IN_FX_PLAYER))
                        PlayerActivity.loadListTv();
                }
            });
            layout.addView(checkBox);
        }
        setContentView(layout);
    }
}

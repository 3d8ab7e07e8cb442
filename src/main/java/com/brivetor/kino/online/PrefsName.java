package com.brivetor.kino.online;

/**
 * ключи настроек приложения и адрес сервера
 */
public class PrefsName {
    // адрес сервера списков каналов; настоящего сервера в исходниках нет, здесь его заменитель на этой машине
    public static final String BASE_URL = "http://localhost:18089/";
    // подписка на месяц
    public static final String BUY_1_MONTH = "buy_1_month";

    /**
     * These values are the stored key names; changing one leaves already saved values unread.
     */
    public static final String LAST_CHANEL = "LAST_CHANEL";
    public static final String VIDEO_ZOOM = "VIDEO_ZOOM";
    public static final String OPEN_IN_FX_PLAYER = "OPEN_IN_FX_PLAYER";
    public static final String SHOW_RATING = "SHOW_RATING";
    /**
     * Day of the year for the rating prompt; 0 means nothing is stored.
     */
    public static final String PREFS_SHOW_RATING_DAY = "PREFS_SHOW_RATING_DAY";
    public static final String CHANEL_UA = "CHANEL_UA";
    public static final String CHANEL_RU = "CHANEL_RU";
    public static final String HOST_UA = "HOST_UA";
    public static final String HOST_RU = "HOST_RU";
    public static final String BASE_URL_RU = "BASE_URL_RU";
    public static final String VERSION = "VERSION";
    public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
    // сохранённый список избранного
    public static final String FAVORITE_LIST = "FAVORITE_LIST";
}

/*
 * Plain holder for one channel's five string fields; image and image_num may be null.
 * LoadSaveFavorite reads and writes these fields directly, and ListAdapter compares name and
 * country.
 */
package com.brivetor.kino.online;

/**
 * телеканал списка: название, логотип, адрес, номер картинки и источник ("0" UA, "1" RU)
 */
public class ListItems {
    String name;
    String image;
    String url;
    String image_num;
    String country;

    public ListItems(String name, String image, String url, String image_num, String country) {
        this.name = name;
        this.image = image;
        this.url = url;
        this.image_num = image_num;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getCountry() {
        return country;
    }
}

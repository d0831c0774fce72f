/*
 * Only public fields. FavStore's readers fill one trio of fields and leave the other three null.
 */
package com.lanvezo.app.data;

/** A favourite (name, time, imageUrl) or history (title, datetime, imgurl) entry of a film id. */
public class FavItem {

    public int id;
    public String name;
    public String time;
    public String imageUrl;
    public String title;
    public String datetime;
    public String imgurl;
}

/*
 * Holds one song-history row: title, artist, time and small and large image URLs, given to the
 * constructor in the order title, artist, image, big image, time.
 */
package com.melnetor.m290ec0dad;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time ) {
        title=_title;
        artist=_artist;
        time=_time;
        imageUrl=_image;
        bigImageUrl=_bigImage;
    }

}

/*
 * Adapts the caller's list of Song objects to song_item rows. The list is held by reference, so
 * changes to it show after notifyDataSetChanged. Rows are reused from convertView when possible
 * and filled with title, artist and time. Each image goes through an ImageLoader, which is also
 * passed the avatar drawable.
 */
package com.melnetor.m290ec0dad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    /**
     * Not a copy but the fragment's songs list, so getCount follows its current size.
     */
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list contents are
        // replaced.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Inflates only when no recycled row is offered; a reused row has its texts and image set
        // again below.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if(position < getCount()) {

            Song song = getSong(position);

            if (song != null) {
                // заполняем View в пункте списка данными песни: название, исполнитель, время
                // и картинка

                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    // песня по позиции
    Song getSong(int position) {
        return ((Song) getItem(position));
    }

}

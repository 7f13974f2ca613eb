/*
 * Shows the station's song history as a list and refreshes it each time the fragment resumes. The
 * view's ListView is bound once to an adapter over the songs list. getHistory fetches the
 * "History" data on a background thread and turns each entry of "tracks" into a Song. It then
 * hands the new list to the UI thread, which replaces the contents of songs and notifies the
 * adapter. Artwork URLs are kept only when the config reports live; time and large image are
 * always empty.
 */
package com.melnetor.m290ec0dad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    /**
     * Kept from onAttach so the background thread can post its result with runOnUiThread.
     */
    Activity activity;
    View v;

    /**
     * The same list object the adapter displays; its contents are replaced only on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<>();

    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");


        // Refetched on every resume, so returning to the screen shows the latest tracks.
        getHistory();
        super.onResume();
    }

    private void initListView () {

        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ListView lvMain = v.findViewById(R.id.lvMain);
        lvMain.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {

        Thread thread = new Thread() {

            @Override
            public void run() {

                    // A blocking network call, kept off the main thread. A null result leaves the
                    // current list as it is.
                    JSONObject json =  APIManager.getDataFromServer("History");

                ConfigSingleton config = ConfigSingleton.getInstance();
                    if (json != null) {
                        try {
                            JSONArray historyJson = json.getJSONArray("tracks");
                                        // Filled on this background thread into a list of its own,
                                        // which replaces the adapter's list on the UI thread.
                                        final ArrayList<Song> fetched = new ArrayList<>();
                                        for (int i = 0; i < historyJson.length(); i++) {

                                            JSONObject song = historyJson.getJSONObject(i);
                                            String track, artist;
                                            // Same split as the now-playing title: "Foo - Bar"
                                            // becomes track "Bar" and artist "Foo", and a title
                                            // without " - " is all track.
                                            if (!song.getString("title").contains(" - "))
                                            {track = song.getString("title"); artist = "";}
                                            else {
                                                String[] separated = song.getString("title").split(" - ", -1);
                                                track = separated[1]; artist = separated[0];
                                            }

                                            // Only the live source supplies a per-track
                                            // artwork_url; otherwise the row has no image URL.
                                            if (config.getLive()){
                                                fetched.add(new Song(track, artist, song.getString("artwork_url"), "" , ""));
                                            } else {
                                                fetched.add(new Song(track, artist, "" , "" , ""));
                                            }
                                        }
                            // The list may change and notifyDataSetChanged run only on the UI thread.
                            SongHistoryContentFragment.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    songs.clear();
                                    songs.addAll(fetched);
                                    songHistoryListAdapter.notifyDataSetChanged();
                                }
                            });


                        } catch (JSONException e) {
                            // A parse error abandons the whole fetch before anything is posted, so
                            // the list keeps its previous contents.
                            e.printStackTrace();
                    }
                    }
                }
        };
        thread.start();
        }
}

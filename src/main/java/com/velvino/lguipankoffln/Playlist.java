package com.velvino.lguipankoffln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Playlist {
    public String id;
    public String name;
    public String title;
    public String artist;
    public String description;
    public String artwork;
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the storage loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        this(storage.playlist.id, storage.playlist.name);
        title = storage.playlist.title;
        artist = storage.playlist.artist;
        description = storage.playlist.description;
        artwork = storage.playlist.artwork;
        tracks.addAll(storage.playlist.tracks);
    }

    /**
     * Reads and writes a playlist as JSON in the app's private file of a name.
     */
    public static class PlaylistStorage {
        public enum PlaylistFileState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile PlaylistFileState state = PlaylistFileState.STARTED;
        // when the file was written, in ms
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            try {
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null));
                loaded.title = json.optString("title", null);
                loaded.artist = json.optString("artist", null);
                loaded.description = json.optString("description", null);
                loaded.artwork = json.optString("artwork", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                if (!isCancelled()) {
                    state = PlaylistFileState.FINISHED;
                }
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.RUNNING;
            JSONObject json = new JSONObject();
            try {
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("artist", playlist.artist).put("description", playlist.description)
                        .put("artwork", playlist.artwork).put("timestamp", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (isCancelled()) {
                return;
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!isCancelled()) {
                state = PlaylistFileState.FINISHED;
            }
        }
    }

    /**
     * Builds a playlist with the given id and name and a track for each file of the arrays.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.STARTED;
        public String title;
        public String artist;
        public String description;
        public String artwork;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();
        private boolean mismatched;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            mismatched = titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length;
            for (int i = 0; !mismatched && i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * The playlist, or null when the arrays did not match in length or it was cancelled.
         */
        public Playlist build() {
            if (mismatched || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.title = title;
            playlist.artist = artist;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}

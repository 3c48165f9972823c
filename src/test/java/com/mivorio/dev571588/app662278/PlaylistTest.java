/*
 * Saves a fully filled playlist to a file with PlaylistLoader, reads it back with a fresh loader,
 * and checks that the folder, every other public field, the current index and each item's public
 * fields survive the round trip.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Test
    public void loadsBackEveryFieldItSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("owner", "Audio187328/playlist");
        // Each public String field except name gets its own name plus " value", and each int field
        // gets its name's length (a five-letter name gives 5), so the values differ and a field
        // dropped or swapped on save shows up.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class && !field.getName().equals("name")) {
                field.set(expander, field.getName() + " value");
            } else if (field.getType() == int.class) {
                field.setInt(expander, field.getName().length());
            }
        }
        // The loop skips these three mode fields because they are neither String nor int, so they
        // are set here.
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.expand(new String[] {"track1.wav", "http://localhost/stream"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"ASSET", "LIVE_STREAM"});
        // Only the second item gets artist, album and year, so the item comparison also covers an
        // item where they stay unset.
        expander.getItem(1).artist = "Artist";
        expander.getItem(1).album = "Album";
        expander.getItem(1).year = "1999";
        Playlist saved = expander.build();
        // A non-zero index, so the check after loading shows the index was written.
        saved.setCurrentIndex(1);

        new Playlist.PlaylistLoader(saved).save(context, "Audio187328_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio187328_playlist.json");
        Playlist loaded = loader.getPlaylist(context);

        // The loaded folder is expected to be the path's part before the slash, so folder is left
        // out of the field-by-field comparison.
        assertEquals("Audio187328", loaded.folder);
        for (Field field : Playlist.class.getFields()) {
            if (!field.getName().equals("folder")) {
                assertEquals(field.getName(), field.get(expander), field.get(loaded));
            }
        }
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        for (Field field : AudioItem.class.getFields()) {
            for (int i = 0; i < 2; i++) {
                assertEquals(field.getName(), field.get(expander.getItem(i)), field.get(loaded.getItem(i)));
            }
        }
    }
}

/*
 * Checks BrowserVideoUrl's allow-list of single-video links and MediaDuration's clock-form check,
 * label and formatting.
 */
package com.talvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The link allow-list and the playtime rules that the tabs rest on. */
public class RulesTest {
    @Test
    public void singleVideoLinksPass() {
        // Expected to pass are a watch link whose first v is a valid id, even with list first and
        // a second bad v, and a direct file link whose .MP4 extension matches regardless of case
        // and query.
        for (String url : new String[] {
            "https://www.youtube.com/watch?list=x&v=dQw4w9WgXcQ&v=bad", "https://m.youtube.com/shorts/dQw4w9WgXcQ/",
            "https://youtu.be/dQw4w9WgXcQ", "https://vimeo.com/channels/staff/123456",
            "https://www.instagram.com/reel/Cabc_1-2/", "https://x.com/someone/status/123/video/1",
            "https://www.tiktok.com/@who/video/123", "https://vm.tiktok.com/ZMabc/",
            "https://www.dailymotion.com/video/x8abc", "https://clips.twitch.tv/FunnyClip-1",
            "http://127.0.0.1:8080/media/clip.MP4?token=1"}) {
            assertTrue(url, BrowserVideoUrl.isVideoUrl(url));
        }
    }

    @Test
    public void pagesAndOddLinksAreRefused() {
        // Refused are a user part, a ten-character id, a bad first v, a host that only ends in an
        // allowed name, and a file name found only in the query.
        for (String url : new String[] {
            null, " ", "ftp://host/clip.mp4", "https://user@youtube.com/watch?v=dQw4w9WgXcQ",
            "https://www.youtube.com/", "https://www.youtube.com/watch?v=dQw4w9WgXc",
            "https://www.youtube.com/watch?v=bad&v=dQw4w9WgXcQ", "https://notyoutube.com/shorts/dQw4w9WgXcQ",
            "https://www.tiktok.com/ZMabc", "https://example.com/page.html?file=clip.mp4", "not a url"}) {
            assertFalse(url, BrowserVideoUrl.isVideoUrl(url));
        }
    }

    @Test
    public void playtimeIsShownOnlyInClockForm() {
        assertTrue(MediaDuration.isKnown("3:07"));
        assertTrue(MediaDuration.isKnown("1:02:03"));
        // Seconds need two digits below 60, and so do minutes once hours appear.
        for (String duration : new String[] {null, "", "7", "3:7", "3:60", "1:60:00", "NA"}) {
            assertFalse(duration, MediaDuration.isKnown(duration));
        }
        assertEquals("Playtime: 3:07", MediaDuration.label("3:07"));
        assertEquals("Playtime: unavailable", MediaDuration.label("7"));
        // 3725 seconds is 1 h, 2 min and 5 s; zero gives an empty string.
        assertEquals("1:02:05", MediaDuration.format(3725));
        assertEquals("0:59", MediaDuration.format(59));
        assertEquals("", MediaDuration.format(0));
    }
}

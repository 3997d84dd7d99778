/*
 * Decides whether a raw string is an http or https URL that names one specific video. It parses
 * the string with URI and rejects a missing host, user info, or an empty or root path. It then
 * matches the path against a pattern chosen by the host's site. Hosts not on the list fall through
 * to a check for a media file extension at the end of the path, and any parse or decode failure
 * yields false instead of an exception.
 */
package com.talvetix;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Allow-list check for URLs that point directly at a single video, clip or media file.
 */
final class BrowserVideoUrl {
    private BrowserVideoUrl() {}

    static boolean isVideoUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return false;
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
            // Any user-info part before the host is refused outright.
            if (uri.getHost() == null || uri.getUserInfo() != null) return false;
            String host = uri.getHost().toLowerCase(Locale.US);
            // getPath returns the decoded path without its query or fragment, so every pattern
            // below sees only the path.
            String rawPath = uri.getPath();
            if (rawPath == null || rawPath.isEmpty() || rawPath.equals("/")) return false;

            if (isHost(host, "youtube.com") || isHost(host, "youtube-nocookie.com")) {
                if (rawPath.equals("/watch")) {
                    String query = uri.getRawQuery();
                    if (query == null) return false;
                    // Only the first v parameter decides. For list=x&v=abcdefghijk the loop skips
                    // list and tests the 11-character id, and a bad percent escape there throws
                    // and returns false.
                    for (String part : query.split("&")) {
                        String[] pair = part.split("=", 2);
                        if (pair.length == 2 && pair[0].equals("v")) {
                            return URLDecoder.decode(pair[1], "UTF-8").matches("[A-Za-z0-9_-]{11}");
                        }
                    }
                    return false;
                }
                // Any other YouTube path must be shorts, live or embed followed by an 11-character
                // id, with an optional trailing slash.
                return rawPath.matches("/(shorts|live|embed)/[A-Za-z0-9_-]{11}/?");
            }
            if (isHost(host, "youtu.be")) return rawPath.matches("/[A-Za-z0-9_-]{11}/?");
            if (isHost(host, "vimeo.com")) {
                return rawPath.matches("/(?:video/|channels/[^/]+/|groups/[^/]+/videos/)?[0-9]+(?:/[A-Za-z0-9]+)?/?");
            }
            if (isHost(host, "instagram.com")) return rawPath.matches("/(reel|reels|p|tv)/[A-Za-z0-9_-]+/?");
            if (isHost(host, "x.com") || isHost(host, "twitter.com")) {
                return rawPath.matches("/(?:[^/]+/status|i/web/status)/[0-9]+(?:/video/[0-9]+)?/?");
            }
            if (isHost(host, "tiktok.com")) {
                // The bare one-segment short-link form is accepted only on the vm and vt hosts,
                // not on the main site.
                return rawPath.matches("/@[^/]+/video/[0-9]+/?") ||
                        rawPath.matches("/t/[A-Za-z0-9]+/?") ||
                        ((host.equals("vm.tiktok.com") || host.equals("vt.tiktok.com")) &&
                                rawPath.matches("/[A-Za-z0-9]+/?"));
            }
            if (isHost(host, "dailymotion.com")) return rawPath.matches("/video/[A-Za-z0-9]+/?");
            if (isHost(host, "dai.ly")) return rawPath.matches("/[A-Za-z0-9]+/?");
            if (isHost(host, "twitch.tv")) {
                return rawPath.matches("/videos/[0-9]+/?") ||
                        rawPath.matches("/[^/]+/clip/[A-Za-z0-9_-]+/?") ||
                        (host.equals("clips.twitch.tv") && rawPath.matches("/[A-Za-z0-9_-]+/?"));
            }
            // For any other host, lowercasing first lets /clip.MP4 match. Because the query is
            // excluded, /a.mp4?x=1 matches too.
            return rawPath.toLowerCase(Locale.US).matches(".*\\.(mp4|webm|mkv|mov|m4v|m3u8|mpd)");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isHost(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
}

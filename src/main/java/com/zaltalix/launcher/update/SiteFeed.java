/*
 * Downloads the site's launcher feed JSON and reduces it to a world-status record and at most six
 * news items. fetch builds the endpoint URI and caps the download size. parse falls back to
 * unknown values or skips items when fields are missing or of the wrong type, and throws
 * IOException only when Json.parseObject rejects the document. Every text field passes through
 * plain, and dates also pass through displayDate, before reaching callers.
 */
package com.zaltalix.launcher.update;

import com.zaltalix.launcher.core.Json;
import com.zaltalix.launcher.core.UrlPolicy;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher's advisory feed from the site: world status and news. It is untrusted and not
 * part of the signed manifest, so it is sanitised hard: bounded sizes, links filtered through
 * {@link UrlPolicy}, and markup stripped from every string.
 */
public final class SiteFeed {

    /** Upper bound on the size of a feed document. */
    private static final int MAX_BYTES = 256 << 10;

    /**
     * Locale.UK fixes the month abbreviations whatever the system locale is; displayDate then
     * upper-cases the result.
     */
    private static final DateTimeFormatter DISPLAY_DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK);

    /** `online` is `null` when unknown; `players` is `-1` when unknown. */
    public record World(Boolean online, int players) {
        public static final World UNKNOWN = new World(null, -1);
    }

    public record News(String title, String date, URI url, String summary) {}

    public record Feed(World world, List<News> news) {}

    private SiteFeed() {}

    /** Fetches and sanitises the feed from `/api/launcher` under `site`. */
    public static Feed fetch(Transport transport, URI site) throws IOException {
        // Trailing slashes are removed first, so a site URI ending in one or more slashes gives
        // the same endpoint as one without.
        URI uri = URI.create(site.toString().replaceAll("/+$", "") + "/api/launcher");
        return parse(new String(transport.get(uri, MAX_BYTES), StandardCharsets.UTF_8));
    }

    static Feed parse(String json) throws IOException {
        Map<String, Object> root;
        try {
            root = Json.parseObject(json);
        } catch (IllegalArgumentException e) {
            throw new IOException("Malformed launcher feed", e);
        }

        World world = World.UNKNOWN;
        if (root.get("status") instanceof Map<?, ?> status) {
            Boolean online = status.get("online") instanceof Boolean b ? b : null;
            // The player count is kept only when it arrives as a Long from 0 to 999,999;
            // negatives, larger values and any other type become -1.
            int players = status.get("players") instanceof Long n && n >= 0 && n < 1_000_000
                    ? n.intValue() : -1;
            world = new World(online, players);
        }

        List<News> news = new ArrayList<>();
        if (root.get("news") instanceof List<?> items) {
            for (Object item : items) {
                // The check sits at the top of the loop, so at most six items are added and the
                // rest of the list is never examined.
                if (news.size() == 6) break; // one small panel, not an archive
                if (!(item instanceof Map<?, ?> m)) continue;

                String title = plain(m.get("title"), 90);
                if (title.isEmpty()) continue; // an item without headline is not news

                // A link that UrlPolicy rejects becomes null while the item is still kept; the URI
                // is built from the stripped string.
                URI url = m.get("url") instanceof String u && UrlPolicy.isAllowed(u)
                        ? URI.create(u.strip()) : null;

                news.add(new News(
                        title,
                        displayDate(plain(m.get("date"), 40)),
                        url,
                        plain(m.get("summary"), 240)));
            }
        }
        return new Feed(world, List.copyOf(news));
    }

    /**
     * A field reduced to plain single-line text: tags and control characters replaced by
     * spaces, whitespace collapsed, and the result cut to `max` characters with an ellipsis.
     */
    static String plain(Object value, int max) {
        if (!(value instanceof String s)) return "";
        // The tag pattern spans at most 200 characters between angle brackets, so longer bracketed
        // runs are not removed as tags.
        String text = s.replaceAll("<[^>]{0,200}>", " ")
                .replaceAll("[\\p{Cc}\\p{Cf}]", " ")
                .replaceAll("\\s+", " ")
                .strip();
        // Over-long text is cut to max - 1 characters plus one ellipsis character, so the result
        // never exceeds max: with max 90 and 100 characters, 89 are kept before the ellipsis.
        return text.length() <= max ? text : text.substring(0, max - 1).stripTrailing() + '\u2026';
    }

    /** ISO dates and timestamps are shown as "19 SEP 2004"; other values are only upper-cased. */
    static String displayDate(String date) {
        if (date.isEmpty()) return "";
        try {
            // Plain yyyy-MM-dd dates are tried first, then timestamps with an offset; text that
            // fits neither is only upper-cased.
            return LocalDate.parse(date).format(DISPLAY_DATE).toUpperCase(Locale.ROOT);
        } catch (RuntimeException notIsoDate) {
            try {
                return OffsetDateTime.parse(date).toLocalDate()
                        .format(DISPLAY_DATE).toUpperCase(Locale.ROOT);
            } catch (RuntimeException notTimestamp) {
                return date.toUpperCase(Locale.ROOT);
            }
        }
    }
}

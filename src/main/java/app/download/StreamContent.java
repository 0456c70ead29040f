/*
 * Describes a movie or series: its kind, id, title, API URL, episode list and the raw API JSON.
 * Three lookups walk the episodes in list order and return the first match or null: by episode id,
 * by season and episode numbers, and the episode after a given id. equals and hashCode cover all
 * six fields, so instances with equal contents match in sets and maps.
 */
package app.download;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class StreamContent {
    public final ContentKind kind;
    public final String id;
    public final String title;
    public final String apiUrl;
    public final List<StreamEpisode> episodes;
    public final String rawApiJson;

    /**
     * Only id and apiUrl are checked for null.
     */
    public StreamContent(ContentKind kind, String id, String title, String apiUrl, List episodes, String rawApiJson) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(apiUrl, "apiUrl");
        this.kind = kind;
        this.id = id;
        this.title = title;
        this.apiUrl = apiUrl;
        this.episodes = episodes;
        this.rawApiJson = rawApiJson;
    }

    public final StreamEpisode findById(String episodeId) {
        Object next;
        // A null id returns null without scanning; otherwise the first episode with an equal id
        // wins, so a repeated id hides its later entries.
        if (episodeId == null) {
            return null;
        }
        Iterator it = this.episodes.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            if (Intrinsics.areEqual(((StreamEpisode) next).id, episodeId)) {
                break;
            }
        }
        return (StreamEpisode) next;
    }

    public final StreamEpisode findByNumbers(Integer seasonNumber, Integer episodeNumber) {
        Object next;
        // A null episode number returns null; a null season matches that episode number in any
        // season, so (null, 3) returns the first episode 3 in list order.
        if (episodeNumber == null) {
            return null;
        }
        Iterator it = this.episodes.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            StreamEpisode streamEpisode = (StreamEpisode) next;
            if (streamEpisode.episodeNumber == episodeNumber.intValue() && (seasonNumber == null || streamEpisode.seasonNumber == seasonNumber.intValue())) {
                break;
            }
        }
        return (StreamEpisode) next;
    }

    /**
     * Returns the episode after the first one with episodeId; for ids [a, b, c] it gives c for b,
     * and null for c or for an unknown id.
     */
    public final StreamEpisode nextEpisode(String episodeId) {
        List list = this.episodes;
        Iterator it = list.iterator();
        int index = 0;
        while (true) {
            if (it.hasNext()) {
                if (Intrinsics.areEqual(((StreamEpisode) it.next()).id, episodeId)) {
                    break;
                }
                index++;
            } else {
                index = -1;
                break;
            }
        }
        // getOrNull yields null when the match is the last element.
        if (index >= 0) {
            return (StreamEpisode) kotlin.collections.CollectionsKt.getOrNull(list, index + 1);
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StreamContent)) {
            return false;
        }
        StreamContent other = (StreamContent) obj;
        if (this.kind != other.kind) {
            return false;
        }
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.apiUrl, other.apiUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.episodes, other.episodes)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rawApiJson, other.rawApiJson)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines kind, id, title and apiUrl with multipliers of 31, matching the fields used by
        // equals.
        int hash = (((((this.kind.hashCode() * 31) + this.id.hashCode()) * 31 + this.title.hashCode()) * 31) + this.apiUrl.hashCode()) * 31;
        int withEpisodes = (this.episodes.hashCode() + hash) * 31;
        // episodes is dereferenced here, so a null list makes hashCode throw; a missing rawApiJson
        // hashes as 0.
        return (this.rawApiJson == null ? 0 : this.rawApiJson.hashCode()) + withEpisodes;
    }

    @Override
    public final String toString() {
        return "StreamContent(kind=" + this.kind + ", id=" + this.id + ", title=" + this.title + ", apiUrl=" + this.apiUrl + ", episodes=" + this.episodes
                + ", rawApiJson=" + this.rawApiJson + ")";
    }
}

/*
 * Provides five orderings chosen by mode, each casting both arguments to its own type. Mode 0
 * sorts DownloadedItem newest first, modes 1 and 2 sort JSONObject entries by updatedAt ascending,
 * and mode 3 sorts StreamEpisode by episode number. Any other mode sorts StreamVariant by the
 * number in its quality label. Objects of the wrong type for the mode throw ClassCastException.
 */
package app.download;

import java.util.Comparator;

import org.json.JSONObject;

import kotlin.comparisons.ComparisonsKt;
import kotlin.text.StringsKt;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // The arguments are swapped so the larger dateAdded comes first.
                return ComparisonsKt.compareValues(((DownloadedItem) second).dateAdded, ((DownloadedItem) first).dateAdded);
            case 1:
                // A missing updatedAt counts as 0, so such entries sort first.
                return ComparisonsKt.compareValues(((JSONObject) first).optLong("updatedAt", 0L), ((JSONObject) second).optLong("updatedAt", 0L));
            case 2:
                return ComparisonsKt.compareValues(((JSONObject) first).optLong("updatedAt", 0L), ((JSONObject) second).optLong("updatedAt", 0L));
            case 3:
                // Season is ignored, so equal episode numbers from different seasons tie.
                return ComparisonsKt.compareValues(((StreamEpisode) first).episodeNumber, ((StreamEpisode) second).episodeNumber);
            default: {
                // Order variants by the number in their quality label; labels without digits go last.
                StreamVariant firstVariant = (StreamVariant) first;
                String firstQuality = firstVariant.quality;
                StringBuilder firstDigits = new StringBuilder();
                for (int i = 0; i < firstQuality.length(); i++) {
                    char ch = firstQuality.charAt(i);
                    if (Character.isDigit(ch)) {
                        firstDigits.append(ch);
                    }
                }
                // All digits are joined, so "1080p" gives 1080 but "4K 60fps" gives 460; no
                // digits, or too many digits to fit an int, give null.
                Integer firstNumber = StringsKt.toIntOrNull(firstDigits.toString());
                // A null number maps to Integer.MAX_VALUE, so "720p" sorts before "1080p", which
                // sorts before "Auto".
                int firstValue = firstNumber != null ? firstNumber.intValue() : Integer.MAX_VALUE;
                StreamVariant secondVariant = (StreamVariant) second;
                String secondQuality = secondVariant.quality;
                StringBuilder secondDigits = new StringBuilder();
                for (int i = 0; i < secondQuality.length(); i++) {
                    char ch = secondQuality.charAt(i);
                    if (Character.isDigit(ch)) {
                        secondDigits.append(ch);
                    }
                }
                Integer secondNumber = StringsKt.toIntOrNull(secondDigits.toString());
                return ComparisonsKt.compareValues(firstValue, secondNumber != null ? secondNumber.intValue() : Integer.MAX_VALUE);
            }
        }
    }
}

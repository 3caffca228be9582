package data;

import java.util.ArrayList;
import java.util.List;

/**
 * View ids of in-call screens that hold the caller's number, and keywords of view ids that never
 * do, beyond the lists RecorderServiceQ carries itself. Both start empty and can be filled at run
 * time.
 */
public class ViewIdLists {
    private static final List<String> numberViewIds = new ArrayList<>();
    private static final List<String> excludedKeywords = new ArrayList<>();

    public static List<String> getNumberViewIds() {
        return numberViewIds;
    }

    public static List<String> getExcludedKeywords() {
        return excludedKeywords;
    }
}

/*
 * Lists the work-time states, each with a title string resource and a color resource; NONE has
 * title -1, so it has no string to show. getAvailableStates defines which state may follow the
 * current one, valueOf(int) maps a stored number back to a state, and getCommand gives each
 * state's lowercase name.
 */
package com.lorlavio.sfa.datadefs;

import com.lorlavio.sfa.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum TimeReport {
    NONE(-1, R.color.color_time_report_none),
    WORK_START(R.string.time_report_work_start, R.color.color_time_report_work_start),
    WORK_END(R.string.time_report_work_end, R.color.color_time_report_work_end),
    BREAK_START(R.string.time_report_break_start, R.color.color_time_report_break_start),
    BREAK_END(R.string.time_report_break_end, R.color.color_time_report_break_end);

    /**
     * Every state except NONE and WORK_END, i.e. the states where the workday is still open.
     */
    public static Set<TimeReport> ONGOING_STATUSES = new HashSet<TimeReport>() {{
        add(BREAK_START);
        add(BREAK_END);
        add(WORK_START);
    }};

    private final int title;
    private final int color;

    TimeReport(int title, int color) {
        this.title = title;
        this.color = color;
    }

    /**
     * Keyed by ordinal, filled in the static block below, so valueOf(0) is NONE, valueOf(3) is
     * BREAK_START, and any number outside 0 to 4 gives null.
     */
    private static final Map<Integer, TimeReport> map = new HashMap<>();

    static {
        for (TimeReport type : TimeReport.values()) {
            map.put(type.ordinal(), type);
        }
    }

    public static TimeReport valueOf(int type) {
        return map.get(type);
    }

    /**
     * Allowed transitions: from NONE or WORK_END only WORK_START; from WORK_START or BREAK_END
     * either BREAK_START or WORK_END; from BREAK_START only BREAK_END. A null state throws
     * NullPointerException in the switch.
     */
    public static List<TimeReport> getAvailableStates(TimeReport state) {
        List<TimeReport> list = new ArrayList<>();
        switch (state) {
            case NONE:
            case WORK_END:
                list.add(WORK_START);
                break;
            case WORK_START:
            case BREAK_END:
                list.add(BREAK_START);
                list.add(WORK_END);
                break;
            case BREAK_START:
                list.add(BREAK_END);
                break;
        }

        return list;
    }

    public int getTitle() {
        return title;
    }

    public int getColor() {
        return color;
    }

    /**
     * Lowercased constant name, e.g. BREAK_START gives "break_start".
     */
    public String getCommand() {
        return this.name().toLowerCase();
    }
}

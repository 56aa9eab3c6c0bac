package com.dorbefen.locationmanager.scheduler;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs {@code app.schedule}: entries "1-7 09:00-17:00" (days 1 = Sunday … 7 = Saturday, lists and
 * ranges), or "2026-12-24 09:00-17:00", each optionally ending in "geofence". When a window opens
 * the {@link Listener} is told to start (in that entry's mode); when none is open, to stop.
 * Boundaries are found from the wall clock once, at start, then timed by a {@link Handler}.
 */
public final class TSScheduleManager {
    public static final int MODE_GEOFENCE = 0;
    public static final int MODE_LOCATION = 1;

    /** Told of each switch: on with a tracking mode, or off. */
    public interface Listener { void onScheduleChange(boolean on, int trackingMode); }

    /**
     * Days as a list or range, then HH:MM-HH:MM; the mode word is optional and matched in any
     * case.
     */
    private static final Pattern WEEKLY = Pattern.compile("^([1-7](?:\\s*[-,]\\s*[1-7])*)\\s+(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})(?:\\s+(geofence|location))?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern DATED = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})\\s+(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})(?:\\s+(geofence|location))?$", Pattern.CASE_INSENSITIVE);
    private static final long DAY = 24L * 3600L * 1000L;

    /** One window: [start, end) as ms since epoch. */
    private static final class Window {
        final long start, end;
        final int mode;
        Window(long start, long end, int mode) { this.start = start; this.end = end; this.mode = mode; }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final List<String> entries = new ArrayList<>();
    private Runnable pending;
    private Window current;

    public TSScheduleManager(Listener listener) { this.listener = listener; }

    /** Starts the schedule now; an entry that does not parse is logged and skipped. */
    public synchronized void start(List<String> schedule) {
        // Stopping first means a pending timer of the previous schedule cannot fire.
        stop();
        entries.clear();
        for (String entry : schedule) {
            String e = entry.trim();
            // Trimmed first, since both patterns are anchored at both ends.
            if (WEEKLY.matcher(e).matches() || DATED.matcher(e).matches()) entries.add(e);
            else TSLog.logger.warn(TSLog.warn("Invalid schedule entry skipped: " + entry));
        }
        // "first" forces a listener call, so the starting state is always reported, even when off.
        apply(System.currentTimeMillis(), true);
    }

    public synchronized void stop() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
        current = null;
    }

    private void apply(long now, boolean first) {
        List<Window> windows = windows(now);
        Window open = null;
        long next = Long.MAX_VALUE;
        for (Window w : windows) {
            // When windows overlap, the first open one in list order wins.
            if (w.start <= now && now < w.end && open == null) open = w;
            if (w.start > now) next = Math.min(next, w.start);
            // next becomes the nearest start or end after now, the next instant the state can
            // change.
            if (w.end > now) next = Math.min(next, w.end);
        }
        // Later calls tell the listener only of a real change: on/off, or a new mode.
        boolean changed = first || (open == null) != (current == null)
                || (open != null && open.mode != current.mode);
        current = open;
        // When off, the mode passed is MODE_LOCATION.
        if (changed) listener.onScheduleChange(open != null, open != null ? open.mode : MODE_LOCATION);
        // With no entries, or only dated ones in the past, no timer is set and the state holds.
        if (next == Long.MAX_VALUE) return;
        final long at = next;
        final long due = SystemClock.elapsedRealtime() + (at - now);
        // The handler's clock stops in deep sleep: the time slept past the boundary is added to it.
        pending = () -> {
            // E.g. a boundary due in 60000 ms that fires 5000 ms late is applied at boundary +
            // 5000.
            synchronized (TSScheduleManager.this) { apply(at + Math.max(0L, SystemClock.elapsedRealtime() - due), false); }
        };
        handler.postDelayed(pending, at - now);
    }

    /** The windows of every entry from yesterday to a week ahead of {@code now}. */
    private List<Window> windows(long now) {
        List<Window> list = new ArrayList<>();
        for (String entry : entries) {
            Matcher m = DATED.matcher(entry);
            if (m.matches()) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
                add(list, day, m.group(4), m.group(5), m.group(6), m.group(7), m.group(8));
                continue;
            }
            m = WEEKLY.matcher(entry);
            if (!m.matches()) continue;
            boolean[] days = parseDays(m.group(1));
            // Starts at yesterday, so a window that began the day before and runs past midnight is
            // still found.
            for (int offset = -1; offset <= 7; offset++) {
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(now + offset * DAY);
                day.set(Calendar.HOUR_OF_DAY, 0);
                day.set(Calendar.MINUTE, 0);
                day.set(Calendar.SECOND, 0);
                day.set(Calendar.MILLISECOND, 0);
                // DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday, the same indexes as days.
                if (days[day.get(Calendar.DAY_OF_WEEK)]) add(list, day, m.group(2), m.group(3), m.group(4), m.group(5), m.group(6));
            }
        }
        return list;
    }

    private static void add(List<Window> list, Calendar day, String h1, String m1, String h2, String m2, String mode) {
        long base = day.getTimeInMillis();
        long start = base + (Integer.parseInt(h1) * 60L + Integer.parseInt(m1)) * 60000L;
        long end = base + (Integer.parseInt(h2) * 60L + Integer.parseInt(m2)) * 60000L;
        // An end not after its start runs into the next day: 22:00-06:00 ends at 06:00 the day
        // after; equal times give 24 h.
        if (end <= start) end += DAY;
        list.add(new Window(start, end, "geofence".equalsIgnoreCase(mode) ? MODE_GEOFENCE : MODE_LOCATION));
    }

    private static boolean[] parseDays(String spec) {
        // Index 0 is unused, so day numbers index directly.
        boolean[] days = new boolean[8];
        for (String part : spec.replace(" ", "").split(",")) {
            String[] range = part.split("-");
            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[range.length - 1]);
            // A chain such as 1-3-5 spans first to last; a reversed range such as 5-2 sets no day.
            for (int d = from; d <= to; d++) days[d] = true;
        }
        return days;
    }
}

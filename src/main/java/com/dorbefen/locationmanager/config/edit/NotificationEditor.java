/*
 * Records app.notification group values through chained setters, each putting one key and
 * returning this editor. actions can be given as a List or as varargs wrapped by Arrays.asList,
 * and strings as a whole map or as one key and value wrapped in a new single-entry map.
 * adjustValue is not overridden here, so values reach put unchanged.
 */
package com.dorbefen.locationmanager.config.edit;

import com.dorbefen.locationmanager.config.state.NotificationState;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Editor for the {@code app.notification.*} group. */
public final class NotificationEditor extends AbstractGroupEditor<NotificationState> {

    public NotificationEditor(NotificationState state) {
        this(state, true);
    }

    public NotificationEditor(NotificationState state, boolean trackExplicit) {
        super("app.notification", state, trackExplicit);
    }

    public NotificationEditor setActions(List<String> actions) {
        put("actions", actions);
        return this;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the varargs array; no arguments store an
     * empty list, and a null array makes asList throw NullPointerException.
     */
    public NotificationEditor setActions(String... actions) {
        put("actions", Arrays.asList(actions));
        return this;
    }

    public NotificationEditor setAllowTap(boolean allowTap) {
        put("allowTap", allowTap);
        return this;
    }

    public NotificationEditor setChannelDescription(String channelDescription) {
        put("channelDescription", channelDescription);
        return this;
    }

    public NotificationEditor setChannelId(String channelId) {
        put("channelId", channelId);
        return this;
    }

    public NotificationEditor setChannelName(String channelName) {
        put("channelName", channelName);
        return this;
    }

    public NotificationEditor setColor(String color) {
        put("color", color);
        return this;
    }

    public NotificationEditor setImportance(int importance) {
        put("importance", importance);
        return this;
    }

    public NotificationEditor setLargeIcon(String largeIcon) {
        put("largeIcon", largeIcon);
        return this;
    }

    public NotificationEditor setLayout(String layout) {
        put("layout", layout);
        return this;
    }

    public NotificationEditor setPriority(int priority) {
        put("priority", priority);
        return this;
    }

    public NotificationEditor setSmallIcon(String smallIcon) {
        put("smallIcon", smallIcon);
        return this;
    }

    public NotificationEditor setSticky(boolean sticky) {
        put("sticky", sticky);
        return this;
    }

    /**
     * Each call puts a fresh HashMap holding only this one pair; it neither reads nor extends a
     * strings map put by an earlier call.
     */
    public NotificationEditor setString(String key, String value) {
        Map<String, String> strings = new HashMap<>();
        strings.put(key, value);
        put("strings", strings);
        return this;
    }

    /**
     * The caller's map is handed to put as is; it is not copied here.
     */
    public NotificationEditor setStrings(Map<String, String> strings) {
        put("strings", strings);
        return this;
    }

    public NotificationEditor setTapActivity(String tapActivity) {
        put("tapActivity", tapActivity);
        return this;
    }

    public NotificationEditor setText(String text) {
        put("text", text);
        return this;
    }

    public NotificationEditor setTitle(String title) {
        put("title", title);
        return this;
    }
}

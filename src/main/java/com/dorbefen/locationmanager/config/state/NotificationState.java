/*
 * Holds the settings for the Android foreground-service notification as one immutable value:
 * sixteen public final fields, each tagged with a flat key, the group "app.notification" and a
 * default, and filled only through the single constructor. The CtorOrder list names the fields in
 * the same order as the constructor's parameters, so adding, removing or moving a field means
 * changing the field, the list and the parameter list together. Apart from the two collections,
 * every argument is stored exactly as passed, with no range or null check.
 */
package com.dorbefen.locationmanager.config.state;

import com.dorbefen.locationmanager.config.meta.ConfigGroup;
import com.dorbefen.locationmanager.config.meta.ConfigProp;
import com.dorbefen.locationmanager.config.meta.ConfigSpec;
import com.dorbefen.locationmanager.config.meta.CtorOrder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Immutable notification configuration — Android foreground-service notification.
 */
@ConfigGroup("app.notification")
@CtorOrder({"channelName", "channelId", "channelDescription", "importance", "priority",
        "smallIcon", "largeIcon", "color", "title", "text", "layout", "sticky", "actions",
        "strings", "allowTap", "tapActivity"})
public final class NotificationState {

    // String fields are stored as given, so a null passed to the constructor stays null here even
    // though the annotation declares a default; the constructor itself never applies these
    // defaults.
    @ConfigProp(flat = "channelName",
            group = "app.notification")
    @ConfigSpec(defaultString = "BackgroundGeolocation", hasDefaultString = true)
    public final String channelName;

    @ConfigProp(flat = "channelId",
            group = "app.notification")
    @ConfigSpec(defaultString = "bggeo", hasDefaultString = true)
    public final String channelId;

    @ConfigProp(flat = "channelDescription",
            group = "app.notification")
    @ConfigSpec(defaultString = "Location tracking", hasDefaultString = true)
    public final String channelDescription;

    // The int defaults, 2 for importance and -1 for priority, come with no bound or allowed-value
    // list, so the constructor accepts any int for both.
    @ConfigProp(flat = "importance",
            group = "app.notification")
    @ConfigSpec(defaultInt = 2, hasDefaultInt = true)
    public final int importance;

    @ConfigProp(flat = "priority",
            group = "app.notification")
    @ConfigSpec(defaultInt = -1, hasDefaultInt = true)
    public final int priority;

    @ConfigProp(flat = "smallIcon",
            group = "app.notification")
    @ConfigSpec(defaultString = "mipmap/ic_launcher", hasDefaultString = true)
    public final String smallIcon;

    @ConfigProp(flat = "largeIcon",
            group = "app.notification")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String largeIcon;

    @ConfigProp(flat = "color",
            group = "app.notification")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String color;

    @ConfigProp(flat = "title",
            group = "app.notification")
    @ConfigSpec(defaultString = "Background Geolocation", hasDefaultString = true)
    public final String title;

    @ConfigProp(flat = "text",
            group = "app.notification")
    @ConfigSpec(defaultString = "Tracking location", hasDefaultString = true)
    public final String text;

    @ConfigProp(flat = "layout",
            group = "app.notification")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String layout;

    @ConfigProp(flat = "sticky",
            group = "app.notification")
    @ConfigSpec(defaultBoolean = false, hasDefaultBoolean = true)
    public final boolean sticky;

    // The two collection fields declare a default flag but no default value; in this class it is
    // the constructor that turns a null into an empty list or map.
    @ConfigProp(flat = "actions",
            group = "app.notification")
    @ConfigSpec(hasDefaultCollection = true)
    public final List<String> actions;

    @ConfigProp(flat = "strings",
            group = "app.notification")
    @ConfigSpec(hasDefaultMap = true)
    public final Map<String, String> strings;

    @ConfigProp(flat = "allowTap",
            group = "app.notification")
    @ConfigSpec(defaultBoolean = true, hasDefaultBoolean = true)
    public final boolean allowTap;

    @ConfigProp(flat = "tapActivity",
            group = "app.notification")
    @ConfigSpec(defaultString = "", hasDefaultString = true)
    public final String tapActivity;

    // Parameters are positional and many share the type String, so two swapped arguments compile
    // without error; keep this order identical to the CtorOrder list, for example title before
    // text and sticky before actions.
    public NotificationState(String channelName, String channelId, String channelDescription,
                             int importance, int priority, String smallIcon, String largeIcon,
                             String color, String title, String text, String layout,
                             boolean sticky, List<String> actions,
                             Map<String, String> strings, boolean allowTap, String tapActivity) {
        this.channelName = channelName;
        this.channelId = channelId;
        this.channelDescription = channelDescription;
        this.importance = importance;
        this.priority = priority;
        this.smallIcon = smallIcon;
        this.largeIcon = largeIcon;
        this.color = color;
        this.title = title;
        this.text = text;
        this.layout = layout;
        this.sticky = sticky;
        // A null becomes the immutable empty list; any other list is wrapped in a read-only view
        // rather than copied, so nobody can change it through this field, but later changes the
        // caller makes to its own list still show through.
        this.actions = actions != null ? Collections.unmodifiableList(actions) : Collections.<String>emptyList();
        // Same rule for the map: null gives the immutable empty map, and anything else gives a
        // read-only view over the caller's map.
        this.strings = strings != null ? Collections.unmodifiableMap(strings) : Collections.<String, String>emptyMap();
        this.allowTap = allowTap;
        this.tapActivity = tapActivity;
    }
}

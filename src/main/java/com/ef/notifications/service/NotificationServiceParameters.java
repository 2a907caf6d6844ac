package com.ef.notifications.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of the {@code //notification.system/create} service: the user the
 * notification is for, its title and its message.
 */
public class NotificationServiceParameters {

    private final String user;
    private final String title;
    private final String message;

    public NotificationServiceParameters(final String user, final String title, final String message) {
        this.user = user;
        this.title = title;
        this.message = message;
    }

    public Map<String, String> toMap() {
        // LinkedHashMap keeps the entries in user, title, message order for iteration. A null
        // argument stays as a null value.
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("user", user);
        map.put("title", title);
        map.put("message", message);
        return map;
    }
}

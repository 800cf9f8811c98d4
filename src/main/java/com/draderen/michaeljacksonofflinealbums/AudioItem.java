package com.draderen.michaeljacksonofflinealbums;

import java.io.Serializable;

/**
 * One track of a playlist: the address of its file on the album server, its title, description
 * and track type.
 */
public class AudioItem implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized items readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

package com.obroren.pm.respush;

/**
 * Constants of the localized resource push.
 */
public interface PushConstants {
    /** HTTP port of the switch when none is given. */
    int DEFAULT_HTTP_PORT = 80;
    /** Folder in the working directory that holds one folder of resources per locale. */
    String LOCALE_FOLDER = "locale";
    /** Page of the switch that takes an uploaded resource. */
    String RESOURCE_PAGE = "resource.html";
}

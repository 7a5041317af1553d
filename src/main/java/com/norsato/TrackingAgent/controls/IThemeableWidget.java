/*
 * Implemented by views that NorsatoActivity recolors through applyTheme while it walks its view
 * tree.
 */
package com.norsato.TrackingAgent.controls;

import com.norsato.core.activation.Theme;

public interface IThemeableWidget {

    void applyTheme(Theme theme);

}

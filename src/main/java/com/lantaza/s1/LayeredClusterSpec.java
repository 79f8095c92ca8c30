package com.lantaza.s1;

/**
 * The artwork behind one LAYOUT_LAYERED cluster theme: an image in assets/cluster/ named after
 * the theme id. The readings are drawn over it; without the image they are drawn alone.
 */
final class LayeredClusterSpec {
    final String assetPath;

    private LayeredClusterSpec(String assetPath) {
        this.assetPath = assetPath;
    }

    /** Null for a theme that is not layered. */
    static LayeredClusterSpec forTheme(ClusterTheme theme) {
        if (theme == null || theme.layout != ClusterTheme.LAYOUT_LAYERED) {
            return null;
        }
        return new LayeredClusterSpec("cluster/" + theme.id + ".png");
    }
}

/*
 * Two named preview scaling modes, as plain constants with no fields or behavior.
 */
package com.valvotia.widget;

public enum PreviewScaleMode {
    FitToParent,
    NoBlank,
}

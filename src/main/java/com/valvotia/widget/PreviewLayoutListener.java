/*
 * Declares no methods and carries no behavior; it serves only as a type.
 */
package com.valvotia.widget;

public interface PreviewLayoutListener {
}

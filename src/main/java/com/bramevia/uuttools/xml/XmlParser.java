/*
 * Reads an input stream into a list of T and serializes such lists back to a string.
 */
package com.bramevia.uuttools.xml;

import java.io.InputStream;
import java.util.List;

public interface XmlParser<T> {
    List<T> parser(InputStream is);
    String serialize(List<T> list);
}

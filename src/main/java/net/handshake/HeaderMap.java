/*
 * Stores headers in a TreeMap with case-insensitive ordering, so names match regardless of case
 * and iterate in that order. A later put under any casing replaces the value.
 */
package net.handshake;

import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

public class HeaderMap implements MutableHeaders {

  private TreeMap<String, String> headers;

  private byte[] content;

  public HeaderMap() {
    headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  }

  @Override
  public boolean contains(final String name) {
    return headers.containsKey(name);
  }

  @Override
  public Iterator<String> iterateNames() {
    return Collections.unmodifiableSet(headers.keySet()).iterator();
  }

  @Override
  public void put(final String name, final String value) {
    headers.put(name, value);
  }

  @Override
  public String get(final String name) {
    final String header = headers.get(name);

    // An absent name gives an empty string rather than null; use contains to tell an absent header
    // from an empty one.
    return header != null ? header : "";
  }

  @Override
  public byte[] getContent() {
    return content;
  }
}

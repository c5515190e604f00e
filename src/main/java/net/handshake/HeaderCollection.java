package net.handshake;

import java.util.Iterator;

/**
 * The <code>HeaderCollection</code> interface is implemented by any object that can
 * be treated as a collection of headers.
 */
public interface HeaderCollection {

  /**
   * Returns true if this <code>HeaderCollection</code> contains the specified name as
   * a header name.
   *
   * @param name The header name whose presence in the collection is to be tested.
   *
   * @return True if the collection contains the specified name.
   */
  boolean contains(String name);

  /**
   * An iterator over the collection of header names contained in this resource.
   */
  Iterator<String> iterateNames();

  /**
   * Returns the value in this collection for the specified name.
   *
   * @param name The header name whose value is to be returned.
   *
   * @return The value associated with the specified header name.
   */
  String get(String name);

  /**
   * Returns the content bytes held alongside the headers.
   */
  byte[] getContent();
}

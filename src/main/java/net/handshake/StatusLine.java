/*
 * A header map that also keeps a status code and reason. getLabel returns the reason, which is
 * null until setReason is called.
 */
package net.handshake;

public class StatusLine extends HeaderMap implements MutableStatusLine {

  private short code;

  private String reason;

  public void setCode(final short code) {
    this.code = code;
  }

  public void setReason(final String reason) {
    this.reason = reason;
  }

  public String getLabel() {
    return reason;
  }
}

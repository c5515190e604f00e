package net.handshake;

public class HttpResource extends HeaderMap implements MutableDescriptor {

  /**
   * The descriptor for this resource; "*" until one is set.
   */
  private String descriptor = "*";
  
  public String getDescriptor() {
    return this.descriptor;
  }
  
  public void setDescriptor(final String descriptor) {
    // Null is rejected, so getDescriptor never returns null; it starts as "*".
    if (descriptor == null) {
      throw new IllegalArgumentException("http resource descriptor must not be null");
    }
    this.descriptor = descriptor;
  }

}

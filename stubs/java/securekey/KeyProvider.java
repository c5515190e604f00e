package securekey;

/**
 * Stand-in for the maker's own key library (not served by any registry): the key and IV that
 * SecureKeyManager is given to work with.
 */
public interface KeyProvider {
    String getKey();

    byte[] getIv();
}

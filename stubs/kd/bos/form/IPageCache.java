/*
 * Stand-in for the host platform's per-page cache of strings.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    /** Keeps what was put for the page's later requests; the stand-in's cache keeps it at once. */
    void saveChanges();

    void putBigObject(String key, String value);

    String getBigObject(String key);
}

/*
 * Cache list node: one image, its resource name and its reference count.
 */
import javax.microedition.lcdui.Image;

public class CacheNode {
    public int refCount;
    public Image image;
    public String key;
    public CacheNode next;
    public CacheNode prev;
}

package app.ids;

/**
 * Holds a single numeric resource id as a static constant; the class is never instantiated.
 */
public abstract class ResourceIds {
    public static final int layoutId = 2131558427;
}

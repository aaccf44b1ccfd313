/*
 * Process-wide Hashtable cache and listener Vector; `ignore` discards its argument.
 */
import java.util.Hashtable;
import java.util.Vector;

public class Registry {
    public static Hashtable cache;
    public static Vector listeners = new Vector(0, 1);

    public static final void ignore(int i) {

    }

    static {
        cache = new Hashtable();
    }
}

/**
 * Key map table, used to remap keys.
 */
public interface KeyMapTable {

    /**
     * Pairs of key codes: each first code is remapped to the second.
     * Setting this list to 'null' disables the remap function.
     */
    public static final int[] keyRemapTable = null;

}

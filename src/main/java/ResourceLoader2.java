public class ResourceLoader2 {

    public ResourceLoader2() {}

    public static byte[] encrypt(byte[] payload, byte[] keyBytes) {
        if (keyBytes == null) {
            return payload;
        }

        byte data[] = Cipher.overlay(payload, keyBytes);
        return data;
    }

    public static byte[] getResource(int resId) {
        if ((resId & 0x1f000000) == 100663296) {
            int index = resId & 0x7fff;
            if ((resId & 0xff0000) == 0) {
                return loadCombined(ResourceLoader.indirectIds[index],
                                    ResourceLoader.indirectIds[index + 2]);
            }
        }

        return ResourceLoader.loadBytes(resId);
    }

    public static byte[] loadCombined(int dataId, int keyId) {
        return encrypt(getResource(dataId), ResourceLoader.loadBytes(keyId));
    }
}

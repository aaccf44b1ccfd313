// Stand-in for BlackBerry's net.rim.device.api.compress.ZLibInputStream, which no registry serves:
// it inflates zlib data by handing on to java.util.zip.InflaterInputStream.
package net.rim.device.api.compress;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class ZLibInputStream extends InflaterInputStream {

    public ZLibInputStream(InputStream in) {
        super(in);
    }
}

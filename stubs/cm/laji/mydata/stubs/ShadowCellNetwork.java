/*
 * Stand-in for Network.openConnection, which throws under Robolectric: opens the URL on the
 * machine's own network, since nothing here can bind a socket to a cellular network.
 */
package cm.laji.mydata.stubs;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowCellNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}

// Part of the device stand-in: a Robolectric shadow for ParcelFileDescriptor.detachFd(), which
// Robolectric lacks. The detached descriptors stay open and are kept so that the driver can use them.
package si.obvaro.dev;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetach extends ShadowParcelFileDescriptor {
    static final List<FileDescriptor> DETACHED = new ArrayList<>();
    @RealObject ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        FileDescriptor fd = getFileDescriptor();
        synchronized (DETACHED) { DETACHED.add(fd); }
        int n = getFd();
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        ReflectionHelpers.setField(real, "mClosed", true);
        return n;
    }
}

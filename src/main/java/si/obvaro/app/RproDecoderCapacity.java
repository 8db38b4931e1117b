/*
 * Reports to native code the device's hardware H.264 and HEVC decoders, with each one's instance
 * limit and frame rate at 1920x1080. Encoders, software-only codecs and codecs lacking the type
 * are skipped. If listing the codecs fails, the failure is logged and the scan ends.
 */
package si.obvaro.app;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;
import android.util.Range;

public final class RproDecoderCapacity {
    public static final RproDecoderCapacity INSTANCE = new RproDecoderCapacity();

    private RproDecoderCapacity() {
    }

    public final void declare() {
        MediaCodecInfo[] codecs;
        try {
            codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        } catch (Exception e) {
            Log.w("rpro", "DECODER_CAPACITY unread: " + e.getMessage());
            return;
        }
        for (MediaCodecInfo it : codecs) {
            if (!it.isEncoder() && it.isHardwareAccelerated()) {
                // A decoder that supports both types yields two reports, one per type.
                for (String mime : new String[]{"video/avc", "video/hevc"}) {
                    String[] supportedTypes = it.getSupportedTypes();
                    int i = 0;
                    // Linear, case-insensitive search for the type; i ends as -1 when the type is
                    // absent.
                    while (true) {
                        if (i < supportedTypes.length) {
                            String str = supportedTypes[i];
                            if (str != null && str.equalsIgnoreCase(mime)) {
                                break;
                            } else {
                                i++;
                            }
                        } else {
                            i = -1;
                            break;
                        }
                    }
                    if (i != -1) {
                        MediaCodecInfo.CodecCapabilities capabilities;
                        try {
                            capabilities = it.getCapabilitiesForType(mime);
                        } catch (Exception e4) {
                            // A type whose capabilities cannot be read is skipped without logging.
                            continue;
                        }
                        MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                        if (video != null) {
                            Double upper;
                            try {
                                // Either frame rate lookup may throw, for example when 1920x1080
                                // is not supported, and a throw counts as no value.
                                Range achievable = video.getAchievableFrameRatesFor(1920, 1080);
                                upper = achievable != null ? (Double) achievable.getUpper() : null;
                            } catch (Exception e3) {
                                upper = null;
                            }
                            Double upper2;
                            try {
                                Range supported = video.getSupportedFrameRatesFor(1920, 1080);
                                upper2 = supported != null ? (Double) supported.getUpper() : null;
                            } catch (Exception e2) {
                                upper2 = null;
                            }
                            String name = it.getName();
                            // The rate is the achievable upper bound if known, else the supported
                            // upper bound, else 0.0; the final flag says whether the achievable
                            // figure was used. E.g. no achievable range and a supported range up
                            // to 60 report 60.0 with false.
                            RproDisplayHost.Native.nativeDecoderCapacity(name, mime, capabilities.getMaxSupportedInstances(), upper != null ? upper.doubleValue() : upper2 != null ? upper2.doubleValue() : 0.0d, upper != null);
                        }
                    }
                }
            }
        }
    }
}

package com.vallalin.tinyplayer;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * The host's Equalizer: Robolectric's (5 bands, no presets), whose fresh effect answers a band's level
 * (Equalizer.getBandLevel) with 4 bytes where the caller reads 2, and throws. A band not yet set reads
 * 0 mB, flat, as on a device. Registered in robolectric.properties.
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
    private static final int PARAM_BAND_LEVEL = 2;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        Optional<ByteBuffer> known = super.getDefaultParameter(parameter);
        if (!known.isPresent() && parameter.capacity() == 8
                && parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == PARAM_BAND_LEVEL) {
            return Optional.of(ByteBuffer.wrap(new byte[2]).asReadOnlyBuffer());
        }
        return known;
    }
}

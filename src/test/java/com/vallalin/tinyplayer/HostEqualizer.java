package com.vallalin.tinyplayer;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * The host's Equalizer: Robolectric's (5 bands), whose fresh effect answers a band's level
 * (Equalizer.getBandLevel) with 4 bytes where the caller reads 2, and throws. A band not yet set reads
 * 0 mB, flat, as on a device. Like a device it has a -1500..1500 mB band level range, centre
 * frequencies, and presets whose use sets the bands' levels. Registered in robolectric.properties.
 */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
    private static final int PARAM_LEVEL_RANGE = 1;
    private static final int PARAM_BAND_LEVEL = 2;
    private static final int PARAM_CENTER_FREQ = 3;
    private static final int PARAM_CURRENT_PRESET = 6;
    private static final int PARAM_GET_NUM_OF_PRESETS = 7;
    private static final int PARAM_GET_PRESET_NAME = 8;
    private static final int[] CENTER_FREQS_MHZ = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESET_NAMES = {"Normal", "Rock", "Jazz"};
    static final short[][] PRESET_LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        Optional<ByteBuffer> known = super.getDefaultParameter(parameter);
        ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
        int id = p.getInt(0);
        if (parameter.capacity() == 4 && id == PARAM_LEVEL_RANGE) {
            return Optional.of(ByteBuffer.wrap(buffer(4).putShort((short) -1500).putShort((short) 1500).array()));
        } else if (parameter.capacity() == 4 && id == PARAM_GET_NUM_OF_PRESETS) {
            return Optional.of(ByteBuffer.wrap(buffer(2).putShort((short) PRESET_NAMES.length).array()));
        } else if (parameter.capacity() == 8 && id == PARAM_CENTER_FREQ) {
            return Optional.of(ByteBuffer.wrap(buffer(4).putInt(CENTER_FREQS_MHZ[p.getInt(4)]).array()));
        } else if (parameter.capacity() == 8 && id == PARAM_GET_PRESET_NAME) {
            return Optional.of(ByteBuffer.wrap((PRESET_NAMES[p.getInt(4)] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
        }
        if (!known.isPresent() && parameter.capacity() == 8 && id == PARAM_BAND_LEVEL) {
            return Optional.of(ByteBuffer.wrap(new byte[2]).asReadOnlyBuffer());
        }
        return known;
    }

    /** Using a preset sets every band to the preset's level, as a device's effect does. */
    @Override
    @Implementation
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        ByteBuffer p = ByteBuffer.wrap(param, 0, psize).order(ByteOrder.nativeOrder());
        if (status == 0 && psize == 4 && p.getInt(0) == PARAM_CURRENT_PRESET) {
            short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
            for (int band = 0; band < levels.length; band++) {
                super.native_setParameter(8, buffer(8).putInt(PARAM_BAND_LEVEL).putInt(band).array(),
                        2, buffer(2).putShort(levels[band]).array());
            }
        }
        return status;
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }
}

package com.selvevo.shared.view.GifViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays an animated GIF (for example a raw resource such as R.raw.dots) by decoding its frames
 * into bitmaps itself and showing them in turn, looping until release(). Each frame stays up for
 * its own GIF delay, or for the interval given to setDelay.
 */
public class GifDecoderView extends ImageView {

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int frame;
    /**
     * Time each frame stays up in milliseconds; 0 uses the delays stored in the GIF.
     */
    private int frameInterval;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (frames.isEmpty()) {
                return;
            }
            frame = (frame + 1) % frames.size();
            showFrame();
        }
    };

    public GifDecoderView(Context context) {
        super(context);
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param millis time between two shown frames, in milliseconds
     */
    public void setDelay(int millis) {
        frameInterval = millis;
    }

    /**
     * Decodes the GIF bytes from the stream and starts looping its frames. The stream is closed.
     * A stream that cannot be decoded leaves the view empty.
     */
    public void playGif(InputStream stream) {
        release();
        try {
            decode(readAll(stream));
        } catch (Exception e) {
            frames.clear();
            delays.clear();
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            } // ignore
        }
        frame = 0;
        if (!frames.isEmpty()) {
            showFrame();
        }
    }

    /**
     * Stops the animation and drops the decoded frames. The view can play another GIF afterwards.
     */
    public void release() {
        removeCallbacks(nextFrame);
        setImageDrawable(null);
        frames.clear();
        delays.clear();
    }

    private void showFrame() {
        setImageBitmap(frames.get(frame));
        removeCallbacks(nextFrame);
        if (frames.size() > 1) {
            postDelayed(nextFrame, frameInterval > 0 ? frameInterval : delays.get(frame));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] d, int i) {
        return (d[i] & 0xff) | (d[i + 1] & 0xff) << 8;
    }

    private static int[] colorTable(byte[] d, int pos, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++, pos += 3) {
            table[i] = 0xff000000 | (d[pos] & 0xff) << 16 | (d[pos + 1] & 0xff) << 8 | (d[pos + 2] & 0xff);
        }
        return table;
    }

    /**
     * GIF87a/89a: the logical screen, global and local colour tables, graphic control extensions
     * (delay, transparency, disposal), interlaced and LZW-compressed images.
     */
    private void decode(byte[] d) {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            return;
        }
        int width = u16(d, 6), height = u16(d, 8), packed = d[10] & 0xff, pos = 13;
        int[] global = null;
        if ((packed & 0x80) != 0) {
            global = colorTable(d, pos, 2 << (packed & 7));
            pos += 3 * (2 << (packed & 7));
        }
        int[] screen = new int[width * height];
        int[] saved = null;
        int delay = 100, transparent = -1, disposal = 0;
        int[] lastRect = null;
        int lastDisposal = 0;
        while (pos < d.length) {
            int block = d[pos++] & 0xff;
            if (block == 0x21) {
                int label = d[pos++] & 0xff;
                if (label == 0xf9) {
                    int flags = d[pos + 1] & 0xff;
                    disposal = (flags >> 2) & 7;
                    delay = Math.max(20, u16(d, pos + 2) * 10);
                    transparent = (flags & 1) != 0 ? d[pos + 4] & 0xff : -1;
                }
                while (d[pos] != 0) {
                    pos += (d[pos] & 0xff) + 1;
                }
                pos++;
            } else if (block == 0x2c) {
                int x = u16(d, pos), y = u16(d, pos + 2), w = u16(d, pos + 4), h = u16(d, pos + 6);
                int flags = d[pos + 8] & 0xff;
                pos += 9;
                int[] table = global;
                if ((flags & 0x80) != 0) {
                    table = colorTable(d, pos, 2 << (flags & 7));
                    pos += 3 * (2 << (flags & 7));
                }
                int minCodeSize = d[pos++] & 0xff;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                while (d[pos] != 0) {
                    data.write(d, pos + 1, d[pos] & 0xff);
                    pos += (d[pos] & 0xff) + 1;
                }
                pos++;
                byte[] pixels = lzw(data.toByteArray(), minCodeSize, w * h);

                // What the previous frame asked to leave behind: the background or the screen
                // as it was before that frame.
                if (lastDisposal == 2 && lastRect != null) {
                    fill(screen, width, height, lastRect, 0);
                } else if (lastDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, screen, 0, screen.length);
                }
                saved = disposal == 3 ? screen.clone() : null;
                boolean interlaced = (flags & 0x40) != 0;
                for (int i = 0; i < h; i++) {
                    int row = interlaced ? interlacedRow(i, h) : i;
                    for (int j = 0; j < w; j++) {
                        int index = pixels[i * w + j] & 0xff;
                        int sx = x + j, sy = y + row;
                        if (index != transparent && table != null && index < table.length && sx < width && sy < height) {
                            screen[sy * width + sx] = table[index];
                        }
                    }
                }
                frames.add(Bitmap.createBitmap(screen, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                lastRect = new int[]{x, y, w, h};
                lastDisposal = disposal;
                delay = 100;
                transparent = -1;
                disposal = 0;
            } else {
                break; // 0x3b trailer, or a block this decoder does not know
            }
        }
    }

    private static void fill(int[] screen, int width, int height, int[] r, int color) {
        for (int sy = r[1]; sy < Math.min(height, r[1] + r[3]); sy++) {
            for (int sx = r[0]; sx < Math.min(width, r[0] + r[2]); sx++) {
                screen[sy * width + sx] = color;
            }
        }
    }

    /**
     * The image row that the i-th stored row of an interlaced image belongs to (passes of every
     * 8th row from 0, every 8th from 4, every 4th from 2, every 2nd from 1).
     */
    private static int interlacedRow(int i, int h) {
        int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
        if (i < pass1) {
            return i * 8;
        }
        i -= pass1;
        if (i < pass2) {
            return 4 + i * 8;
        }
        i -= pass2;
        if (i < pass3) {
            return 2 + i * 4;
        }
        return 1 + (i - pass3) * 2;
    }

    /**
     * Variable-length-code LZW as GIF uses it: codes from 1 + minCodeSize up to 12 bits, with the
     * clear and end-of-information codes.
     */
    private static byte[] lzw(byte[] data, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, pos = 0, op = 0;
        while (op < pixelCount) {
            while (bits < codeSize) {
                if (pos >= data.length) {
                    return out;
                }
                datum |= (data[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                first = code;
                out[op++] = suffix[code];
                old = code;
                continue;
            }
            int in = code, sp = 0;
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = in;
            while (sp > 0 && op < pixelCount) {
                out[op++] = stack[--sp];
            }
        }
        return out;
    }
}

/*
 * Turns a wire clip, which is a varint packet count followed by packets that each carry a two-byte
 * big-endian length, into an Ogg Opus file. packets() parses and checks the clip, and samples()
 * reads each packet's frame layout. fromClip() then writes an OpusHead page, an OpusTags page and
 * audio pages whose granule positions are the running sample totals. page() lays out each page's
 * header and segment table, and patches in a CRC taken from the CRC table built when the class
 * loads.
 */
package dev.galvimex.slate.bridge.game;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.jetbrains.annotations.Nullable;

/**
 * Wrap a finished clip as playable Ogg Opus.
 *
 * <p>Voice travels the wire as a chain of Opus packets: a packet-count varint once, then each packet
 * behind a two-byte length. This writes the Ogg page framing around those packets, so the result is a
 * real {@code .ogg} file. Pure bytes, no codec.</p>
 */
public final class OggOpus {
    public static final String CONTENT_TYPE = "audio/ogg";

    private static final int MAX_PACKETS = 6_000;
    private static final int MAX_PACKET_BYTES = 1500;
    private static final int PRE_SKIP = 312;
    private static final int PACKETS_PER_PAGE = 50;

    /** A clip under this name, indexed so several clips in one message stay distinct. */
    public static String fileName(int index) {
        // Index 0 gives "voice-message.ogg" and index 1 gives "voice-message-2.ogg", so the second
        // clip is numbered 2.
        return index == 0 ? "voice-message.ogg" : "voice-message-" + (index + 1) + ".ogg";
    }

    /** The clip as an Ogg Opus file, or {@code null} when the bytes are not a packet chain we wrote. */
    @Nullable
    public static byte[] fromClip(byte[] clip) {
        List<byte[]> packets = packets(clip);
        if (packets == null) return null;

        // Every page of one file carries this one random serial, and the page sequence number
        // rises by one per page.
        int serial = ThreadLocalRandom.current().nextInt();
        ByteArrayOutputStream out = new ByteArrayOutputStream(clip.length + clip.length / 40 + 256);
        int sequence = 0;
        // Flag 0x02 marks the first page of the stream, and both header pages carry granule 0.
        page(out, serial, sequence++, 0x02, 0L, List.of(head()));
        page(out, serial, sequence++, 0x00, 0L, List.of(tags()));

        long samples = 0L;
        for (int at = 0; at < packets.size(); ) {
            List<byte[]> onPage = new ArrayList<>();
            int segments = 0;
            while (at < packets.size() && onPage.size() < PACKETS_PER_PAGE) {
                byte[] p = packets.get(at);
                // A packet of length L takes L/255+1 lacing values: 300 bytes needs 2 (255 and
                // 45), and exactly 255 also needs 2 (255 and 0). A page's segment count is one
                // byte, so the page closes before passing 255.
                int needs = p.length / 255 + 1;
                if (segments + needs > 255) break;
                segments += needs;
                // The sample total is added before the page is written, so each page's granule
                // counts every sample up to its last packet.
                samples += samples(p);
                onPage.add(p);
                at++;
            }
            // Flag 0x04 marks the final page as the end of the stream.
            page(out, serial, sequence++, at == packets.size() ? 0x04 : 0x00, samples, onPage);
        }
        return out.toByteArray();
    }

    /** The packets in the wire framing, or {@code null} when the bytes are not that framing. */
    @Nullable
    static List<byte[]> packets(byte[] clip) {
        // The smallest valid clip is 4 bytes: a one-byte count, a two-byte length and a one-byte
        // packet.
        if (clip == null || clip.length < 4) return null;
        int at = 0;
        int count = 0;
        // The count is a little-endian varint of 7-bit groups, up to five bytes. For example, 0x96
        // 0x01 gives 0x16 | (1 << 7) = 150. If the input runs out or the varint is too long, the
        // loop ends at the final null.
        for (int shift = 0; at < clip.length && shift <= 28; shift += 7) {
            int part = clip[at++] & 0xFF;
            count |= (part & 0x7F) << shift;
            if ((part & 0x80) != 0) continue;
            // count <= 0 also rejects a count that went negative when the fifth byte's bits were
            // shifted into the sign bit.
            if (count <= 0 || count > MAX_PACKETS) return null;

            List<byte[]> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                if (at + 2 > clip.length) return null;
                int length = ((clip[at] & 0xFF) << 8) | (clip[at + 1] & 0xFF);
                at += 2;
                if (length <= 0 || length > MAX_PACKET_BYTES || at + length > clip.length) return null;
                byte[] packet = new byte[length];
                System.arraycopy(clip, at, packet, 0, length);
                at += length;
                // A packet whose table-of-contents byte decodes to no samples, or to too many,
                // rejects the whole clip.
                if (samples(packet) == 0) return null;
                out.add(packet);
            }
            // Bytes left after the last packet also reject the clip.
            return at == clip.length ? out : null;
        }
        return null;
    }

    /** Samples at 48 kHz one Opus packet decodes to, from its table-of-contents byte. */
    static int samples(byte[] packet) {
        int toc = packet[0] & 0xFF;
        // The top five bits of the TOC byte select the frame size, and the low two bits select how
        // many frames. For example, 0xF8 gives config 31 (120 << 3 = 960) and code 0 (one frame),
        // so 960 samples.
        int config = toc >> 3;
        int code = toc & 0x03;
        int frame;
        if (config < 12) frame = new int[]{480, 960, 1920, 2880}[config & 3];
        else if (config < 16) frame = (config & 1) == 0 ? 480 : 960;
        else frame = 120 << (config & 3);
        // Codes 1 and 2 mean two frames. Code 3 reads the count from the low six bits of the
        // second byte, and a one-byte packet gives 0 frames.
        int frames = code == 0 ? 1 : code < 3 ? 2 : packet.length > 1 ? packet[1] & 0x3F : 0;
        int samples = frame * frames;
        // Returning 0 here makes packets() drop the clip.
        return samples > 5760 ? 0 : samples;
    }

    /**
     * 19 bytes: the magic, version 1, one channel, the pre-skip, a 48000 input rate, zero gain and
     * mapping family 0.
     */
    private static byte[] head() {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(19);
        buf.writeBytes("OpusHead".getBytes(StandardCharsets.US_ASCII));
        buf.write(1);
        buf.write(1);
        le16(buf, PRE_SKIP);
        le32(buf, 48_000);
        le16(buf, 0);
        buf.write(0);
        return buf.toByteArray();
    }

    /**
     * The vendor string carries a length prefix, and the final zero is the user comment count.
     */
    private static byte[] tags() {
        byte[] vendor = "Slate".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(24);
        buf.writeBytes("OpusTags".getBytes(StandardCharsets.US_ASCII));
        le32(buf, vendor.length);
        buf.writeBytes(vendor);
        le32(buf, 0);
        return buf.toByteArray();
    }

    private static void page(ByteArrayOutputStream out, int serial, int sequence, int flags, long granule, List<byte[]> packets) {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        int payload = 0;
        for (byte[] p : packets) {
            // A packet that is an exact multiple of 255 bytes still ends with a 0 lacing value, so
            // its end is clear.
            for (int left = p.length; left >= 255; left -= 255) {
                table.write(255);
            }
            table.write(p.length % 255);
            payload += p.length;
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream(27 + table.size() + payload);
        page.writeBytes("OggS".getBytes(StandardCharsets.US_ASCII));
        page.write(0);
        page.write(flags);
        // The 64-bit granule is written as two little-endian 32-bit halves.
        le32(page, (int) granule);
        le32(page, (int) (granule >>> 32));
        le32(page, serial);
        le32(page, sequence);
        // The CRC field at bytes 22 to 25 must be zero while the checksum is computed, and it is
        // patched afterwards.
        le32(page, 0);
        page.write(table.size());
        page.writeBytes(table.toByteArray());
        for (byte[] p : packets) {
            page.writeBytes(p);
        }
        byte[] bytes = page.toByteArray();
        int crc = 0;
        for (byte value : bytes) {
            crc = (crc << 8) ^ CRC[((crc >>> 24) ^ value) & 0xFF];
        }
        bytes[22] = (byte) crc;
        bytes[23] = (byte) (crc >>> 8);
        bytes[24] = (byte) (crc >>> 16);
        bytes[25] = (byte) (crc >>> 24);
        out.writeBytes(bytes);
    }

    private static void le16(ByteArrayOutputStream buf, int v) {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so the shifts give the
        // bytes in little-endian order.
        buf.write(v);
        buf.write(v >>> 8);
    }

    private static void le32(ByteArrayOutputStream buf, int v) {
        buf.write(v);
        buf.write(v >>> 8);
        buf.write(v >>> 16);
        buf.write(v >>> 24);
    }

    /** Ogg's CRC is {@code 0x04C11DB7} MSB-first with a zero init and no reflection. */
    private static final int[] CRC = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each entry is byte i shifted to the top and then run through eight MSB-first
            // polynomial steps.
            int crc = i << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
            CRC[i] = crc;
        }
    }

    private OggOpus() {
    }
}

package com.dortenia.avtools;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WavMergeUtils {

    /**
     * The first segment is copied to the output; a later one has its samples appended. Either way
     * the output's RIFF size and data size are then rewritten from its length.
     */
    public static void mergeWav(String segmentWav, String outputWav, boolean first) throws IOException {
        try (RandomAccessFile segment = new RandomAccessFile(segmentWav, "r");
             RandomAccessFile output = new RandomAccessFile(outputWav, "rw")) {
            long start = 0;
            long count = segment.length();
            if (first) {
                output.setLength(0);
            } else {
                long dataOffset = findDataChunk(segment);
                start = dataOffset + 8;
                // A streamed wav may carry a bogus data size, so it is bounded by the file length.
                count = Math.min(readSize(segment, dataOffset + 4), segment.length() - start);
                output.seek(output.length());
            }
            segment.seek(start);
            byte[] buffer = new byte[4096];
            while (count > 0) {
                int n = segment.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                output.write(buffer, 0, n);
                count -= n;
            }
            long dataOffset = findDataChunk(output);
            writeSize(output, 4, output.length() - 8);
            writeSize(output, dataOffset + 4, output.length() - dataOffset - 8);
        }
    }

    /**
     * The offset of the "data" chunk's id, found by walking the chunks after the RIFF header.
     */
    private static long findDataChunk(RandomAccessFile wav) throws IOException {
        byte[] id = new byte[4];
        long offset = 12;
        while (offset + 8 <= wav.length()) {
            wav.seek(offset);
            wav.readFully(id);
            if (new String(id, "US-ASCII").equals("data")) {
                return offset;
            }
            long size = readSize(wav, offset + 4);
            // Chunks are padded to an even length.
            offset += 8 + size + (size & 1);
        }
        throw new IOException("No data chunk in wav");
    }

    private static long readSize(RandomAccessFile wav, long offset) throws IOException {
        wav.seek(offset);
        return Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
    }

    private static void writeSize(RandomAccessFile wav, long offset, long size) throws IOException {
        wav.seek(offset);
        wav.writeInt(Integer.reverseBytes((int) size));
    }
}

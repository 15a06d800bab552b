package com.ZaldaTo.core;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the screen-capture device (encoder): no pixels are captured or encoded. It writes a
 * small MP4-looking file: an 'ftyp' box, then at stop a 'free' box with the size, frame rate,
 * frame count and audio flag of the recording.
 */
class ScreenCapture {

    /**
     * Frame rate written into the 'free' box and used to turn the duration into a frame count.
     */
    private static final int FPS = 25;

    private final File mFile;
    private final DataOutputStream mOut;
    private final int mWidth;
    private final int mHeight;
    private final boolean mAudio;

    /**
     * Opens the file and writes the 24-byte 'ftyp' box right away, so a recording that is never
     * stopped still starts with it.
     */
    ScreenCapture(File file, int width, int height, boolean audio) throws IOException {
        mFile = file;
        mWidth = width;
        mHeight = height;
        mAudio = audio;
        mOut = new DataOutputStream(new FileOutputStream(file));
        mOut.writeInt(24);
        mOut.writeBytes("ftypisom");
        mOut.writeInt(0x200);
        mOut.writeBytes("isommp41");
        mOut.flush();
    }

    File getFile() {
        return mFile;
    }

    void stop(long durationMs) throws IOException {
        try {
            // The box size is 25 bytes: an 8-byte header, four 4-byte ints and one boolean byte.
            mOut.writeInt(25);
            mOut.writeBytes("free");
            mOut.writeInt(mWidth);
            mOut.writeInt(mHeight);
            mOut.writeInt(FPS);
            // Frame count is truncated: 10,000 ms at 25 fps gives 250, and 1,039 ms gives 25.
            mOut.writeInt((int) (durationMs * FPS / 1000));
            mOut.writeBoolean(mAudio);
        } finally {
            mOut.close();
        }
    }
}

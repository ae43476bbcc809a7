package app.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReportEncoderGlideTest {

    @Test
    public void encoderCopiesTheStreamThroughThePooledBuffer() throws IOException {
        LruArrayPool pool = new LruArrayPool();
        byte[] pooled = new byte[65536];
        pool.put(pooled);
        byte[] bytes = new byte[100000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File file = File.createTempFile("encoded", ".bin");

        assertTrue(new ReportEncoder(pool).encode(new ByteArrayInputStream(bytes), file, new Options()));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // the pooled buffer was used and went back to the pool
        assertSame(pooled, pool.get(65536, byte[].class));
    }

    @Test
    public void encoderAnswersFalseForAFailingStream() throws IOException {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        assertFalse(new ReportEncoder(new LruArrayPool()).encode(failing, File.createTempFile("encoded", ".bin"), new Options()));
    }

    @Test
    public void transcoderWrapsTheBitmapAndKeepsNull() {
        ReportEncoder transcoder = new ReportEncoder(RuntimeEnvironment.getApplication().getResources());
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Resource<BitmapDrawable> drawable = transcoder.transcode(BitmapResource.obtain(bitmap, new BitmapPoolAdapter()), new Options());
        assertSame(bitmap, drawable.get().getBitmap());
        assertNull(transcoder.transcode(null, new Options()));
    }
}

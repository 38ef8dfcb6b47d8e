/*
 * Pins down AppUtils helpers that the resource download relies on. md5Hex must produce lowercase
 * zero-padded hex and reject null or empty input. The three manifest parsers must map the same
 * JSON array into their own entry types.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.referrer.DeepLinkData;
import app.referrer.ReferrerInfo;
import app.referrer.SecondaryDeepLinkData;

import java.util.ArrayList;

import jp.co.soltavex.legend.android.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the downloads rest on: MD5 names and the CDN manifests. */
@RunWith(AppTestRunner.class)
public class AppUtilsDownloadTest {
    /**
     * The second entry lacks md5 and urlScheme, so each parser yields only the first entry and
     * stops there.
     */
    private static final String MANIFEST = "[{\"filePath\":\"cdn.example/a\",\"dataName\":\"b.png\",\"md5\":\"m1\",\"urlScheme\":\"http\"},"
            + "{\"filePath\":\"cdn.example/c\",\"dataName\":\"d.png\"}]";

    @Test
    public void md5HexPadsBytesAndRefusesEmptyInput() throws Exception {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", AppUtils.md5Hex("a".getBytes()));
        // Both null and a zero-length array are refused, so no file name can be derived from empty
        // content.
        for (byte[] bytes : new byte[][] {null, new byte[0]}) {
            try {
                AppUtils.md5Hex(bytes);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void manifestsMapFieldsAndStopAtABrokenEntry() {
        ArrayList<DeepLinkData> files = AppUtils.parseFileInfoList(MANIFEST);
        assertEquals(1, files.size());
        // buildUrl joins urlScheme, "://", filePath, "/" and dataName, giving "http" + "://" +
        // "cdn.example/a" + "/" + "b.png".
        assertEquals("http://cdn.example/a/b.png", files.get(0).buildUrl());
        assertEquals("m1", files.get(0).md5);

        ArrayList<SecondaryDeepLinkData> images = AppUtils.parseDataFileList(MANIFEST);
        assertEquals(1, images.size());
        assertEquals("http://cdn.example/a/b.png", images.get(0).buildUrl());

        ReferrerInfo movie = AppUtils.parseFileItemList(MANIFEST).get(0);
        assertEquals("b.png", movie.dataName);
        assertEquals("cdn.example/a", movie.filePath);
        assertEquals("m1", movie.md5);

        // Empty or null text yields null rather than an empty list. A JSON object instead of an
        // array gives an empty list from parseFileItemList.
        assertNull(AppUtils.parseFileInfoList(""));
        assertNull(AppUtils.parseDataFileList(null));
        assertEquals(0, AppUtils.parseFileItemList("{}").size());
    }
}

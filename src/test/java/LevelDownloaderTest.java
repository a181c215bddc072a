// Ветви чтения списка, до которых не доходят тесты через Micro
public class LevelDownloaderTest{
    @org.junit.Test
    public void readersStopAtEndOfStreamAndKeepPlainText() throws Exception{
        // None of these inputs has a trailing newline, NUL or escape beyond %XX. The readers must
        // return what they read up to the end of the stream, and urlDecode turns %20 and %21 into
        // a space and "!".
        org.junit.Assert.assertEquals("gdonline", LevelDownloader.readLine(new java.io.ByteArrayInputStream("gdonline".getBytes("ISO-8859-1"))));
        org.junit.Assert.assertEquals("Hill", LevelDownloader.readCString(new java.io.ByteArrayInputStream("Hill".getBytes("ISO-8859-1"))));
        org.junit.Assert.assertEquals("Big Loop!", LevelDownloader.urlDecode("Big%20Loop%21"));
    }
}

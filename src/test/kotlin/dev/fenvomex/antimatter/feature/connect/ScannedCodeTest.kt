package dev.fenvomex.antimatter.feature.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScannedCodeTest {
    @Test
    fun codesAreReadLikeTheAppsLinksAndAnythingElseIsRefused() {
        assertEquals(ScannedCode.Pair("10.0.0.5", 4000, "s3"), decodeScannedCode(" aimon://pair?host=10.0.0.5&port=4000&secret=s3 "))
        // A missing host, an unreadable port and a missing secret fall back as the deep link does.
        assertEquals(ScannedCode.Pair("127.0.0.1", 3883, ""), decodeScannedCode("aimon://pair?port=x"))
        assertEquals(
            ScannedCode.Connect("https://gw.example", null, null, "tok", "pk"),
            decodeScannedCode("https://links.example/connect?url=https%3A%2F%2Fgw.example&token=tok&pubkey=pk")
        )
        assertEquals(ScannedCode.Connect("http://h:1", null, null, "t", null), decodeScannedCode("antimatter://connect?url=http://h:1&token=t"))
        assertEquals(
            ScannedCode.Connect("http://h:2", "id", "sec", null, "pk"),
            decodeScannedCode("""{"url":"http://h:2","cfId":"id","cfSecret":"sec","pubKey":"pk","token":""}""")
        )
        // A connect link needs url and token, a payload a url; other hosts and plain text are no codes.
        assertNull(decodeScannedCode("antimatter://connect?url=http://h:1"))
        assertNull(decodeScannedCode("""{"token":"t"}"""))
        assertNull(decodeScannedCode("{not json"))
        assertNull(decodeScannedCode("https://evil.example/connect?url=http://h&token=t"))
        assertNull(decodeScannedCode("hello"))
    }
}

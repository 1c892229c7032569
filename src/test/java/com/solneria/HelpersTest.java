/*
 * Unit tests for small helpers: colour packing and fading, currency symbols and locales, and the
 * TLS protocol set of TLSSocketFactoryCompat.
 */
package com.solneria;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void coloursPackAndFadeAsDocumented() {
        // Channels pack as 0xAARRGGBB with alpha 0xFF, so 25, 102 and 127 become 19, 66 and 7F in
        // hex. SelectorFragment.getIntFromColor must agree.
        assertEquals(0xFF19667F, RGBColour.colourToInt(25, 102, 127));
        assertEquals(0xFF19667F, new SelectorFragment().getIntFromColor(25, 102, 127));
        // A red value of 256 is expected to come out as 0 in the packed value.
        assertEquals(0xFF0000FF, RGBColour.colourToInt(256, 0, 255));
        assertEquals(new RGBColour(25, 102, 127).toInt(), RGBColour.colourToInt(25, 102, 127));
        // Rising and falling channels, with the fraction truncated.
        assertEquals(RGBColour.colourToInt(125, 175, 3), new RGBColour(100, 200, 0).fadeTo(new RGBColour(200, 100, 15), 0.25f));
        // In the 0.25 fade above, 100 to 200 gives 125, 200 to 100 gives 175, and 0 to 15 gives
        // 3.75, kept as 3. At a fraction of 1, the target colour is returned exactly.
        assertEquals(RGBColour.colourToInt(200, 100, 15), new RGBColour(100, 200, 0).fadeTo(new RGBColour(200, 100, 15), 1f));
    }

    @Test
    public void currencyCodesGiveTheirSymbolAndLocale() {
        // USD only has to end in "$", because its symbol can carry a prefix that depends on the
        // default locale. XAU is expected back unchanged as its code.
        assertTrue(Utils.getCurrencySymbol("USD").endsWith("$"));
        assertEquals("€", Utils.getCurrencySymbol("EUR"));
        assertEquals("XAU", Utils.getCurrencySymbol("XAU"));
        assertEquals("JP", Utils.localeFromCurrencyCode("JPY").getCountry());
        assertEquals("EUR", Currency.getInstance(Utils.localeFromCurrencyCode("EUR")).getCurrencyCode());
    }

    // The JDK's TLS provider, as on the devices that still offer TLSv1.1; Conscrypt dropped it.
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void socketsKeepOnlyTlsWithTls11And12On() throws Exception {
        SSLSocket socket = (SSLSocket) new TLSSocketFactoryCompat().createSocket();
        List<String> protocols = Arrays.asList(socket.getEnabledProtocols());
        assertTrue(protocols.contains("TLSv1.1"));
        assertTrue(protocols.contains("TLSv1.2"));
        // Every enabled protocol name must contain "TLS", so no SSL-only protocol stays on.
        for (String protocol : protocols) {
            assertTrue(protocol, protocol.contains("TLS"));
        }
        socket.close();
    }
}

/*
 * Parses Wi-Fi records from JSON with Gson and checks what the WifiConfig getters report for a
 * direct-connect record, a full network record, one missing its security type, one with an empty
 * address, and NFC turned off.
 */
package data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi record: direct connect, validity and completeness as the QR, NFC and BLE paths read them. */
@RunWith(RobolectricTestRunner.class)
public class WifiConfigTest {
    private static WifiConfig parse(String json) {
        return new Gson().fromJson(json, WifiConfig.class);
    }

    @Test
    public void recordParsingAndCompleteness() {
        // A record with only an address is direct connect and complete, and NFC counts as enabled
        // when the field is absent.
        WifiConfig direct = parse("{\"ip\":\"10.77.0.2\"}");
        assertTrue(direct.isDirectConnect() && direct.isComplete() && direct.getIsNfcEnabled());
        // The security type is given as a string here, "2".
        WifiConfig join = parse("{\"ip\":\"10.77.0.2\",\"ssid\":\"Room 12\",\"encryption\":\"2\",\"password\":\"secret12\"}");
        assertTrue(!join.isDirectConnect() && join.isComplete());
        assertFalse("a network without its security type", parse("{\"ip\":\"10.77.0.2\",\"ssid\":\"Room 12\"}").isComplete());
        // An empty address makes the record neither valid nor complete, even with a network name
        // and security type.
        WifiConfig noAddress = parse("{\"ip\":\"\",\"ssid\":\"Room 12\",\"encryption\":\"0\"}");
        assertFalse(noAddress.isValid() || noAddress.isComplete());
        assertFalse(parse("{\"ip\":\"10.77.0.2\",\"isNfcEnabled\":false}").getIsNfcEnabled());
    }
}

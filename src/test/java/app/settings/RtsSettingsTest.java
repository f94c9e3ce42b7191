/*
 * Parses AppSettings from JSON whose UseRtsSettings object holds both Enabled and RtsContacts. It
 * checks that the string "all" maps to RtsContactGroup.AllContacts while Enabled still reads true.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class RtsSettingsTest {
    @Test
    public void contactGroupIsReadBesideTheEnabledFlag() throws Exception {
        AppSettings settings = new AppSettings(new JSONObject(
                "{\"UseRtsSettings\": {\"Enabled\": true, \"RtsContacts\": \"all\"}}"));
        assertEquals(true, settings.getRtsSettings().getEnabled());
        assertEquals(RtsSettings.RtsContactGroup.AllContacts, settings.getRtsSettings().getRtsContactGroup());
    }
}

/*
 * Checks that Property.init reads its capability flags, SP count and app path from the accessory
 * service the terminal registers. It also checks that the AppTools version checks accept the
 * installed SDK version and reject newer ones. terminalSdk must run before each init because init
 * reads the service that is registered at that moment. Property is a singleton, so the second test
 * calls init again on the same instance after registering an older SDK.
 */
package com.tormerix.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemProperties;

import com.pos.sdk.accessory.IPosAccessoryService;
import com.pos.service.accessory.PosAccessoryService;
import com.tormerix.utils.AppTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class PropertyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers the given service under the accessory service name, so code that looks it up
     * through the service manager gets this object.
     */
    private static void terminalSdk(PosAccessoryService service) {
        ShadowServiceManager.addBinderService("com.pos.service.accessory", IPosAccessoryService.class, service);
    }

    @Test
    public void initSetsFlagsFromWhatTheTerminalHas() {
        terminalSdk(new PosAccessoryService()); // SDK 2.1.40_20200403, two SPs
        Property p = Property.getInstance();
        p.init(app);
        assertTrue(p.isCardReaderExist());
        assertFalse(p.isPersistApiExist());
        // The two AID capability flags are set from what the service offers, not from
        // configuration.
        assertTrue(p.ifSupportSetAidCapability());
        assertTrue(p.ifSupportSetAidExCapability());
        assertFalse(p.ifSupportEncPinVerify);
        assertFalse(p.isIfSupportOverseaCards()); // no BW kernel library
        assertEquals(2, p.spNum);
        assertEquals(app.getExternalFilesDir("").getPath(), p.getAppPath());
        // init also writes the main SDK version into a system property, which other code reads.
        assertEquals("2.0.37.20200403", SystemProperties.get("sys.pos.main_sdk_version"));
    }

    @Test
    public void cardReaderNeedsANewEnoughSdk() {
        // This version is older than what the card reader needs, so init leaves isCardReaderExist
        // false.
        terminalSdk(new PosAccessoryService() {
            @Override
            public String getSdkVersion() {
                return "2.1.36_20171109";
            }
        });
        Property.getInstance().init(app);
        assertFalse(Property.getInstance().isCardReaderExist());

        terminalSdk(new PosAccessoryService());
        // The L check accepts the installed version itself, and the plain check accepts an older
        // one.
        AppTools.validateSdkVersionL("2.1.40_20200403");
        AppTools.validateSdkVersion("2.0.38_20171204");
        // A version that is newer only in its date part, or one given as a single number, still
        // counts as newer and throws IllegalStateException.
        for (String newer : new String[]{"2.1.40_20200404", "2.2.0_20100101", "3"}) {
            try {
                AppTools.validateSdkVersionL(newer);
                fail(newer);
            } catch (IllegalStateException expected) {
            }
        }
    }
}

package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mitanix.dimelosdk.utilities.DMXJWT;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A2-A4: credentials, the api key derived from a secret and the self-signed JWT.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialsTest {

    static final String SECRET = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.reset();
    }

    @Test
    public void apiSecretGivesApiKeyAndSignedJwt() throws Exception {
        Mitanix mitanix = Mitanix.setup(RuntimeEnvironment.getApplication());
        mitanix.initializeWithApiSecretAndHostName(SECRET, "localhost", null);
        mitanix.setUserIdentifier("user-42");
        mitanix.setUserName("Jane");

        byte[] secret = SdkTestSupport.hex(SECRET);
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(secret);
        assertEquals(SdkTestSupport.toHex(sha), mitanix.getApiKey());

        String[] parts = mitanix.getJwt().split("\\.");
        assertEquals(3, parts.length);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(signature), parts[2]);

        HashMap<String, Object> payload = DMXJWT.getJWTPayloadHash(mitanix.getJwt());
        assertEquals("user-42", payload.get("userId"));
        assertEquals("Jane", payload.get("userName"));
        assertEquals(mitanix.getApiKey(), payload.get("apiKey"));
        assertEquals(mitanix.getInstallationIdentifier(), payload.get("installationId"));
    }

    @Test
    public void invalidCredentialsAndAddressesAreRefused() {
        Mitanix mitanix = Mitanix.setup(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class, () -> mitanix.initWithApiSecret("abc", "demo", null));
        assertThrows(IllegalArgumentException.class, () -> mitanix.initWithApiSecret("", "demo", null));
        assertThrows(IllegalArgumentException.class, () -> mitanix.initWithApiKey("key", "Not_A_Domain", null));
        assertThrows(IllegalArgumentException.class, () -> mitanix.initializeWithApiKeyAndHostName("key", "localhost:8080", null));
        assertThrows(IllegalArgumentException.class, () -> mitanix.setApiKey("key"));
        assertThrows(IllegalArgumentException.class, () -> mitanix.setApiSecret(SECRET));
        assertThrows(IllegalArgumentException.class, () -> mitanix.setPushNotificationService("apns"));
    }
}

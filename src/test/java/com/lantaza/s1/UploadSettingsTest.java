/*
 * Exercises three stores behind uploading against Robolectric's application context. UploadConfig
 * holds the credential and vehicle fields in shared preferences. ConsentSettings holds its toggles
 * apart from a consent record. UploadLedger keeps a file of one entry per line in a temporary
 * folder. Each test starts from empty storage, so the first load in each shows the defaults.
 */
package com.lantaza.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The upload credential, the consent record and the upload ledger. */
@RunWith(RobolectricTestRunner.class)
public class UploadSettingsTest {
    /**
     * A fresh directory for each test, so the ledger file never carries entries over from another
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void credentialSecretSurvivesAReloadAndReadinessNeedsTheVehicle() {
        // With nothing saved, load still returns an object: it has no credential, and the base URL
        // falls back to the telemetry service default.
        UploadConfig empty = UploadConfig.load(context);
        assertFalse(empty.hasCredential());
        assertEquals(AppServiceConfiguration.TELEMETRY_SERVICE_BASE, empty.baseURL);

        assertTrue(UploadConfig.saveCredential(context, " http://gateway.test:9000 ", "DEV-123456", "s3cret"));
        UploadConfig issued = UploadConfig.load(context);
        assertTrue(issued.hasCredential());
        assertEquals("s3cret", issued.deviceSecret);
        assertTrue(issued.serverIssued);
        assertEquals("gateway.test:9000", issued.endpointLabel());
        // A credential alone is not enough to upload: the session body needs the vehicle.
        assertFalse(issued.isReady());
        // missing() names the absent vehicle fields (brand, model, powertrain), joined by the
        // ideographic comma.
        assertEquals("品牌、型号、动力", issued.missing());
        // The secret is never stored in plain text.
        assertFalse(context.getSharedPreferences("sr.upload", Context.MODE_PRIVATE)
                .getAll().toString().contains("s3cret"));

        // A model of only a space counts as empty, so this save is refused.
        assertFalse(UploadConfig.saveVehicle(context, "Mazda", " ", 2019, "gasoline"));
        assertTrue(UploadConfig.saveVehicle(context, "Mazda", "MX-5", 2019, "gasoline"));
        UploadConfig ready = UploadConfig.load(context);
        assertTrue(ready.isReady());
        // Saving the vehicle leaves the earlier credential in place.
        assertEquals("s3cret", ready.deviceSecret);
        assertEquals(2019, ready.vehicleYear);
    }

    @Test
    public void manualSaveRefusesAnEmptySecretAndMarksTheCredentialManual() {
        // Here the secret, the third argument, is empty, so the save is refused and the next load
        // still has no credential.
        assertFalse(UploadConfig.save(context, "", "DEV-1", "", "Mazda", "MX-5", 0, "gasoline"));
        assertFalse(UploadConfig.load(context).hasCredential());
        // A one-character secret is enough, and a year of 0 does not stop readiness. The empty
        // base URL again falls back to the default.
        assertTrue(UploadConfig.save(context, "", "DEV-1", "k", "Mazda", "MX-5", 0, "hybrid"));
        UploadConfig manual = UploadConfig.load(context);
        assertFalse(manual.serverIssued);
        assertEquals(AppServiceConfiguration.TELEMETRY_SERVICE_BASE, manual.baseURL);
        assertTrue(manual.isReady());
    }

    @Test
    public void consentIsOffByDefaultAndWithdrawClearsTheRecord() {
        ConsentSettings initial = ConsentSettings.load(context);
        assertFalse(initial.uploadEnabled);
        assertFalse(initial.aiCrackEnabled);
        assertNull(ConsentSettings.loadConsentRecord(context));

        // The consent record and the toggles are stored apart: record writes the scope and save
        // writes the flags, and both are read back below.
        ConsentSettings.record(context, ConsentSettings.Scope.LOCAL_ONLY);
        initial.uploadEnabled = true;
        initial.save(context);
        assertEquals(ConsentSettings.Scope.LOCAL_ONLY, ConsentSettings.loadConsentRecord(context).scope);
        assertTrue(ConsentSettings.load(context).uploadEnabled);
        assertFalse(ConsentSettings.load(context).aiCrackEnabled);

        // Withdrawing removes the record and also turns uploading off.
        ConsentSettings.withdraw(context);
        assertNull(ConsentSettings.loadConsentRecord(context));
        assertFalse(ConsentSettings.load(context).uploadEnabled);
    }

    @Test
    public void ledgerFindsTheNewestUploadOfARecording() throws Exception {
        File ledger = UploadLedger.fileIn(folder.getRoot());
        assertNull(UploadLedger.find(ledger, "a.csv"));
        assertTrue(UploadLedger.record(ledger, "a.csv", "s-1", 10, 1L));
        // A line that is not JSON is appended by hand between two entries, and later record and
        // find calls must step over it.
        java.nio.file.Files.write(ledger.toPath(), "not json\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        assertTrue(UploadLedger.record(ledger, "b.csv", "s-2", 5, 2L));
        // A second upload of a.csv, and find must return this later entry, s-3, not the first one,
        // s-1.
        assertTrue(UploadLedger.record(ledger, "a.csv", "s-3", 12, 3L));
        UploadLedger.Entry entry = UploadLedger.find(ledger, "a.csv");
        assertNotNull(entry);
        assertEquals("s-3", entry.sessionId);
        assertNull(UploadLedger.find(ledger, "c.csv"));
    }
}

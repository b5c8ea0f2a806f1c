/*
 * Tests the Utils and PersianUtils helpers on top of Harness, which supplies the app and the game
 * folder: log lines, size, speed and duration texts, detection of the game folder with creation of
 * a default settings.ini, and the storage line of the diagnosis report.
 */
package com.valvidex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvidex.Config;
import com.valvidex.Utils;
import com.valvidex.launcher.util.PersianUtils;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends Harness {

    @Test
    public void logEntriesEachOnTheirOwnLine() throws Exception {
        File log = new File(app.getExternalFilesDir(null), "logs.txt");
        // Removes any earlier log so only this test's lines are counted.
        log.delete();
        Utils.writeLog(app, 'i', "first");
        Utils.writeLog(app, 'e', "second");
        // An unknown level adds no entry of its own: the text is appended to the previous line,
        // giving two lines, not three.
        Utils.writeLog(app, 'x', "third");
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals(2, lines.length);
        // Each entry is the level word, the date as day.month.year, the time, a dash and the
        // message.
        assertTrue(lines[0].matches("INFO: \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d - first"));
        assertTrue(lines[1].startsWith("ERROR: ") && lines[1].contains(" - second") && lines[1].endsWith("third"));
    }

    @Test
    public void sizeSpeedAndDurationTexts() {
        assertEquals("1.50 KB", Utils.formatFileSize(1536));
        // 1024 stays in bytes, so the unit steps up only above 1024; 2L << 30 is 2147483648 bytes,
        // exactly 2 GB.
        assertEquals("1024.00 B", Utils.formatFileSize(1024));
        assertEquals("2.00 GB", Utils.formatFileSize(2L << 30));
        // Negative sizes clamp to 0 B, whole bytes have no decimals, and 1L << 50 shows as 1024.0
        // TB because TB is the largest unit.
        assertEquals("0 B", PersianUtils.formatBytes(-1));
        assertEquals("1023 B", PersianUtils.formatBytes(1023));
        assertEquals("1.5 KB", PersianUtils.formatBytes(1536));
        assertEquals("1024.0 TB", PersianUtils.formatBytes(1L << 50));
        assertEquals("2.0 KB/s", PersianUtils.formatSpeed(2048));
        assertEquals("1.0 MB/s", PersianUtils.formatSpeed(1048576));
        // Negative durations clamp to zero, and 6000 seconds is 100 minutes, which stays in
        // minutes instead of rolling into hours.
        assertEquals("00:00", PersianUtils.formatDuration(-5));
        assertEquals("100:00", PersianUtils.formatDuration(6000));
    }

    @Test
    public void gameFolderNeedsAnimDataModelsAndGetsDefaultSettings() throws Exception {
        assertFalse(Utils.isGameInstalled());
        for (String dir : new String[] {"anim", "data", "models"}) new File(game, dir).mkdirs();
        Preferences.putString(app, "NICKNAME", "Dao_Van");
        // Once all three folders exist the game counts as installed, and the check also writes
        // SAMP/settings.ini with the stored nickname as the client name.
        assertTrue(Utils.isGameInstalled());
        File ini = new File(game, "SAMP/settings.ini");
        assertEquals("Dao_Van", new Wini(ini).get("client", "name"));

        // An existing settings file is kept as it is.
        Files.write(ini.toPath(), "[client]\nname=Kept_Name\n".getBytes(StandardCharsets.UTF_8));
        // Preparing the folder again leaves an existing settings file untouched.
        Utils.prepareSampDir(Config.GAME_PATH);
        assertEquals("Kept_Name", new Wini(ini).get("client", "name"));
    }

    @Test
    public void diagnosisReportsStorageAccess() {
        assertTrue(Utils.getDiagnosisInfo(app).startsWith("Quyền bộ nhớ: Đã cấp (OK)"));
        // With access refused, the first report line changes and the report lists the storage
        // paths it checked.
        SplashTest.storageAccess(false);
        String report = Utils.getDiagnosisInfo(app);
        assertTrue(report.startsWith("Quyền bộ nhớ: Bị từ chối!"));
        assertTrue(report.contains("• /storage/emulated/0/GTA/ -> "));
    }
}

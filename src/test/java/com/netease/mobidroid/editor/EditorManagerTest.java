/*
 * Unit tests for editor pieces under Robolectric: EditorManager's digest-based change check for
 * screenshot files and its stop, plus how PropertyDescription finds a setter from its arguments.
 */
package com.netease.mobidroid.editor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aScreenshotCountsAsChangedOnlyWhenItsDigestChangesOrItCantBeRead() throws Exception {
        EditorManager manager = new EditorManager(new Handler(Looper.getMainLooper()));
        File screenshot = folder.newFile();
        Files.write(screenshot.toPath(), new byte[]{1});
        // The first read of a file counts as changed, and the same bytes read again do not.
        assertTrue(manager.hasFileChanged(screenshot.getPath()));
        assertFalse(manager.hasFileChanged(screenshot.getPath()));
        Files.write(screenshot.toPath(), new byte[]{2});
        // New content changes the digest, so the file counts as changed again.
        assertTrue(manager.hasFileChanged(screenshot.getPath()));
        assertTrue(manager.hasFileChanged(screenshot.getPath() + ".missing"));
        // A file that cannot be read counts as changed every time, not just the first time.
        assertTrue(manager.hasFileChanged(screenshot.getPath() + ".missing"));
    }

    @Test
    public void stopEndsTheSession() {
        EditorManager manager = new EditorManager(new Handler(Looper.getMainLooper()));
        manager.stop();
        // After stop the manager holds no core.
        assertNull(manager.getCore());
    }

    @Test(expected = NoSuchMethodException.class)
    public void aPropertyFindsItsSetterByTheArgumentsItTakes() throws Exception {
        PropertyDescription size = new PropertyDescription("size", android.widget.TextView.class, null, "setTextSize");
        // A float argument finds setTextSize(float). A String argument finds no matching setter,
        // and the expected NoSuchMethodException ends the test.
        assertNotNull(size.createMethod(new Object[]{12f}));
        size.createMethod(new Object[]{"12"});
    }
}

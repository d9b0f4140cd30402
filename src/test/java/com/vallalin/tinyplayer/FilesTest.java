/*
 * Drives the file browser of a launched player and checks properties, copy, cut, paste, rename,
 * delete, new folder, filtering and search by their messages and by the real files on disk. Each
 * test first calls openMusicFolder, which builds a temporary storage tree, points the host and the
 * saved last path at it and opens the file list. Rows are found by title through names, because
 * edit mode and each file operation reload the list and change row positions. Menu taps and file
 * operations are followed by pumping or waiting on the host, because list reloads and copies
 * finish after the call returns.
 */
package com.vallalin.tinyplayer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J05, J06: managing and finding files on the FILES page. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A fresh root for each test that is removed afterwards, so files made or moved by one test do
     * not reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final AppHost host = new AppHost();
    /**
     * player, storage, music and files are set by openMusicFolder, so each test must call it
     * before any helper that reads them.
     */
    private tinyPlayer player;
    private File storage, music;
    private ListView files;

    /** The FILES page open in Music (the folder the user was last in): a folder Sub and two WAVs. */
    private void openMusicFolder() throws Exception {
        // storage is the root handed to both useStorage and useMediaFolder, with Music directly
        // under it.
        storage = temp.newFolder("storage");
        music = new File(storage, "Music");
        // The INAM, IART and IPRD values are the ones the properties test later expects as title,
        // artist and album.
        AudioFiles.wav(music, "a.wav", 300, "INAM", "Alpha song", "IART", "Ann", "IPRD", "Tops");
        AudioFiles.wav(music, "b.wav", 300);
        // deep.wav exists only in Sub, which gives search a match outside the opened folder and
        // gives the Sub listing a known entry.
        AudioFiles.wav(new File(music, "Sub"), "deep.wav", 300);
        host.useStorage(storage);
        host.useMediaFolder(storage);
        // Saving lastpath before launch makes the FILES page open in Music; commit writes
        // synchronously, so the value is stored before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, 0).edit()
                .putString("lastpath", music.getPath()).commit();
        player = host.launch();
        files = Views.open(host, player, R.id.fileview_btn, R.id.filelist);
    }

    /**
     * The parent entry keeps its leading spaces here, as "  ..", unlike the trimmed titles read in
     * the other list tests.
     */
    private List<String> names() {
        return Views.column(files, R.id.title);
    }

    /**
     * Pumping after the click runs the work the menu item posts, so the assertions that follow see
     * its effect.
     */
    private void menu(int id) {
        shadowOf(player).clickMenuItem(id);
        host.pump();
    }

    /**
     * Looks the row up by title at tap time, then waits for the reload the tap starts so the next
     * lookup reads the new folder.
     */
    private void tapFile(String name) {
        Views.tapRow(host, files, names().indexOf(name));
        Views.awaitLoaded(host, files);
    }

    /**
     * The button is one of the row's action views (properties, copy, cut, rename or delete), given
     * by its view id.
     */
    private void action(String name, int button) {
        Views.awaitLoaded(host, files); // edit mode and file operations reload the list; its rows scroll once shown
        Views.tapAction(host, files, names().indexOf(name), button);
    }

    /**
     * The log keeps notifications in the order they were shown, so the last entry is the outcome
     * of the latest operation.
     */
    private List<String> messages() {
        return player.notifications.messageLog;
    }

    /**
     * Needs at least one logged message; with an empty log get(-1) throws.
     */
    private String lastMessage() {
        return messages().get(messages().size() - 1);
    }

    @Test
    public void propertiesShowTheTagsThenACopyIsPastedWithProgress() throws Exception {
        openMusicFolder();
        assertEquals(Arrays.asList("  ..", "Sub", "a.wav", "b.wav"), names());
        // Edit mode shows the per-row action buttons that action taps.
        menu(R.id.EditmodeButton);

        action("a.wav", R.id.pli_properties2);
        // Properties appear as an alert dialog whose message puts each field name on one line and
        // its value on the next line, indented by a tab.
        String properties = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(properties, properties.contains("size\n\t") && properties.contains("free space\n\t"));
        assertTrue(properties, properties.contains("title\n\tAlpha song") && properties.contains("artist\n\tAnn")
                && properties.contains("album\n\tTops") && properties.contains("duration\n\t0:00"));
        // Dismissing it keeps the properties dialog from being taken as the latest dialog in the
        // steps that follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        action("a.wav", R.id.pli_copy);
        // Copying only fills the clipboard and is reported at once; nothing is written until the
        // paste.
        assertEquals("Copied a.wav to clipboard", lastMessage());
        // Tapping a folder opens it, so the paste below targets Sub.
        tapFile("Sub");
        menu(R.id.PasteButton);
        // The paste runs as a background copy behind a progress dialog titled after the source.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copy a.wav", shadowOf(progress).getTitle().toString());
        // Waits until the copy's success message is logged, since the copy finishes off the main
        // thread.
        host.await(() -> messages().contains("Successful"), 10, 60000);
        assertFalse(progress.isShowing());
        // Compares whole contents, so a partial or truncated copy fails here.
        assertArrayEquals(Files.readAllBytes(new File(music, "a.wav").toPath()), Files.readAllBytes(new File(music, "Sub/a.wav").toPath()));
        Views.awaitLoaded(host, files);
        // The list now shows Sub, holding the pasted a.wav next to the existing deep.wav.
        assertEquals(Arrays.asList("  ..", "a.wav", "deep.wav"), names());

        // A copy pasted where it came from, or a folder into itself, is refused and the source stays whole.
        action("a.wav", R.id.pli_copy);
        // The clipboard now holds Sub/a.wav and the open folder is Sub, so source folder and
        // target folder are the same.
        menu(R.id.PasteButton);
        assertEquals("Can't paste a.wav to " + new File(music, "Sub").getAbsolutePath() + ".", lastMessage());
        // Equal lengths show the refused paste did not truncate or overwrite the earlier copy.
        assertEquals(new File(music, "a.wav").length(), new File(music, "Sub/a.wav").length());
        // Going up to Music lets Sub itself be chosen as the copy source.
        menu(R.id.UpButton);
        action("Sub", R.id.pli_copy);
        // Opening Sub after copying it makes the paste target the source folder itself.
        tapFile("Sub");
        menu(R.id.PasteButton);
        assertEquals("Can't paste Sub to " + new File(music, "Sub").getAbsolutePath() + ".", lastMessage());
        assertFalse(new File(music, "Sub/Sub").exists());
    }

    @Test
    public void cancellingACopyRemovesThePartialCopy() throws Exception {
        openMusicFolder();
        menu(R.id.EditmodeButton);
        action("a.wav", R.id.pli_copy);
        tapFile("Sub");
        // Collects the paste's AsyncTask runnable instead of running it, so the copy waits until
        // the test starts it.
        final List<Runnable> copyThread = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(copyThread::add);
        menu(R.id.PasteButton);
        // Clearing the override straight after the paste means only the copy task is captured.
        ShadowPausedAsyncTask.overrideExecutor(null);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancel is pressed while the copy has not started yet.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.pump();
        // The dialog stays open after cancel until the copy task itself ends.
        assertTrue(progress.isShowing());

        // Running the captured task on its own thread lets it find the cancel request; the
        // assertions show that it removes its partial output and leaves the source.
        new Thread(copyThread.get(0)).start();
        host.await(() -> messages().contains("Copy cancelled"), 10, 60000);
        assertFalse(progress.isShowing());
        assertFalse(new File(music, "Sub/a.wav").exists());
        assertTrue(new File(music, "a.wav").isFile());
    }

    @Test
    public void cutAndPasteMovesTheFileAndAFolderCannotGoIntoItself() throws Exception {
        openMusicFolder();
        menu(R.id.EditmodeButton);
        action("b.wav", R.id.pli_cut);
        tapFile("Sub");
        menu(R.id.PasteButton);
        // The success message names the absolute target folder.
        assertEquals("Pasted b.wav to " + new File(music, "Sub").getAbsolutePath() + ".", lastMessage());
        assertTrue(new File(music, "Sub/b.wav").isFile());
        // The source is gone, so cut moves the file rather than copying it.
        assertFalse(new File(music, "b.wav").exists());

        menu(R.id.UpButton);
        // Going up reloads the list, and that reload must finish before Sub can be looked up by
        // title.
        Views.awaitLoaded(host, files);
        action("Sub", R.id.pli_cut);
        tapFile("Sub");
        menu(R.id.PasteButton);
        // Moving Sub into itself is refused, and its contents stay in place.
        assertEquals("Can't paste Sub to " + new File(music, "Sub").getAbsolutePath() + ".", lastMessage());
        assertTrue(new File(music, "Sub/b.wav").isFile());
    }

    @Test
    public void renameReopensOnAnEmptyNameAndReportsAFailure() throws Exception {
        openMusicFolder();
        menu(R.id.EditmodeButton);
        action("a.wav", R.id.pli_rename);
        // Kept so that a re-opened rename dialog can be told apart from this one.
        Dialog first = ShadowDialog.getLatestDialog();
        Dialogs.input(host, "");
        // An empty name renames nothing and opens a new rename dialog that is already showing.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // The new name goes through a folder that does not exist, so the rename fails and the
        // typed name is reported.
        Dialogs.input(host, "nowhere/c.wav");
        assertEquals("Can't rename a.wav to nowhere/c.wav", lastMessage());

        // a.wav is still listed after the failed rename, so it can be renamed again.
        action("a.wav", R.id.pli_rename);
        Dialogs.input(host, "c.wav");
        assertEquals("Renamed a.wav to c.wav", lastMessage());
        assertTrue(new File(music, "c.wav").isFile());
        Views.awaitLoaded(host, files);
        // After the reload c.wav takes a.wav's place, ordered after b.wav.
        assertEquals(Arrays.asList("  ..", "Sub", "b.wav", "c.wav"), names());
    }

    @Test
    public void deleteAsksFirstAndReportsAFileAlreadyGone() throws Exception {
        openMusicFolder();
        menu(R.id.EditmodeButton);
        action("b.wav", R.id.pli_delete);
        // The file is still there while the confirmation dialog is open.
        assertTrue(new File(music, "b.wav").exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("Deleted b.wav", lastMessage());
        assertFalse(new File(music, "b.wav").exists());

        Views.awaitLoaded(host, files);
        action("a.wav", R.id.pli_delete);
        // The file is removed behind the app's back between the question and the confirmation, so
        // the delete fails and is reported.
        new File(music, "a.wav").delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("Can't delete a.wav", lastMessage());
    }

    @Test
    public void newFolderIsMadeOnceAndPastingThereWithoutClipboardIsReported() throws Exception {
        openMusicFolder();
        // Making a folder works without edit mode.
        menu(R.id.MkdirButton);
        Dialogs.input(host, "New");
        assertEquals("Folder New created sucessfully.", lastMessage());
        menu(R.id.MkdirButton);
        // The second attempt with the same name fails, and the message carries the absolute path.
        Dialogs.input(host, "New");
        assertEquals("Can't make folder " + new File(music, "New").getAbsolutePath() + ".", lastMessage());

        Views.awaitLoaded(host, files);
        // New is empty, so the list's description view shows the empty-folder text with a paste
        // link.
        tapFile("New");
        TextView empty = (TextView) ((View) files.getParent()).findViewById(R.id.description);
        // Nothing has been copied or cut in this test, so the paste link reports an empty
        // clipboard.
        Views.tapLink(host, empty, "paste the clipboard content");
        assertEquals("Clipboard is empty", lastMessage());
    }

    @Test
    public void aCustomStartFolderOpensAndMediaFilesWithHiddenExtensionsStayPlayable() throws Exception {
        // Computed before openMusicFolder creates it, and it matches the path Sub will have under
        // the temporary root.
        File sub = new File(temp.getRoot(), "storage/Music/Sub");
        // The custom start folder wins over the lastpath that openMusicFolder saves, as the Sub
        // listing below shows.
        RuntimeEnvironment.getApplication().getSharedPreferences(tinyPlayerApp.mainPrefsName, 0).edit().putBoolean("filelist_hidefileext", true)
                .putBoolean("usecustomfolder", true).putString("defaultfolder", sub.getPath()).commit();
        openMusicFolder();
        menu(R.id.filter);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // media files only
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // no hidden files
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Views.awaitLoaded(host, files);
        // Only the parent entry and deep remain, with the .wav extension hidden.
        assertEquals(Arrays.asList("  ..", "deep"), names());
        // The add button stays enabled on a media row even though its extension is hidden.
        assertTrue(files.getAdapter().getView(1, null, files).findViewById(R.id.pli_add).isEnabled());
    }

    @Test
    public void searchListsTheMatchesWithTheirFolderAndATapOpensTheFolderAtTheFile() throws Exception {
        openMusicFolder();
        menu(R.id.search);
        // The search view appears after the menu tap has been handled, so the test waits for it to
        // be shown.
        host.await(() -> Views.searchView(player) != null && Views.searchView(player).isShown(), 10, 60000);
        // An uppercase query still finds deep.wav, and the search reaches into Sub from Music.
        Views.searchView(player).setQuery("DEEP", false);
        host.pump();
        assertEquals(Arrays.asList("deep.wav"), names());
        // Each result row shows the folder that holds the file.
        assertEquals(new File(music, "Sub").getPath(), Views.text(files, 0, R.id.filepath));

        Views.tapRow(host, files, 0);
        Views.awaitLoaded(host, files);
        // The tap opens the file's folder and selects the file's row.
        assertEquals(new File(music, "Sub").getPath(), ((TextView) player.findViewById(R.id.pathtext)).getText().toString());
        assertEquals(names().indexOf("deep.wav"), files.getSelectedItemPosition());
    }

    @Test
    public void searchWithoutMatchOffersToSearchTheWholeDevice() throws Exception {
        openMusicFolder();
        // far.wav lies outside Music and is made after launch, so a search from Music cannot find
        // it.
        AudioFiles.wav(new File(storage, "Podcasts"), "far.wav", 300);
        menu(R.id.search);
        host.await(() -> Views.searchView(player) != null && Views.searchView(player).isShown(), 10, 60000);
        Views.searchView(player).setQuery("far", false);
        host.pump();
        assertEquals(0, files.getAdapter().getCount());
        TextView empty = (TextView) ((View) files.getParent()).findViewById(R.id.description);
        assertTrue(empty.isShown());
        // The empty-list text names the query and offers a wider search.
        assertTrue(empty.getText().toString(), empty.getText().toString().startsWith("No files found with the name \"far\" in"));

        // The "search" link in the empty-list text widens the search to the whole device.
        Views.tapLink(host, empty, "search");
        host.await(() -> files.getAdapter().getCount() > 0, 10, 60000);
        // The query is set again once the wider list has loaded, and it now matches far.wav.
        Views.searchView(player).setQuery("far", false);
        host.pump();
        assertEquals(Arrays.asList("far.wav"), names());
    }
}

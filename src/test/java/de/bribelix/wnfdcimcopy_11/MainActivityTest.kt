/*
 * Drives MainActivity under Robolectric the way a user would. Each test seeds the saved source and
 * target paths and builds the activity through its full start-up. It then taps buttons or types
 * paths through small extension helpers. Afterwards it checks the status text, whether Copy is
 * enabled, the intents and permission requests issued, and the files on disk. Real temporary
 * directories play camera and stick, and each file holds its own name so copies can be traced.
 * Copying runs on another thread, so copy tests call warteAufKopie before asserting.
 */
package de.bribelix.wnfdcimcopy_11

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.File

// Jede Aufgabe aus shared/JOBS.md, so wie ein Benutzer sie auslöst, dann die Regeln dahinter
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * TemporaryFolder gives each test a fresh root that is deleted afterwards, so no test sees
     * another's files.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Used both to answer requests and to check which permissions the activity asked for, in this
     * order.
     */
    private val READ = Manifest.permission.READ_EXTERNAL_STORAGE
    private val WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE

    // Ein echtes temporäres Verzeichnis, jede Datei enthält ihren Namen
    private fun ordner(vararg aNamen: String): File {
        val lDir = tmp.newFolder()
        // Content equal to the name lets a later readText tell a copied file from one already in
        // the target.
        aNamen.forEach { File(lDir, it).writeText(it) }
        return lDir
    }

    // Gespeicherte Verzeichnisse, dann startet der Host MainActivity
    private fun starte(aQuelle: String, aZiel: String): MainActivity {
        // Activity.getPreferences stores under the activity's class name, hence "MainActivity";
        // commit writes synchronously, so the paths exist before the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
            .edit().putString("Quelle", aQuelle).putString("Ziel", aZiel).commit()
        // setup runs create, start and resume, so the first count is already in the status on
        // return.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(aId: Int) = findViewById<TextView>(aId).text.toString()
    private fun MainActivity.status() = text(R.id.me_Status)
    private fun MainActivity.tippe(aId: Int) = findViewById<View>(aId).performClick()
    /**
     * Changes only the text field; tests tap Refresh afterwards when the new path must be counted.
     */
    private fun MainActivity.tippeText(aId: Int, aText: String) = findViewById<TextView>(aId).setText(aText)
    private fun MainActivity.copyAn() = findViewById<View>(R.id.bb_Copy).isEnabled

    // 3. Kopieren läuft im eigenen Thread: warten, bis die Zählung danach angezeigt ist
    private fun MainActivity.warteAufKopie() {
        // The ten-second bound turns a hung copy into a failed assertion instead of a blocked
        // test.
        val lBis = System.currentTimeMillis() + 10000
        // A tap on Copy resets the status to "Kopieren ...", so the count line reappears only
        // after the worker finished and recounted.
        while (!status().contains("Zu kopierende Dateien") && System.currentTimeMillis() < lBis) {
            Thread.sleep(10)
            // With Robolectric's paused main looper, UI updates posted by the copy thread run only
            // when idled here.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun start() {
        // Source a.jpg, b.jpg, c.mp4 against a target holding a.jpg gives 2 pictures and 1 video
        // on the camera, 1 picture and 0 videos on the stick. It gives 2 to copy, since a.jpg is
        // already there.
        val a = starte(ordner("a.jpg", "b.jpg", "c.mp4").path, ordner("a.jpg").path)

        assertEquals("wnfDCIMcopy 1.13", a.text(R.id.la_Caption))
        assertEquals("Bilder auf der Kamera 2\nVideos auf der Kamera 1\nBilder auf dem Stick 1\n" +
            "Videos auf dem Stick 0\n===============================\nZu kopierende Dateien 2\n", a.status())
        assertTrue(a.copyAn())
    }

    @Test
    fun rechte() {
        val a = starte(ordner("a.jpg").path, ordner().path)
        // Robolectric grants nothing by default, so both checks report -1 and the activity asks;
        // the recount still lists the one source file.
        a.tippe(R.id.bb_Rechte)

        assertTrue(a.status().startsWith("Rechte festlegen ...\nErlaubnis READ_EXTERNAL_STORAGE = -1\n" +
            "Erlaubnis WRITE_EXTERNAL_STORAGE = -1\num Erlaubnis bitten\n"))
        assertTrue(a.status().endsWith("Zu kopierende Dateien 1\n"))
        val lAnfrage = shadowOf(a).lastRequestedPermission
        assertEquals(777, lAnfrage.requestCode)
        assertEquals(listOf(READ, WRITE), lAnfrage.requestedPermissions.toList())
        val lEinstellung = shadowOf(a).nextStartedActivity
        // Besides the runtime request, the all-files access settings page for this package is
        // opened.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, lEinstellung.action)
        assertEquals("package:de.bribelix.wnfdcimcopy_11", lEinstellung.dataString)
    }

    @Test
    fun erlaubnisAntwort() {
        val a = starte(ordner().path, ordner().path)
        // Calls the callback directly instead of through a dialog. The status echoes the code, the
        // granted constant, the number of results and each result.
        a.onRequestPermissionsResult(777, arrayOf(READ, WRITE), intArrayOf(0, 0))

        assertTrue(a.status().endsWith("onRequestPermissionsResult\n777\nPackageManager.PERMISSION_GRANTED = 0\n" +
            "2\n0\n0\nErlaubnis erteilt, Funktion ausführen\n"))
    }

    @Test
    fun quelleWaehlen() {
        val a = starte(ordner().path, ordner().path)
        a.tippe(R.id.bb_Camera)

        val lStart = shadowOf(a).nextStartedActivityForResult
        assertEquals(201, lStart.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lStart.intent.action)
        assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM"), lStart.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        // The URI encodes "primary:DCIM/Camera", which becomes a path on primary storage.
        shadowOf(a).receiveResult(lStart.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FCamera")))
        assertEquals("/storage/emulated/0/DCIM/Camera", a.text(R.id.ed_Quelle))
    }

    @Test
    fun zielWaehlen() {
        val a = starte(ordner().path, ordner().path)
        a.tippe(R.id.bb_USB)

        val lStart = shadowOf(a).nextStartedActivityForResult
        assertEquals(202, lStart.requestCode)
        assertEquals(Uri.EMPTY, lStart.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI))
        shadowOf(a).receiveResult(lStart.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A")))
        // A volume id with an empty path maps to the volume root, keeping the trailing slash.
        assertEquals("/storage/1234-ABCD/", a.text(R.id.ed_Ziel))
    }

    @Test
    fun kopieren() {
        val lZiel = ordner()
        // The target ends with a slash here; the next test covers it without one.
        val a = starte(ordner("a.jpg", "b.mp4").path, lZiel.path + "/")
        a.tippe(R.id.bb_Copy)
        // Der Tipp kehrt sofort zurück, die Oberfläche bleibt bedienbar
        assertEquals("Kopieren ...\n", a.status())
        a.warteAufKopie()

        assertEquals("a.jpg", File(lZiel, "a.jpg").readText())
        assertEquals("b.mp4", File(lZiel, "b.mp4").readText())
        assertTrue(a.status().startsWith("Kopieren ...\n"))
        assertTrue(a.status().endsWith("Zu kopierende Dateien 0\n"))
        assertFalse(a.copyAn())
    }

    @Test
    fun kopierenInUnterordnerOhneSchraegstrich() {
        val lZiel = ordner()
        val a = starte(ordner("a.jpg", "b.mp4").path, ordner().path)
        // Files must land inside the target, not beside it under a joined name; comparing the
        // parent's listing before and after copying shows any strays.
        a.tippeText(R.id.ed_Ziel, lZiel.path)
        a.tippe(R.id.bb_Refresh)
        assertTrue(a.copyAn())
        val lDaneben = lZiel.parentFile.list().toSet()
        a.tippe(R.id.bb_Copy)
        a.warteAufKopie()

        assertEquals(setOf("a.jpg", "b.mp4"), lZiel.list().toSet())
        assertEquals(lDaneben, lZiel.parentFile.list().toSet())
        assertTrue(a.status().endsWith("Zu kopierende Dateien 0\n"))
        assertFalse(a.copyAn())
    }

    @Test
    fun aktualisieren() {
        val lQuelle = ordner("a.jpg", "b.jpg")
        val a = starte(ordner("c.jpg").path, ordner().path)
        a.tippeText(R.id.ed_Quelle, lQuelle.path)
        // Refresh recounts from the typed source and stores the new path under "Quelle".
        a.tippe(R.id.bb_Refresh)

        assertTrue(a.status().startsWith("Bilder auf der Kamera 2\n"))
        assertTrue(a.status().endsWith("Zu kopierende Dateien 2\n"))
        assertEquals(lQuelle.path, a.getPreferences(Context.MODE_PRIVATE).getString("Quelle", null))
    }

    @Test
    fun dateiWaehlen() {
        val a = starte(ordner().path, ordner().path)
        a.tippe(R.id.bb_DirCamera)

        val lStart = shadowOf(a).nextStartedActivityForResult
        // A chooser wrapping ACTION_GET_CONTENT; a cancelled result must leave the status
        // untouched.
        assertEquals(101, lStart.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, lStart.intent.action)
        assertEquals(Intent.ACTION_GET_CONTENT, lStart.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val lVorher = a.status()
        shadowOf(a).receiveResult(lStart.intent, Activity.RESULT_CANCELED, null)
        assertEquals(lVorher, a.status())
        shadowOf(a).receiveResult(lStart.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/document/Bilder/a.jpg")))
        // An accepted file appends the intent's text, then the URI path and its last segment.
        assertTrue(a.status().startsWith(lVorher + "Intent {"))
        assertTrue(a.status().endsWith("\n/document/Bilder/a.jpg\na.jpg\n"))
    }

    @Test
    fun verzeichnisseBleibenErhalten() {
        val lQuelle = ordner().path
        val lZiel = ordner().path
        val lErster = Robolectric.buildActivity(MainActivity::class.java).setup()
        lErster.get().tippeText(R.id.ed_Quelle, lQuelle)
        lErster.get().tippeText(R.id.ed_Ziel, lZiel)
        // This instance got its paths only by typing, without Refresh, and is destroyed; the next
        // one must still show them.
        lErster.pause().stop().destroy()

        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(lQuelle, a.text(R.id.ed_Quelle))
        assertEquals(lZiel, a.text(R.id.ed_Ziel))
    }

    @Test
    fun listen() {
        val lQuelle = ordner("a.jpg")
        val lZiel = ordner("b.jpg")
        val a = starte(lQuelle.path, lZiel.path)
        // Each listing appends to the status. The expected lines show the source file, the target
        // file, then the source folder and its file again, before the default directories.
        a.listQuelle()
        a.listZiel()
        a.listMediaStore()
        a.defaultDaten()

        val s = a.status()
        assertTrue(s.contains("Zu kopierende Dateien 1\n${File(lQuelle, "a.jpg")}\n${File(lZiel, "b.jpg")}\n" +
            "$lQuelle\n${File(lQuelle, "a.jpg")}\nVerzeichnis der Camera\n"))
        assertTrue(s.contains("Verzeichnis der externen Speicher\n"))
        a.tippeText(R.id.ed_Ziel, "/gibt/es/nicht")
        a.listZiel()
        // An unreachable target reports no access, then echoes the path.
        assertTrue(a.status().endsWith("Kein Zugriff auf /gibt/es/nicht\n/gibt/es/nicht\n"))
    }

    // == Regeln, auf denen die Aufgaben beruhen ==

    @Test
    fun wnfUriToDirDreiFaelle() {
        val a = starte(ordner().path, ordner().path)
        // Primary maps to /storage/emulated/0, another volume id to /storage/<id>, and a document
        // path is returned unchanged.
        assertEquals("/storage/emulated/0/DCIM", a.wnfUriToDir("/tree/primary:DCIM"))
        assertEquals("/storage/1234-ABCD/Fotos", a.wnfUriToDir("/tree/1234-ABCD:Fotos"))
        assertEquals("/document/a.jpg", a.wnfUriToDir("/document/a.jpg"))
    }

    @Test
    fun vorhandeneDateiBleibtUndPapierkorbWirdUebersprungen() {
        val lZiel = ordner()
        File(lZiel, "a.jpg").writeText("alt")
        // The ".trashed-" file is not counted. That leaves 2 pictures on the camera and 2 to copy,
        // b.jpg and d.mp4, since a.jpg already exists.
        val a = starte(ordner("a.jpg", "b.jpg", ".trashed-1-c.jpg", "d.mp4").path, lZiel.path)
        assertTrue(a.status().startsWith("Bilder auf der Kamera 2\n"))
        assertTrue(a.status().endsWith("Zu kopierende Dateien 2\n"))
        a.tippe(R.id.bb_Copy)
        a.warteAufKopie()

        // The existing target file is kept, not overwritten, and the trashed file is never copied.
        assertEquals("alt", File(lZiel, "a.jpg").readText())
        assertEquals(setOf("a.jpg", "b.jpg", "d.mp4"), lZiel.list().toSet())
    }

    @Test
    fun keinZugriffLaesstKopierenAus() {
        val lFehlt = File(tmp.root, "fehlt").path
        val a = starte(lFehlt, ordner().path)
        assertTrue(a.status().startsWith("Kein Zugriff auf $lFehlt\n"))
        assertFalse(a.copyAn())

        val b = starte(ordner("a.jpg").path, lFehlt)
        // With an unreachable target, no count line is written.
        assertTrue(b.status().endsWith("Kein Zugriff auf $lFehlt\n"))
        assertFalse(b.status().contains("Zu kopierende Dateien"))
        assertFalse(b.copyAn())
    }

    @Test
    fun abgebrochenerPickerLaesstVerzeichnisse() {
        val lQuelle = ordner().path
        val lZiel = ordner().path
        val a = starte(lQuelle, lZiel)
        a.tippe(R.id.bb_Camera)
        val lKamera = shadowOf(a).nextStartedActivityForResult
        // A cancelled result is ignored even when it carries a URI.
        shadowOf(a).receiveResult(lKamera.intent, Activity.RESULT_CANCELED, Intent().setData(Uri.parse("content://x/tree/primary%3AX")))
        a.tippe(R.id.bb_USB)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(lQuelle, a.text(R.id.ed_Quelle))
        assertEquals(lZiel, a.text(R.id.ed_Ziel))
    }

    @Test
    fun erlaubnisNurFuer777MitZweiErgebnissenDasErsteErteilt() {
        val a = starte(ordner().path, ordner().path)
        // Three rejected answers: a wrong code, a single result, and a denied first result with a
        // granted second.
        for ((lCode, lErgebnisse) in listOf(778 to intArrayOf(0, 0), 777 to intArrayOf(0), 777 to intArrayOf(-1, 0))) {
            a.onRequestPermissionsResult(lCode, arrayOf(READ, WRITE), lErgebnisse)
            assertTrue(a.status().endsWith("Erlaubnis nicht erteilt, Funktion nicht ausführen\n"))
        }

        // Sind beide Rechte erteilt, wird nicht gefragt
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE)
        a.tippe(R.id.bb_Rechte)
        assertFalse(a.status().contains("um Erlaubnis bitten"))
        // No request was issued, so none is recorded.
        assertNull(shadowOf(a).lastRequestedPermission)
    }
}

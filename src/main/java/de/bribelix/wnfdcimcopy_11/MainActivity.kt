/*
 * Copies JPG and MP4 files from a source directory into a target directory when the target has no
 * file of the same name, on a single screen that reports counts and progress. The two paths live
 * in the aQuelle and aZiel text fields. They are loaded from the activity's preferences at start,
 * set from directory-picker results converted by wnfUriToDir, and saved on destroy and before each
 * copy or refresh. allesRefresh counts both directories through zaehleJoker, counts the missing
 * files through zaehleCopy, and enables the copy button only when something is left to copy.
 * Copying runs zaehleCopy on a worker thread, so status text and button states go through
 * runOnUiThread.
 */
package de.bribelix.wnfdcimcopy_11

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import de.bribelix.wnfdcimcopy_11.databinding.ActivityMainBinding

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.BasicFileAttributes

import kotlin.io.path.listDirectoryEntries

// Felder auf der Oberfläche und eigentliche Funktionen

class MainActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Request code for the storage permission dialog; onRequestPermissionsResult reports a grant
     * only when the code is this value.
     */
    private val EXTERNAL_STORAGE_ERLAUBNIS = 777

    /**
     * Request codes that tell onActivityResult which picker answered: 101 the file chooser, 201
     * the source directory and 202 the target directory.
     */
    private val REQUEST_CODE_EINEDATEI = 101
    private val REQUEST_CODE_BBCAMERA = 201
    private val REQUEST_CODE_USBSTICK = 202

    /**
     * Source and target directories as plain paths in text fields; every count and copy reads
     * their current text, so a typed path is used just like a picked one.
     */
    private lateinit var aQuelle : TextView
    private lateinit var aZiel : TextView

    private lateinit var binding: ActivityMainBinding

    /**
     * Directory listed by getFiles; while it is null, the external storage root is listed instead.
     */
    private var currentPath: String? = null

    /**
     * Sort key and direction for getFiles; descending order is produced by reversing the ascending
     * result.
     */
    private var sortBy = SortBy.SORT_BY_NAME
    private var sortAscending = true

    enum class SortBy {
        SORT_BY_NAME, SORT_BY_SIZE, SORT_BY_TIME_OF_CREATION, SORT_BY_EXTENSION
    }

////////////////////////////////////
//  LifeCycle Of Activity         //
////////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The binding's root is the screen shown, so its bbDirCamera is the one tapped; the other
        // views are looked up with findViewById on that same layout.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.bbDirCamera.setOnClickListener { showFileChooser() }

        aQuelle = findViewById(R.id.ed_Quelle)
        aZiel = findViewById(R.id.ed_Ziel)

        // Loaded before allesRefresh, so the first counts already use the saved paths.
        loadData()

        findViewById<TextView>(R.id.la_Caption).text = "wnfDCIMcopy 1.13"
        anzClear()
        // The copy button stays disabled until allesRefresh finds files that are missing from the
        // target.
        bCopyEnabled(false)

        allesRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Saving here as well keeps edits made after the last copy or refresh.
        saveData()
    }

    private fun loadData()
    {
        // getPreferences gives this activity's own preference file; a missing key keeps the text
        // the field already had from the layout.
        val spData = getPreferences(Context.MODE_PRIVATE)
        aQuelle.text = spData.getString("Quelle", aQuelle.text.toString())
        aZiel.text = spData.getString("Ziel", aZiel.text.toString())
    }

    private fun saveData()
    {
        val spData = getPreferences(Context.MODE_PRIVATE)
        val spDataEditor = spData.edit()
        spDataEditor.putString("Quelle", aQuelle.text.toString())
        spDataEditor.putString("Ziel", aZiel.text.toString())
        // apply writes in the background and reports no failure; both keys go into one edit.
        spDataEditor.apply()
    }

    // Also called from the copy thread, so the text is appended on the UI thread
    fun anzeige(s : String) {
        runOnUiThread { findViewById<TextView>(R.id.me_Status).append(s + "\n") }
    }

    // Debug-Ausgabe ist abgeschaltet
    fun anzDebug(s : String) {
    }

    /**
     * Unlike anzeige, this does not switch to the UI thread, so it is called only from UI-thread
     * code such as onCreate and the click handlers.
     */
    fun anzClear() = findViewById<TextView>(R.id.me_Status).setText("")

    fun anzStrich() = anzeige("===============================")

    /**
     * Shows a list of applications that are able to choose files.
     */
    private fun showFileChooser() {
        anzeige("showFileChooser")
        // Any MIME type, openable content only; onActivityResult just prints the picked file's
        // Uri, path and name without storing them.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        try {
            startActivityForResult(
                Intent.createChooser(intent, "Datei wählen"),
                REQUEST_CODE_EINEDATEI
            )
        } catch (ex: Exception) {
            // An exception here, for example when no app can handle the chooser, only leaves a
            // status line.
            anzeige("Exception showFileChooser")
        }
    }

    // Verzeichnisauswahl, Ergebnis kommt in onActivityResult() mit aRequestCode an
    private fun showDirectoryChooser(pickerInitialUri: Uri, aRequestCode: Int) {
        anzDebug("showDirectoryChooser")
        try {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

            // The picker opens at this Uri; the camera button passes the DCIM folder of primary
            // storage, and the USB button passes Uri.EMPTY.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri)
            startActivityForResult(intent, aRequestCode)
        } catch (ex: Exception) {
            anzeige("Exception showDirectoryChooser")
        }
    }

    // Konvertiere URI in einen Pfad
    // aus URI "/tree/primary:DCIM"
    // mach "/storage/emulated/0/DCIM"
    fun wnfUriToDir(aURI: String ) : String
    {
        var lRes : String = aURI
        // "/tree/primary:DCIM" becomes "/storage/emulated/0/DCIM". Any other volume, such as
        // "/tree/1234-ABCD:Fotos", becomes "/storage/1234-ABCD/Fotos", because every ':' is
        // replaced there. Strings without "/tree/" come back unchanged.
        if (aURI.startsWith("/tree/primary:")) { lRes = aURI.replace("/tree/primary:", "/storage/emulated/0/") }

        else if (aURI.startsWith("/tree/")) { lRes = aURI.replace("/tree/", "/storage/").replace(':', '/') }
        return lRes
    }

    // Ergebnis der Datei- bzw. Verzeichnisauswahl
    @Deprecated("On Java deprecated")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        anzDebug(requestCode.toString())
        anzDebug(resultCode.toString())

        // A cancelled picker or a null Intent leaves both fields as they are.
        if(requestCode == REQUEST_CODE_EINEDATEI && resultCode == RESULT_OK && data != null) {
            // Hole den Uri der Datei und extrahiere den Pfad als String
            val lUri = data.data
            // A missing Uri turns into the text "null" through toString, and that text flows on as
            // the path.
            val lUriPath = lUri?.path.toString()

            val lFile = File(lUriPath)

            anzeige(data.toString())
            anzeige(lUriPath)
            anzeige(lFile.name.trimIndent())
        }

        if(requestCode == REQUEST_CODE_BBCAMERA && resultCode == RESULT_OK && data != null) {
            // Hole den Uri der Datei und extrahiere den Pfad als String
            val lUri = data.data
            val lUriPath = lUri?.path.toString()
            // The tree Uri's path, e.g. "/tree/primary:DCIM", becomes "/storage/emulated/0/DCIM"
            // and replaces the source field; it is stored only when saveData runs.
            val lDir = wnfUriToDir(lUriPath)

            anzeige(lUriPath)
            anzeige(lDir)

            aQuelle.text = lDir
        }

        if(requestCode == REQUEST_CODE_USBSTICK && resultCode == RESULT_OK && data != null) {
            // Hole den Uri der Datei und extrahiere den Pfad als String
            val lUri = data.data
            val lUriPath = lUri?.path.toString()
            // Same conversion as for the source, written into the target field instead.
            val lDir = wnfUriToDir(lUriPath)

            anzeige(lUriPath)
            anzeige(lDir)

            aZiel.text = lDir
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getDCIM() :String
    {
        // Absolute path of the shared DCIM folder; only defaultDaten shows it.
        return Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            .absolutePath
    }

////////////////////////////////////
//  Dateirechte korrekt ?         //
////////////////////////////////////
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        anzStrich()
        anzeige("onRequestPermissionsResult")
        super.onRequestPermissionsResult(code, permissions, results)

        anzeige(code.toString())
        anzeige("PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED)
        anzeige(results.size.toString())
        for(lValue in results) {
            anzeige(lValue.toString())
        }

        // Counts as granted only when exactly two results came back and the first one, the read
        // permission, is granted; the write result is not looked at.
        if(code == EXTERNAL_STORAGE_ERLAUBNIS && results.size == 2 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // Erlaubnis wurde erteilt
            anzeige("Erlaubnis erteilt, Funktion ausführen")
        } else {
            // Erlaubnis wurde nicht erteilt
            anzeige("Erlaubnis nicht erteilt, Funktion nicht ausführen")
        }
    }

    /**
     * Öffnet die Einstellung für den Zugriff auf alle Dateien
     */
    fun allesErlaubt_2() {
        // Opens the system page where the user can allow this package access to all files; the
        // user's choice there is not observed here.
        val lUri = Uri.parse("package:de.bribelix.wnfdcimcopy_11")
        val lIntent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, lUri)
        startActivity(lIntent)
    }

    fun allesErlaubt(): Int
    {
        // checkSelfPermission gives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        val lCheckVal1 = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        anzeige("Erlaubnis READ_EXTERNAL_STORAGE = " + lCheckVal1)

        val lCheckVal2 = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        anzeige("Erlaubnis WRITE_EXTERNAL_STORAGE = " + lCheckVal2)

        // Ruft onRequestPermissionsResult() auf
        if((lCheckVal2 != PackageManager.PERMISSION_GRANTED) or (lCheckVal1 != PackageManager.PERMISSION_GRANTED))
        {
            anzeige("um Erlaubnis bitten")
            // The request is asynchronous: the dialog's answer arrives later in
            // onRequestPermissionsResult, while this method returns at once.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), EXTERNAL_STORAGE_ERLAUBNIS)
            anzeige("Ergebnis in onRequestPermissionsResult()")
        }
        // Bitwise or of both checks: 0 only when both are granted, otherwise -1, e.g. 0 or -1
        // gives -1.
        return lCheckVal1 or lCheckVal2
    }


    fun zaehleQuelle(aJoker: String): Int {
        return zaehleJoker(aQuelle.text.toString(), aJoker)
    }

    fun zaehleZiel(aJoker: String): Int {
        return zaehleJoker(aZiel.text.toString(), aJoker)
    }

    /**
     * Counts entries in aVerzeichnis whose names match the glob aJoker, such as "*.jpg";
     * listDirectoryEntries does the matching and does not descend into subdirectories.
     */
    fun zaehleJoker(aVerzeichnis: String, aJoker: String): Int {
        var lRes : Int
        try {
            anzDebug(aVerzeichnis + aJoker)
            var lCount : Int = 0
            Paths.get(aVerzeichnis).listDirectoryEntries(aJoker).forEach {
                anzDebug(it.toString())

                // Paths that contain ".trashed" in any letter case, anywhere in the full path, are
                // not counted.
                if (!it.toString().contains(".trashed", true)) lCount += 1
            }
        lRes = lCount

        } catch (e: IOException) {
            anzeige("Kein Zugriff auf " + aVerzeichnis)
            // -1 marks a directory that could not be listed, so callers can tell it apart from an
            // empty one, which gives 0.
            lRes = -1
        }
        return lRes
    }

////////////////////////////////////
// zaehleCopyJoker                //
////////////////////////////////////
    fun zaehleCopyJoker(aQuelle: String, aZiel: String, aJoker: String, bNurZaehlen: Boolean): Int {
        // Counts a matching source file with no same-named target file when bNurZaehlen is true,
        // and copies it otherwise. In copy mode the result is 0 on success, because lCount grows
        // only while counting. -1 means an IOException ended the loop; files handled before it
        // stay copied.
        var lRes : Int
        try {
            // Buttons are disabled only while copying. The finally block turns all three back on
            // even after an error, and the refresh that bbCopyClicked runs afterwards sets the
            // copy button again from the remaining count.
            if (!bNurZaehlen) bRechteEnabled(false)
            if (!bNurZaehlen) bRefreshEnabled(false)
            if (!bNurZaehlen) bCopyEnabled(false)

            anzDebug(aQuelle + aJoker)
            anzDebug(aZiel + aJoker)
            val lDirectory =  Paths.get(aQuelle)
        var lCount : Int = 0
        lDirectory.listDirectoryEntries(aJoker).forEach {

                val lFullName = it.toString()
                anzDebug(lFullName)

                // Dateien im Papierkorb (".trashed-...") werden ignoriert
                if (!lFullName.contains(".trashed", true)){
                    // Name after the last '/', e.g. "/storage/emulated/0/DCIM/a.jpg" gives
                    // "a.jpg".
                    val lDateiName = lFullName.substring(lFullName.lastIndexOf("/") + 1)
                    anzDebug(lDateiName)

                    // aZiel may end with a separator or not. "/storage/X" and "a.jpg" give
                    // "/storage/X/a.jpg".
                    val lZielName = Paths.get(aZiel, lDateiName).toString()
                    val lZielFile = Paths.get(lZielName)

                    // Only the name is compared: a target file with that name is skipped whatever
                    // its size or content.
                    if (!Files.exists(lZielFile)) {
                        anzDebug(lZielName)

                        // In copy mode the file is copied with default options and the count stays
                        // unchanged.
                        if (bNurZaehlen)
                            lCount += 1
                        else
                            Files.copy(it, lZielFile)
                    }
                }
            }
            lRes = lCount
        } catch (e: IOException) {
            anzeige("Kein Zugriff auf " + aQuelle)
            anzeige("Kein Zugriff auf " + aZiel)
            // Both paths are reported, because the exception can come from listing the source or
            // from writing into the target.
            lRes = -1
        } finally {
            if (!bNurZaehlen) bRechteEnabled(true)
            if (!bNurZaehlen) bRefreshEnabled(true)
            if (!bNurZaehlen) bCopyEnabled(true)
        }
        return lRes
    }

    private fun zaehleCopy(bNurZaehlen: Boolean): Int {
        val lQuelle = aQuelle.text.toString()
        val lZiel = aZiel.text.toString()

        // JPGs first, and MP4s only if the JPG pass worked. E.g. JPG 3 and MP4 2 give 5; JPG 3 and
        // MP4 -1 give 3; JPG -1 gives 0 without trying MP4.
        var lSum : Int = zaehleCopyJoker(lQuelle, lZiel, "*.jpg", bNurZaehlen)

        if (lSum >= 0)
        {
            val lMpgSum = zaehleCopyJoker(lQuelle, lZiel, "*.mp4", bNurZaehlen)
            if (lMpgSum >= 0) lSum += lMpgSum
        } else lSum = 0

        return lSum
    }

    private fun allesRefresh() {
        // The MP4 count is shown only when the JPG listing worked, and it is printed as it is, so
        // -1 can appear.
        val lJPGQuelle = zaehleQuelle("*.jpg")
        if (lJPGQuelle >= 0) {
            val lMPGQuelle = zaehleQuelle("*.mp4")
            anzeige("Bilder auf der Kamera " + lJPGQuelle)
            anzeige("Videos auf der Kamera " + lMPGQuelle)
        }

        val lJPGZiel = zaehleZiel("*.jpg")
        if (lJPGZiel >= 0) {
            val lMPGZiel = zaehleZiel("*.mp4")
            anzeige("Bilder auf dem Stick " + lJPGZiel)
            anzeige("Videos auf dem Stick " + lMPGZiel)

            // Missing files are counted only when the target can be listed; otherwise the copy
            // button keeps its previous state.
            val lRestSum = zaehleCopy(true)
            anzStrich()
            anzeige("Zu kopierende Dateien " + lRestSum)

            // Enabled only when at least one JPG or MP4 is missing from the target.
            bCopyEnabled(lRestSum > 0)
        }
    }

    private fun bButtonEnabled(aButton: TextView, b: Boolean) {
        // isClickable is set as well as isEnabled, so a TextView used as a button stops reacting
        // to taps. The copy thread calls this too, so it is set on the UI thread.
        runOnUiThread {
            aButton.isEnabled = b
            aButton.isClickable = b
        }
    }

    private fun bCopyEnabled(b: Boolean) = bButtonEnabled(findViewById<TextView>(R.id.bb_Copy), b)

    private fun bRefreshEnabled(b: Boolean) = bButtonEnabled(findViewById<TextView>(R.id.bb_Refresh), b)

    private fun bRechteEnabled(b: Boolean) = bButtonEnabled(findViewById<TextView>(R.id.bb_Rechte), b)

    private fun getFileTimeOfCreation(file: File): Long {
        // Reads the file system's creation time; an IOException from readAttributes is not caught
        // here.
        val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
        return attributes.creationTime().toMillis()
    }

    /**
     * Lists currentPath, sorts by sortBy and applies sortAscending; a path that cannot be listed
     * gives an empty list.
     */
    private fun getFiles(): ArrayList<File> {
        val arrayList = ArrayList<File>()

        val file = File(currentPath ?: Environment.getExternalStorageDirectory().absolutePath)
        val listFiles = file.listFiles()
        if (listFiles != null) {
            for (file1 in listFiles) {
                arrayList.add(file1)
            }
        }


        when (sortBy) {
            SortBy.SORT_BY_NAME -> {
                // sortBy is stable, so entries with equal keys keep the order that listFiles
                // returned.
                if (arrayList.size > 1) arrayList.sortBy { it.name }
            }
            SortBy.SORT_BY_SIZE -> {
                // Directories sort as size 0, so in ascending order they come before every
                // non-empty file.
                if (arrayList.size > 1) arrayList.sortBy { if (it.isFile) it.length() else 0 }
            }
            SortBy.SORT_BY_TIME_OF_CREATION -> {
                // Creation times are read again for each comparison and are not cached.
                if (arrayList.size > 1) arrayList.sortWith { lhs, rhs ->
                    getFileTimeOfCreation(lhs).compareTo(getFileTimeOfCreation(rhs))
                }
            }
            SortBy.SORT_BY_EXTENSION -> {
                // Directories get an empty extension, so in ascending order they come first.
                if (arrayList.size > 1) arrayList.sortBy { if (it.isFile) it.extension else "" }
            }
        }

        if (!sortAscending) {
            arrayList.reverse()
        }

        return arrayList
    }


    /**
     * Listet alle JPG-Dateien im Quellverzeichnis
     */
    @Throws(IOException::class)
    fun listQuelle()
    {
        // An IOException from the listing is not caught and goes to the caller, as @Throws
        // declares.
        Paths.get(aQuelle.text.toString()).listDirectoryEntries("*.jpg").forEach {
            anzeige(it.toString())
        }
    }

    /**
     * Listet alle JPG-Dateien im Zielverzeichnis
     */
    fun listZiel() {
        val lZielName = aZiel.text.toString()
        try {
            Paths.get(lZielName).listDirectoryEntries( "*.jpg").forEach {
                anzeige(it.toString())
            }

        } catch (e: IOException) {
            anzeige("Kein Zugriff auf " + lZielName)
            anzeige(e.message.toString())
        }
    }

    fun listMediaStore()
    {
        val lQuelle = aQuelle.text.toString()
        aQuelle.text = lQuelle
        // walk is recursive and top-down, so the source directory itself comes first, then every
        // file and subdirectory below it.
        File(lQuelle).walk().forEach {
            anzeige(it.toString())
        }
    }

    fun defaultDaten()
    {
        anzeige("Verzeichnis der Camera")
        anzeige(getDCIM())
        anzeige("")
        anzeige("Verzeichnis der externen Speicher")
        // Every entry below /mnt/media is listed, then the app-specific directory on each storage
        // volume.
        File("/mnt/media").walk().forEach {
            anzeige(it.toString())
        }

        ContextCompat.getExternalFilesDirs(this, null).forEach {
            anzeige(it.toString())
        }
    }


    // == 1. Rechte auf internen Speicher ==
    fun bbRechteClicked(view: View) {
        anzClear()
        anzeige("Rechte festlegen ...")
        // allesErlaubt may show a permission dialog and allesErlaubt_2 opens settings, but neither
        // waits for the user, so the refresh below counts with the access the app has at this
        // moment.
        allesErlaubt()
        allesErlaubt_2()
        anzStrich()
        allesRefresh()
    }

    // == 2.1 Quelle Auswahl ==
    fun bbCameraClicked(view: View) {
        anzClear()
        anzeige("Auswahl Camera ...")
        // Document Uri of the DCIM folder on primary storage in the system's external storage
        // provider, used only as the picker's starting point.
        val pickerInitialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM")
        showDirectoryChooser(pickerInitialUri, REQUEST_CODE_BBCAMERA)
    }
    // == 2.2 Ziel Auswahl ==
    fun bbUSBClicked(view: View) {
        anzClear()
        anzeige("Auswahl USB-Stick ...")
        // The target picker gets no starting folder.
        val pickerInitialUri = Uri.EMPTY
        showDirectoryChooser(pickerInitialUri, REQUEST_CODE_USBSTICK)
    }

    // == 3. Kopieren ==
    fun bbCopyClicked(view: View) {
        // Saving first keeps typed paths even if the app is closed during the copy.
        saveData()
        anzClear()
        anzeige("Kopieren ...")
        // The copy runs on its own thread, so the screen keeps responding. Its result is ignored;
        // the refresh that follows on the UI thread shows what is still missing.
        Thread {
            zaehleCopy(false)
            runOnUiThread { allesRefresh() }
        }.start()
    }

    // == 4. Aktualisieren =============
    fun bbRefreshClicked(view: View) {
        // Saving first keeps the paths used for this refresh.
        saveData()
        anzClear()
        allesRefresh()
    }
}

/*
 * Robolectric tests drive MainActivity end to end: start-up, the permission answer, the OK
 * button's confirmation dialog and the rewrite of phone-number prefixes. askToChange fills a
 * ContactsProviderStandIn-based provider, grants both contact permissions, types "09" to "+849"
 * and presses OK; each test then answers the dialog and checks toasts, views and the stored
 * numbers. CursorKeepingContacts keeps the last cursor the activity queried, so the test can see
 * whether the activity closed it.
 */
package com.lanvaria.fix84984673

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.lanvaria.fix84984673.stubs.ContactsProviderStandIn
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The contacts stand-in, keeping the last cursor that it handed out. */
class CursorKeepingContacts : ContactsProviderStandIn() {
    /**
     * Overwritten on every query, so it holds only the latest cursor.
     */
    var cursor: Cursor? = null
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            super.query(uri, projection, selection, selectionArgs, sortOrder).also { cursor = it }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own created and resumed
     * activity.
     */
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * Set only by askToChange; tests that skip it must not read it.
     */
    private lateinit var contacts: CursorKeepingContacts

    /**
     * Returns null when no dialog has been shown yet.
     */
    private fun pressOk(): AlertDialog? {
        activity.btnOk.performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    /** Contacts holding [numbers], both permissions granted, "09" to "+849" typed and OK pressed. */
    private fun askToChange(vararg numbers: String): AlertDialog {
        // Registered under the contacts authority so the activity's own resolver reaches it; this
        // must precede the inserts below.
        contacts = Robolectric.setupContentProvider(CursorKeepingContacts::class.java, ContactsContract.AUTHORITY)
        for (number in numbers)
            activity.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.NUMBER, number) })
        // Both grants are needed: with READ_CONTACTS alone, OK only toasts and opens no dialog.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        activity.txtOld.setText("09")
        activity.txtNew.setText("+849")
        return pressOk()!!
    }

    /**
     * Sorting by _id returns numbers in insertion order; reading stops at the first null value.
     */
    private fun numbers(): List<String> {
        val cursor = activity.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), null, null, "_id")!!
        return generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
    }

    @Test
    fun startInflatesLayoutLoadsAdAndRequestsContacts() {
        assertNotNull(activity.adView.request)
        assertEquals(View.INVISIBLE, activity.lblStatus.visibility)
        assertEquals(View.INVISIBLE, activity.prgbar.visibility)
        listOf(activity.txtOld, activity.txtNew, activity.btnOk).forEach { assertNotNull(it) }
        // The activity requests both permissions on start with request code 1.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS), request.requestedPermissions)
    }

    @Test
    fun permissionAnswerWarnsOnlyWhenReadIsDenied() {
        val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Results match the permissions by index: only a denied read (index 0) raises the toast.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertEquals(0, ShadowToast.shownToastCount())
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("Permission denied to read your contact", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun okWithoutWritePermissionOpensNoDialog() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertNull(pressOk())
        assertEquals("Permission denied to read your contact. Please allow app access your contact first.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun okAsksAndNoChangesNothing() {
        val dialog = askToChange("0912 345-678")
        assertEquals("Change your prefix number", dialog.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Do you want change prefix number from 09 to +849?\nPlease backup your contact before change.",
                dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs pending main-looper work so the dismissal has taken effect before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("0912 345-678"), numbers())
    }

    @Test
    fun yesRewritesNumbersWithTheOldPrefix() {
        askToChange("0912 345-678", "(028) 1234", "0987654321").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val done = "Completed successfull! Thanks for using our app."
        // Polls for the completion toast, idling the main looper each round, for up to 200 × 25 ms
        // = 5 s.
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() == done) break
            Thread.sleep(25)
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast())
        // Checked before numbers() runs, since that query would replace the kept cursor.
        assertTrue(contacts.cursor!!.isClosed)
        // "0912 345-678" loses its space and dash, then "09" becomes "+849", giving
        // "+84912345678"; "(028) 1234" lacks the prefix and stays as typed.
        assertEquals(listOf("+84912345678", "(028) 1234", "+84987654321"), numbers())
        assertEquals(View.INVISIBLE, activity.lblStatus.visibility)
        assertEquals(View.INVISIBLE, activity.prgbar.visibility)
        assertEquals(View.VISIBLE, activity.btnOk.visibility)
    }

    @Test
    fun replacePrefixKeepsOtherNumbersAndPrependsForEmptyPrefix() {
        // A number not starting with the old prefix comes back unchanged.
        assertEquals("0281234", activity.replacePrefix("0281234", "09", "+849"))
        // An empty old prefix matches every number, so the new prefix is just prepended: "0281234"
        // becomes "+840281234".
        assertEquals("+840281234", activity.replacePrefix("0281234", "", "+84"))
    }
}
